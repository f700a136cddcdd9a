/*
 * Draws the table grid of a dialog: a header row, then a lazy column of body rows. A horizontal
 * drag moves one shared Animatable offset that shifts the header and every row together, and the
 * offset springs back to 0 when the drag stops. The host's optional callbacks are wrapped once
 * into non-null ones and handed to every row. The helpers below build ComponentEvent.CellEvent
 * values naming the cell's row, column, table, page and document, and turn a cell editor plus a
 * callback into the argument-free handlers a cell calls. Selection lives in the editor's selected
 * row ids, watched as state and read through rowIsSelected.
 */
package telriren.table.full.tabular

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import telriren.ComponentEvent
import telriren.FieldPosition
import telriren.Page
import telriren.collection.full.controlWidth
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.events.Target
import telriren.table.Cell
import telriren.table.Column
import telriren.table.full.lazyrow.LazyRowEntry
import telriren.table.full.lazyrow.TableCheckbox
import telriren.table.full.lazyrow.cellWidth
import telriren.table.tools.borders
import telriren.tooling.watchAsScopedState
import telriren.utils.Attachment
import telriren.utils.SELECT

/**
 * The grid of a table dialog: a header row (select-all checkbox, indicators, column titles from
 * ComposableSingletonsJoyTableBody), then one JoyTableBodyRowContent per row.
 */
@Composable
internal fun JoyTableBody(
    rows: List<RowManager>,
    editor: TableEditor,
    scrollState: LazyListState,
    position: FieldPosition?,
    columns: List<Column>,
    showRowNumbers: Boolean,
    maxAllowedSizeMB: Int?,
    onUpload: (suspend (ComponentEvent.CellEvent<AbstractFileEditor>) -> List<String>)?,
    onDelete: ((ComponentEvent.CellEvent<AbstractFileEditor>) -> Unit)?,
    onCapture: (suspend (ComponentEvent.CellEvent<AbstractCompStringEditor>) -> String?)?,
    onFieldChange: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    modifier: Modifier,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    readOnly: Boolean,
    singleClickRowEdit: Boolean,
) {
    // Drag callbacks are not composable, so they launch offset changes in this scope. The scope is
    // cancelled when the body leaves composition.
    val scope = rememberCoroutineScope()
    // One offset shifts the header and every row together.
    val offset: Animatable<Float, AnimationVector1D> = remember { Animatable(0f) }
    // Watching the ids as state recomposes the select-all box and the rows whenever selection
    // changes.
    val selectedRowIds = editor.selectedRowIds.watchAsScopedState()
    val selectedContainerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(8.dp)
    val rowDecorators = editor.rowDecorators
    // The decorator column appears only when the editor has at least one decorator. The header and
    // every row read this same flag.
    val hasRowDecoratorColumn = rowDecorators.isNotEmpty()
    // The ids are recomputed only when the columns list itself changes, not on every
    // recomposition.
    val columnIds = remember(columns) { columns.map { it.id } }

    // The rows take the host's callbacks as they are, or stand-ins that do nothing: no upload
    // adds nothing. With no capture the cells show no capture button; a capture that gives
    // nothing keeps the cell's text.
    val rowOnFocus: (ComponentEvent.CellEvent<*>) -> Unit = remember(onFocus) { { onFocus?.invoke(it) } }
    val rowOnBlur: (ComponentEvent.CellEvent<*>) -> Unit = remember(onBlur) { { onBlur?.invoke(it) } }
    val rowOnFieldChange: (ComponentEvent.CellEvent<*>) -> Unit =
        remember(onFieldChange) { { onFieldChange?.invoke(it) } }
    // orEmpty turns a null result, whether from no handler or from the handler, into an empty
    // list, so a cell's upload always yields a list.
    val rowOnUpload: suspend (ComponentEvent.CellEvent<AbstractFileEditor>) -> List<String> =
        remember(onUpload) { { onUpload?.invoke(it).orEmpty() } }
    val rowOnDelete: (ComponentEvent.CellEvent<AbstractFileEditor>) -> Unit =
        remember(onDelete) { { onDelete?.invoke(it) } }
    // The wrapped capture falls back to the source editor's current data, or to an empty string
    // when that is null too. For example, a null result on a cell whose data is abc returns abc.
    // With onCapture null, the whole handler is null.
    val rowOnCapture: (suspend (ComponentEvent.CellEvent<AbstractCompStringEditor>) -> String)? =
        remember(onCapture) { onCapture?.let { capture -> { capture(it) ?: it.source.state.value.data.orEmpty() } } }

    // A drag shifts the grid sideways; when it stops, the grid springs back.
    Column(
        modifier = modifier.draggable(rememberDraggableState { delta ->
            scope.launch { offset.snapTo(offset.value + delta) }
        }, Orientation.Horizontal, onDragStopped = { velocity: Float ->
            scope.launch { offset.animateTo(0f, initialVelocity = velocity) }
        }, reverseDirection = true)
    ) {
        // An empty table counts as not all selected, so the select-all box is unchecked and,
        // below, disabled. With rows a and b and only a selected, allSelected is false.
        val allSelected = rows.isNotEmpty() && rows.all { rowIsSelected(it, selectedRowIds) }
        // The header adds its controls in the order and under the conditions the rows add theirs.
        LazyRowEntry(
            offset = offset,
            keys = arrayOf<Any?>(
                rows,
                columns,
                allSelected,
                showRowNumbers,
                singleClickRowEdit,
                hasRowDecoratorColumn,
                readOnly
            ),
        ) { header ->
            header.control(id = "checkbox", width = controlWidth) {
                // The box shows allSelected, and toggling it calls selectAll on the editor.
                // allSelected is one of the header keys, so the header rebuilds when selection
                // changes.
                TableCheckbox(
                    title = "$SELECT-${editor.id}",
                    isChecked = allSelected,
                    onChange = { editor.selectAll(it) },
                    enabled = rows.isNotEmpty()
                )
            }
            // Each flag that adds a control is also a header key, so toggling it rebuilds the
            // header with that control added or removed.
            if (showRowNumbers) {
                header.control(
                    id = "row-number",
                    width = controlWidth,
                    content = ComposableSingletonsJoyTableBody.rowNumberIndicator
                )
            }
            if (singleClickRowEdit) {
                header.control(
                    id = "edit-row",
                    width = controlWidth,
                    content = ComposableSingletonsJoyTableBody.editIndicator
                )
            }
            // A read-only table shows no decorator header even when decorators exist.
            if (hasRowDecoratorColumn && !readOnly) {
                header.control(
                    id = "row-decorator",
                    width = controlWidth,
                    content = ComposableSingletonsJoyTableBody.decoIndicator
                )
            }
            // Adds one header cell per column, with the column's type as the content type.
            header.items(columns, { it.type }, ComposableSingletonsJoyTableBody.headerCell)
        }
        // weight(1f) gives the list all the height left under the header, so rows scroll while the
        // header stays in place.
        LazyColumn(state = scrollState, modifier = Modifier.weight(1f)) {
            // Keying rows by row id keeps scroll position and per-row state with the same row when
            // rows are inserted, removed or reordered.
            items(
                rows.size,
                key = IndexedItemKey({ _, item -> (item as RowManager).row.id }, rows),
                contentType = NullContentType(rows)
            ) {
                // Every row gets the same offset as the header, and the same wrapped callbacks, so
                // rows and titles move together and share one set of handlers.
                JoyTableBodyRowContent(
                    items = rows,
                    columns = columns,
                    offset = offset,
                    editor = editor,
                    showRowNumbers = showRowNumbers,
                    singleClickRowEdit = singleClickRowEdit,
                    hasRowDecoratorColumn = hasRowDecoratorColumn,
                    readonly = readOnly,
                    rowDecorators = rowDecorators,
                    onFocus = rowOnFocus,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    position = position,
                    columnIds = columnIds,
                    onUpload = rowOnUpload,
                    selectedRowIds = selectedRowIds,
                    onDelete = rowOnDelete,
                    onCapture = rowOnCapture,
                    onFieldChange = rowOnFieldChange,
                    onBlur = rowOnBlur,
                    maxAllowedSizeMB = maxAllowedSizeMB,
                    selectedContainerColor = selectedContainerColor,
                )(this, it)
            }
        }
    }
}

