/*
 * Draws the per-entry controls of the collection editor's lazy list. A table entry gets
 * TableEntryContent, a title with an add-row button, and TableEntryRowContent, a header that
 * registers placeholder controls before the column titles so they line up with the rows. A row
 * entry's control slots are filled by the other composables here: indent, expand arrow, checkbox,
 * row number, edit button and decorators. Nothing here keeps editor state. Selection, expansion
 * and editing go to CollectionEditor by entry id, a new row leaves as Signal.Change, and a
 * decorator tap leaves as a CellEvent through onFocus.
 */
package telriren.collection.full

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import kotlinx.coroutines.CoroutineScope
import telriren.ComponentEvent
import telriren.Decorator
import telriren.Page
import telriren.Signal
import telriren.collection.buildParentPath
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.CollectionSelection
import telriren.editors.collection.entries.LazyEntry
import telriren.editors.collection.entries.RowEntry
import telriren.editors.collection.entries.TableEntry
import telriren.events.Target
import telriren.table.Column
import telriren.table.full.lazyrow.LazyRowEntryScope
import telriren.table.tools.borders
import telriren.tooling.DecoratorsRow
import telriren.utils.APPEND
import telriren.utils.EDIT
import telriren.utils.EXPAND
import telriren.utils.INVALID
import telriren.utils.ROW_NUMBER
import telriren.utils.SELECT
import telriren.utils.TABLE_TITLE
import kotlin.math.roundToInt

/** The title of a table entry, with an add-row button unless [readonly]; a new row goes out as Change. */
@Composable
fun TableEntryContent(
    offset: Animatable<Float, *>,
    entry: TableEntry,
    readonly: Boolean,
    onSignal: (Signal<Any?>) -> Unit,
    editor: CollectionEditor,
) {
    // Shifts with the rows, so the title stays over its table's controls while the body is dragged.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset(-offset.value.roundToInt(), 0) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Indents by level: a level-2 table title starts two control widths in, and a level-0
        // title starts at the edge.
        Spacer(Modifier.width(controlWidth * entry.level))
        Text(
            entry.table.title,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(horizontal = 8.dp).testTag("$TABLE_TITLE-${entry.id}")
        )
        // A readonly table shows no add button at all, rather than a disabled one.
        if (!readonly) {
            // The row is appended to the table's rows first, so by the time the Change signal
            // carries newRow.row, that row is already in the table.
            IconButton(
                onClick = {
                    val newRow = entry.table.rows.append()
                    onSignal(Signal.Change(newRow.row))
                },
                modifier = Modifier.testTag("$APPEND-${entry.id}")
            ) {
                // The table title in the description tells apart the add buttons of several tables
                // on screen.
                Icon(Icons.Rounded.Add, contentDescription = "Add row to ${entry.table.title}")
            }
        }
    }
}

/**
 * The column title row of a table entry, lined up with its rows' controls, from the lambdas of
 * ComposableSingletonsJoyCollectionBody.
 */
