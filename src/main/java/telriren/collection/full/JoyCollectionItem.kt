/*
 * Draws one item of a lazily built collection list, chosen by index from a fixed list of entries.
 * A TableEntry becomes a table block drawn by JoyTableEntry, and a RowEntry becomes a fixed-height
 * editable row drawn by LazyRowEntry. Both paths read the entry's table state, filter its columns,
 * and build remembered row content before handing it on. The same offset animation and editor go
 * to every entry. A hidden entry draws nothing.
 */
package telriren.collection.full

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import telriren.ComponentEvent
import telriren.Page
import telriren.Signal
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.CollectionSelection
import telriren.editors.collection.entries.LazyEntry
import telriren.editors.collection.entries.RowEntry
import telriren.editors.collection.entries.TableEntry
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.file.AbstractFileEditor
import telriren.table.full.JoyTableEntry
import telriren.table.full.lazyrow.LazyRowEntry
import telriren.tooling.rememberScopedLive
import telriren.unknown.UnknownColumn

import kotlin.coroutines.EmptyCoroutineContext

/**
 * Holds the list and every setting and callback shared by all items, so one instance can serve
 * each index of the list. The file callbacks are suspending and return results, so the row content
 * decides when to run them.
 */
class JoyCollectionItem(
    private val items: List<LazyEntry>,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val readonly: Boolean,
    private val selectedDelegate: State<List<CollectionSelection>>,
    private val editor: CollectionEditor,
    private val showRowNumbers: Boolean,
    private val singleClickRowEdit: Boolean,
    private val selectedContainerColor: Color,
    private val onFocus: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    private val page: Page,
    private val documentId: String,
    private val documentIdentifier: String,
    private val fileId: String,
    private val fieldPositionId: String,
    private val onUpload: (suspend (ComponentEvent.CellEvent<AbstractFileEditor>) -> List<String>)?,
    private val onDelete: ((ComponentEvent.CellEvent<AbstractFileEditor>) -> Unit)?,
    private val onCapture: (suspend (ComponentEvent.CellEvent<AbstractCompStringEditor>) -> String)?,
    private val onFieldChange: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    private val onBlur: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    private val maxAllowedSizeMB: Int?,
    private val showUnsupportedColumns: Boolean,
    private val onSignal: (Signal<Any?>) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // A hidden entry adds nothing to the composition for this slot, and none of the remembered
        // values below are created for it.
        if (!entry.hidden) {
            val tableLive = entry.table.state
            // The columns below are read through this delegated state, while rowDecorators and
            // identifier are read directly from the table on each composition.
            val tableState by rememberScopedLive(tableLive, tableLive.value, EmptyCoroutineContext)
            val rowDecorators = entry.table.rowDecorators
            // This is true when the table has at least one decorator. The decorator count is also
            // passed separately to both entry composables.
            val hasRowDecoratorColumn = rowDecorators.isNotEmpty()
            val tableIdentifier = entry.table.identifier
            val tableColumns = tableState.columns
            // The filter reruns only when the table identifier, its column list or
            // showUnsupportedColumns changes. UnknownColumn entries are dropped unless it is set.
            val columns = remember(tableIdentifier, tableColumns, showUnsupportedColumns) {
                if (showUnsupportedColumns) tableColumns else tableColumns.filterNot { it is UnknownColumn }
            }
            // An entry that is neither a TableEntry nor a RowEntry draws nothing, because this
            // when has no else branch.
            when (entry) {
                is TableEntry -> {
                    // This lambda is not remembered, so a new one is built on every composition of
                    // this item, unlike rowContent.
                    val content: @Composable () -> Unit = {
                        TableEntryContent(offset, entry, readonly, onSignal, editor)
                    }
                    // The State itself, not its value, is both key and argument, so a selection
                    // change alone does not rebuild this content.
                    val rowContent =
                        remember(
                            entry,
                            selectedDelegate,
                            editor,
                            readonly,
                            showRowNumbers,
                            singleClickRowEdit,
                            hasRowDecoratorColumn,
                            columns
                        ) {
                            TableEntryRowContent(
                                entry,
                                showRowNumbers,
                                singleClickRowEdit,
                                hasRowDecoratorColumn,
                                readonly,
                                columns,
                                editor,
                                selectedDelegate
                            )
                        }

                    // The row list and the selection value are read here at composition. A
                    // selection change therefore updates this call while rowContent stays cached.
                    JoyTableEntry(
                        offset = offset,
                        content = content,
                        entry.id,
                        entry.table.rows.state.value.all,
                        entry.isValid,
                        selectedDelegate.value,
                        readonly,
                        hasRowDecoratorColumn,
                        rowDecorators.size,
                        rowContent = rowContent
                    )
                }

                is RowEntry -> {
                    // Each entry gets one RowEntryEffect, which is then used as the effect's
                    // block. With Unit as its key, the effect starts when this item enters
                    // composition and is cancelled when it leaves.
                    val controller = remember(entry) {
                        RowEntryEffect(entry)
                    }
                    LaunchedEffect(Unit, block = controller)
                    // Every row item uses this same height, whatever its columns hold.
                    val height = 70.dp
                    val selected = selectedDelegate.value
                    // The check is true when any selection names this entry's id. For example,
                    // selections with entry ids a and c make entry c selected. An empty selection
                    // list gives false.
                    val isSelected = remember(entry, selected) {
                        selected.any { it.entryId == entry.id }
                    }
                    // When the row is not selected, a plain Modifier is used, so the background
                    // only appears on selected rows.
                    val rowModifier =
                        if (isSelected) Modifier.background(selectedContainerColor) else Modifier
                    // The row content is rebuilt whenever any of these inputs changes, including the
                    // callbacks and upload settings.
                    val rowContent =
                        remember(
                            entry,
                            editor,
                            isSelected,
                            readonly,
                            rowModifier,
                            showRowNumbers,
                            singleClickRowEdit,
                            hasRowDecoratorColumn,
                            rowDecorators,
                            onFocus,
                            page,
                            documentId,
                            documentIdentifier,
                            fileId,
                            fieldPositionId,
                            columns,
                            onUpload,
                            onDelete,
                            onCapture,
                            onFieldChange,
                            onBlur,
                            maxAllowedSizeMB
                        ) {
                            // This gets the row's resolved selection flag and modifier, not the
                            // selection State, which is why it has to be rebuilt on every
                            // selection change.
                            JoyCollectionRowContent(
                                entry,
                                showRowNumbers,
                                singleClickRowEdit,
                                hasRowDecoratorColumn,
                                readonly,
                                columns,
                                editor,
                                isSelected,
                                rowModifier,
                                rowDecorators,
                                onFocus,
                                page,
                                documentId,
                                documentIdentifier,
                                fileId,
                                fieldPositionId,
                                onUpload,
                                onDelete,
                                onCapture,
                                onFieldChange,
                                onBlur,
                                maxAllowedSizeMB
                            )
                        }
                    // The keys hold the values this row depends on beyond its content: the id, the
                    // expanded, valid and number fields, the selection list, readonly, and the
                    // decorator flag and count.
                    LazyRowEntry(
                        offset = offset,
                        height = height,
                        keys = arrayOf<Any?>(
                            entry.id,
                            entry.expanded,
                            entry.isValid,
                            entry.number,
                            selected,
                            readonly,
                            hasRowDecoratorColumn,
                            rowDecorators.size
                        ),
                        content = rowContent
                    )
                }
            }
        }
    }
}