/** The modifier of a header cell. */
internal val headerModifier: Modifier
    get() = Modifier.requiredWidth(cellWidth).fillMaxHeight().borders().padding(horizontal = 8.dp)

/** The modifier of a body cell; its callers add the borders after their selection colour. */
internal val cellModifier: Modifier
    get() = Modifier.requiredWidth(cellWidth).fillMaxHeight()

/** The content type of a body cell: its editor's type. */
internal val CellContentType: (ComponentEditor) -> Any? = { it.type }

/** The event of [cell] in [row]; it names that row. */
internal fun <T : ComponentEditor> eventOf(
    row: RowManager,
    editor: TableEditor,
    position: FieldPosition?,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String?,
    selectedRowIds: State<List<String>>,
    cell: T,
    target: String = Target.FieldUpdate.value,
    value: Any? = null,
): ComponentEvent.CellEvent<T> = ComponentEvent.CellEvent(
    cell,
    page,
    listOf(row.row.id),
    (cell.component as? Cell)?.column?.identifier,
    null,
    documentId,
    documentIdentifier,
    editor.id,
    editor.identifier,
    fileId,
    position?.id ?: "",
    target,
    value
)

/**
 * The upload object is built once, when the handler is made, and each call of the returned suspend
 * lambda runs that same object. The row, position and ids it uses are therefore the ones passed at
 * build time. The receiver is the cell editor whose upload is reported.
 */