class TableEntryRowContent(
    private val entry: TableEntry,
    private val showRowNumbers: Boolean,
    private val singleClickRowEdit: Boolean,
    private val hasRowDecoratorColumn: Boolean,
    private val readonly: Boolean,
    private val columns: List<Column>,
    private val editor: CollectionEditor,
    private val selectedDelegate: State<List<CollectionSelection>>,
) : (LazyRowEntryScope) -> Unit {
    /**
     * Registers controls on scope from left to right, then one header cell per column. The flags
     * are fixed per instance, so a changed flag needs a new TableEntryRowContent.
     */
    override fun invoke(scope: LazyRowEntryScope) {
        // The same controls, in the same order and under the same conditions, as
        // JoyCollectionRowContent adds to each row, so the titles sit over their cells.
        scope.control(
            id = "level-space",
            width = controlWidth * entry.level
        ) { LevelSpaceContent(entry = entry) }

        // A header has nothing to expand, so an empty bordered cell only holds the width of the
        // expand slot.
        scope.control(
            id = "expand-button",
            width = controlWidth,
            content = ComposableSingletonsJoyCollectionBody.emptyCell
        )

        // The header's checkbox is select-all for this table's displayed rows.
        scope.control(
            id = "checkbox",
            width = controlWidth
        ) {
            SelectAllContent(entry, editor, selectedDelegate, readonly)
        }

        // A header slot appears only when the matching row control does, so headers and rows keep
        // the same number of slots.
        if (showRowNumbers) {
            scope.control(
                id = "row-number",
                width = controlWidth,
                content = ComposableSingletonsJoyCollectionBody.rowNumberIndicator
            )
        }

        if (singleClickRowEdit) {
            scope.control(
                id = "edit-row",
                width = controlWidth,
                content = ComposableSingletonsJoyCollectionBody.editIndicator
            )
        }

        // Readonly drops the decorator slot even when hasRowDecoratorColumn is set.
        if (hasRowDecoratorColumn && !readonly) {
            scope.control(
                id = "row-decorator",
                width = controlWidth,
                content = ComposableSingletonsJoyCollectionBody.decoIndicator
            )
        }

        // Each column gets its title cell from the shared headerCell lambda.
        scope.items(columns, { it.type }) { column ->
            ComposableSingletonsJoyCollectionBody.headerCell(column)
        }
    }
}

/**
 * Selects every displayed row of the entry's table, or none when all are selected already; a
 * selection in another table gives way to this one.
 */
@Composable
private fun SelectAllContent(
    entry: TableEntry,
    editor: CollectionEditor,
    selectedDelegate: State<List<CollectionSelection>>,
    readonly: Boolean,
) {
    // Read through the State delegate, so a selection change recomposes the checkbox.
    val selected by selectedDelegate
    // watchAsState recomposes when the rows state changes; only displayed rows count, by row id.
    val rowIds = entry.table.rows.state.watchAsState().displaying().map { it.row.id }
    val selectedIds = selected.map { it.entryId }.toSet()
    // An empty table is never all selected; rows a and b with the selection {a, b, x} are.
    val allSelected = rowIds.isNotEmpty() && selectedIds.containsAll(rowIds)
    Box(
        modifier = controlWidthModifier.borders(),
        contentAlignment = Alignment.Center
    ) {
        // With rows a, b and c and only a selected, allSelected is false, so b and c are toggled
        // and all three end up selected; a second tap toggles all three off.
        Checkbox(
            checked = allSelected,
            onCheckedChange = {
                // Toggling only the rows not yet in the wanted state reaches all or none.
                rowIds.filter { (it in selectedIds) == allSelected }.forEach(editor::toggleSelection)
            },
            enabled = !readonly && rowIds.isNotEmpty(),
            modifier = Modifier.testTag("$SELECT-${entry.id}")
        )
    }
}

/** Runs while a row entry is shown: keeps its invalid marker in step with its cells. */
fun RowEntryEffect(entry: RowEntry): suspend CoroutineScope.() -> Unit = { entry.manager.watchCells() }

/** The indent of a row entry by its level. */
@Composable
fun LevelSpaceContent(entry: LazyEntry) {
    // requiredWidth keeps the indent even under tighter parent constraints; level 0 gives zero
    // width.
    Box(Modifier.requiredWidth(controlWidth * entry.level).fillMaxHeight())
}

/** Expands or collapses a row entry's child tables. */
@Composable
fun ExpandButtonContent(entry: LazyEntry, editor: CollectionEditor) {
    // Entries that are not RowEntry never count as expanded.
    val expanded = (entry as? RowEntry)?.expanded == true
    // The arrow points down while the row's child tables are shown.
    val rotation by animateFloatAsState(if (expanded) 90f else 0f)
    // The bordered box keeps the slot's width even when no button is drawn.
    Box(
        modifier = controlWidthModifier.borders(),
        contentAlignment = Alignment.Center
    ) {
        // Only rows whose table has child schemas have anything to expand.
        if (entry is RowEntry && entry.table.component.tables.isNotEmpty()) {
            // The editor flips the expansion by entry id; the arrow follows once expanded changes.
            IconButton(
                onClick = { editor.toggleExpanded(entry.id) },
                modifier = Modifier.testTag("$EXPAND-${entry.id}")
            ) {
                // The description follows the state, so Expand becomes Collapse after a tap.
                Icon(
                    Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = if (expanded) "Collapse" else "Expand",
                    modifier = Modifier.rotate(rotation)
                )
            }
        }
    }
}