internal fun ComponentEditor.cellUploadHandler(
    onUpload: suspend (ComponentEvent.CellEvent<AbstractFileEditor>) -> List<String>,
    row: RowManager,
    editor: TableEditor,
    position: FieldPosition?,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    selectedRowIds: State<List<String>>,
): suspend () -> List<String> {
    val upload = JoyTableBodyUpload(
        onUpload,
        this,
        row,
        editor,
        position,
        page,
        documentId,
        documentIdentifier,
        fileId,
        selectedRowIds
    )
    return { upload() }
}

/**
 * Returns the handler a file cell calls with the attachments to remove. The attachments become the
 * event's value and the target stays the default field-update value. The receiver is cast to
 * AbstractFileEditor at call time, so this must only be built on a file cell's editor, or the call
 * throws ClassCastException.
 */
internal fun ComponentEditor.cellDeleteHandler(
    onDelete: (ComponentEvent.CellEvent<AbstractFileEditor>) -> Unit,
    row: RowManager,
    editor: TableEditor,
    position: FieldPosition?,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    selectedRowIds: State<List<String>>,
): (List<Attachment>) -> Unit = {
    onDelete(
        eventOf(
            row,
            editor,
            position,
            page,
            documentId,
            documentIdentifier,
            fileId,
            selectedRowIds,
            this as AbstractFileEditor,
            value = it
        )
    )
}

/**
 * Returns a handler that reports a capture for a text cell and returns the host's string. The
 * receiver is cast to AbstractCompStringEditor at call time, so it must be a text cell's editor.
 */
internal fun ComponentEditor.cellCaptureHandler(
    onCapture: suspend (ComponentEvent.CellEvent<AbstractCompStringEditor>) -> String,
    row: RowManager,
    editor: TableEditor,
    position: FieldPosition?,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    selectedRowIds: State<List<String>>,
): suspend () -> String = {
    onCapture(
        eventOf(
            row,
            editor,
            position,
            page,
            documentId,
            documentIdentifier,
            fileId,
            selectedRowIds,
            this as AbstractCompStringEditor
        )
    )
}

/**
 * Each call builds a fresh event from the values captured when the handler was made. The target is
 * the default field-update value and value stays null.
 */
internal fun ComponentEditor.cellFieldChangeHandler(
    onFieldChange: (ComponentEvent.CellEvent<Any>) -> Unit,
    row: RowManager,
    editor: TableEditor,
    position: FieldPosition?,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    selectedRowIds: State<List<String>>,
): () -> Unit = {
    onFieldChange(
        eventOf(
            row,
            editor,
            position,
            page,
            documentId,
            documentIdentifier,
            fileId,
            selectedRowIds,
            this
        )
    )
}

/**
 * Works like the field-change handler, except that the event target is Target.FieldBlur.value.
 */
internal fun ComponentEditor.cellBlurHandler(
    onBlur: (ComponentEvent.CellEvent<Any>) -> Unit,
    row: RowManager,
    editor: TableEditor,
    position: FieldPosition?,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    selectedRowIds: State<List<String>>,
): () -> Unit = {
    onBlur(
        eventOf(
            row,
            editor,
            position,
            page,
            documentId,
            documentIdentifier,
            fileId,
            selectedRowIds,
            this,
            Target.FieldBlur.value
        )
    )
}

/**
 * Works like the field-change handler, except that the event target is Target.FieldFocus.value.
 */
internal fun ComponentEditor.cellFocusHandler(
    onFocus: (ComponentEvent.CellEvent<Any>) -> Unit,
    row: RowManager,
    editor: TableEditor,
    position: FieldPosition?,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    selectedRowIds: State<List<String>>,
): () -> Unit = {
    onFocus(
        eventOf(
            row,
            editor,
            position,
            page,
            documentId,
            documentIdentifier,
            fileId,
            selectedRowIds,
            this,
            Target.FieldFocus.value
        )
    )
}

/** Selects or unselects [row] in [editor]. */
internal class JoyTableBodyCheckboxChange(
    private val editor: TableEditor,
    private val row: RowManager,
) : (Boolean) -> Unit {
    /**
     * Passes the row's id and the new checked state to the editor. Checking adds the row to the
     * selection and unchecking removes it.
     */
    override fun invoke(checked: Boolean) = editor.select(row.row.id, checked)
}

/** Opens the row form on [row]. */
internal class JoyTableBodyEditAction(private val editor: TableEditor, private val row: RowManager) : () -> Unit {
    /**
     * Hands the whole row manager to the editor, not just its id.
     */
    override fun invoke() = editor.edit(row)
}

/** Runs while a row is shown: keeps its invalid marker in step with its cells. */
internal suspend fun rowEffect(rowManager: RowManager) = rowManager.watchCells()

/**
 * Membership is a list search, so it scans the selected ids on every call, and allSelected calls
 * it once per row. With selected ids [a, b], row a is selected and row c is not.
 */
internal fun rowIsSelected(rowManager: RowManager, selectedRowIds: State<List<String>>): Boolean =
    rowManager.row.id in selectedRowIds.value