/** Selects or unselects a row entry; off when [readonly]. */
@Composable
fun CheckboxContent(
    editor: CollectionEditor,
    entry: LazyEntry,
    isSelected: Boolean,
    readonly: Boolean,
    modifier: Modifier,
) {
    // The caller's modifier goes between the fixed control width and the borders.
    Box(
        modifier = controlWidthModifier.then(modifier).borders(),
        contentAlignment = Alignment.Center
    ) {
        // The new checked value is ignored because the editor toggles by id, so isSelected must
        // come from the editor's selection.
        Checkbox(
            checked = isSelected,
            onCheckedChange = { editor.toggleSelection(entry.id) },
            enabled = !readonly,
            modifier = Modifier.testTag("$SELECT-${entry.id}")
        )
    }
}

/** A row entry's number, marked when the row is invalid. */
@Composable
fun RowNumberContent(entry: LazyEntry, modifier: Modifier) {
    // Only a RowEntry may be passed; any other entry makes this cast throw.
    val row = entry as RowEntry
    Box(
        modifier = controlWidthModifier.then(modifier).borders(),
        contentAlignment = Alignment.Center
    ) {
        // An invalid row shows its number in the error color, and its tag gains INVALID, for
        // example "$ROW_NUMBER-$INVALID-r1" for row r1.
        Text(
            "${row.number}",
            color = if (row.isValid) Color.Unspecified else MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag(
                if (row.isValid) "$ROW_NUMBER-${row.id}" else "$ROW_NUMBER-$INVALID-${row.id}"
            )
        )
    }
}

/** Opens the row form on a row entry. */
@Composable
fun EditRowContent(modifier: Modifier, editor: CollectionEditor, entry: LazyEntry) {
    Box(
        modifier = controlWidthModifier.then(modifier).borders(),
        contentAlignment = Alignment.Center
    ) {
        // editor.edit receives the whole row entry, not just its id.
        IconButton(
            onClick = { editor.edit(entry as RowEntry) },
            modifier = Modifier.testTag("$EDIT-${entry.id}")
        ) {
            Icon(Icons.Rounded.Edit, contentDescription = "Edit row")
        }
    }
}

/** The decorators of a row entry; a tap reports a focus event whose target is the decorator's action. */
@Composable
fun RowDecoratorContent(
    rowDecorators: List<Decorator>,
    onFocus: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    page: Page,
    entry: LazyEntry,
    editor: CollectionEditor,
    documentId: String?,
    documentIdentifier: String?,
    fileId: String,
    fieldPositionId: String,
    modifier: Modifier,
) {
    // The cast makes this a row-only control; the manager supplies the row id and the parent path.
    val manager = (entry as RowEntry).manager
    // Without onFocus a tap does nothing. The event carries the row id as a one-item list and the
    // path of parent rows, which is null for a row of the root table.
    DecoratorsRow(
        decorators = rowDecorators,
        onDecoratorClick = { decorator ->
            onFocus?.invoke(
                ComponentEvent.CellEvent(
                    null,
                    page,
                    listOf(manager.row.id),
                    null,
                    manager.buildParentPath(editor),
                    documentId,
                    documentIdentifier,
                    editor.id,
                    editor.identifier,
                    fileId,
                    fieldPositionId,
                    // A decorator without an action reports a plain field focus
                    decorator.action?.takeIf { it.isNotEmpty() } ?: Target.FieldFocus.value
                )
            )
        },
        modifier = controlWidthModifier.then(modifier).borders()
    )
}
