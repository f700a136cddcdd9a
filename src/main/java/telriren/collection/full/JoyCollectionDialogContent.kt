/*
 * Lays out a full-size collection view as a column: a header showing the title, validity and a
 * close action, then a bordered body that fills the remaining height. Inside the header, the
 * editor's current filter and its live selection decide which row actions are offered. When at
 * least one row is selected, a dropdown offers edit, delete, insert and move actions, each calling
 * straight into the editor. Reordering is turned off while a filter is active. Document, file and
 * cell callbacks are not used here; they are handed unchanged to the body.
 */
package telriren.collection.full

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.ComponentEvent
import telriren.Page
import telriren.Signal
import telriren.collection.filter.OpenFiltersButton
import telriren.dropdown.RowMoreDropDown
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.CollectionEditorState
import telriren.editors.collection.TableFilter
import telriren.editors.collection.entries.RowEntry
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.TableFilterState
import telriren.table.full.JoyTableHeader
import telriren.tooling.rememberScopedLive
import telriren.tools.validation.Valid
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The nullable callbacks and maxAllowedSizeMB default to null and are only forwarded to
 * JoyCollectionBody, so a caller may omit them.
 */
@Composable
internal fun JoyCollectionDialogContent(
    editor: CollectionEditor,
    state: CollectionEditorState,
    scrollState: LazyListState,
    showUnsupportedColumns: Boolean,
    modifier: Modifier,
    readonly: Boolean,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    maxAllowedSizeMB: Int? = null,
    showRowNumbers: Boolean,
    singleClickRowEdit: Boolean,
    onFilter: () -> Unit,
    onUpload: (suspend (cell: ComponentEvent.CellEvent<out AbstractFileEditor>) -> List<String>)? = null,
    onDelete: ((cell: ComponentEvent.CellEvent<out AbstractFileEditor>) -> Unit)? = null,
    onCapture: (suspend (cell: ComponentEvent.CellEvent<out AbstractCompStringEditor>) -> String)? = null,
    onFieldChange: ((cell: ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onBlur: ((cell: ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onFocus: ((cell: ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onClose: () -> Unit,
    onSignal: (signal: Signal<*>) -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // header
        JoyTableHeader(
            title = editor.title,
            fieldID = editor.id,
            isValid = state.validity is Valid,
            required = editor.required,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("comp-full-label-" + editor.id),
            closeDialog = onClose,
        ) {
            // Both values are watched, so switching to another filter or changing the current
            // filter's state recomposes the header and recomputes isActive.
            val filters: TableFilter = editor.filters.current.watchAsState()
            val currentTableState: TableFilterState = filters.state.watchAsState()
            val isActive = currentTableState.isActive

            // The selection is read through a delegated property, so the size check and the move
            // checks below use the selection current at each recomposition.
            val selected by rememberScopedLive(editor.selected, editor.selected.value, EmptyCoroutineContext)
            val selectedCount = selected.size
            // The row-actions dropdown exists only while some row is selected, but the filter
            // button below is always shown.
            if (selectedCount > 0) {
                // Insert is offered only when exactly one row is selected; with two or more rows
                // it is off even when the component is editable.
                val allowInsert = selectedCount == 1

                // With more than one row selected, singleOrNull gives null, no row entry matches,
                // the peer list is empty and the result is false. Example: rows A, B and C at the
                // same level with B selected gives three peers whose first is A, so the result is
                // true; selecting A gives false. The keys make this recompute when the filter
                // activity, the selection or the entries change.
                val allowMoveUp = remember(isActive, selected, state.entries) {
                    val selectedItem = selected.singleOrNull()
                    val selectedRowEntry =
                        state.entries.filterIsInstance<RowEntry>().firstOrNull { it.id == selectedItem?.entryId }
                    // Peers are every RowEntry in the whole entries list that shares the selected
                    // row's level, compared in list order.
                    val entriesAtSelectedLevel =
                        state.entries.filter { selectedRowEntry != null && it.level == selectedRowEntry.level && it is RowEntry }
                    val entry = entriesAtSelectedLevel.firstOrNull()
                    val isFirstSelected = entry?.id == selectedRowEntry?.id
                    // Moving is refused while a filter is active, and also when the row has no
                    // peer at its level.
                    !isActive && entriesAtSelectedLevel.size > 1 && !isFirstSelected
                }

                // Mirrors allowMoveUp but compares against the last peer, so with rows A, B and C
                // selecting C gives false and selecting B gives true.
                val allowMoveDown = remember(isActive, selected, state.entries) {
                    val selectedItem = selected.singleOrNull()
                    val selectedRowEntry =
                        state.entries.filterIsInstance<RowEntry>().firstOrNull { it.id == selectedItem?.entryId }
                    val entriesAtSelectedLevel =
                        state.entries.filter { selectedRowEntry != null && it.level == selectedRowEntry.level && it is RowEntry }
                    val entry = entriesAtSelectedLevel.lastOrNull()
                    val isLastSelected = entry?.id == selectedRowEntry?.id
                    !isActive && entriesAtSelectedLevel.size > 1 && !isLastSelected
                }
                // Readonly clears the move, insert and edit flags. The action lambdas pass no
                // rows, so each editor call works on the editor's own selection.
                RowMoreDropDown(
                    selectedRowsCount = selectedCount,
                    canMoveUp = !readonly && allowMoveUp,
                    canMoveDown = !readonly && allowMoveDown,
                    canInsert = !readonly && allowInsert,
                    canEdit = !readonly,
                    onEdit = { editor.edit() },
                    onDelete = { editor.delete() },
                    onInsert = { editor.addAfter() },
                    onMoveUp = { editor.moveUp() },
                    onMoveDown = { editor.moveDown() },
                )
            }
            OpenFiltersButton(
                isFilterActive = isActive,
                onFilter = onFilter,
                modifier = Modifier
                    .testTag("open-filter-${editor.id}")
            )
        }
        // weight(1f) gives the body the height left after the header and the 16 dp gap. Clipping
        // before the border keeps the content inside the same rounded corners, and the border uses
        // the ambient content colour at 40 percent alpha.
        JoyCollectionBody(
            editor = editor,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("comp-full-body-" + editor.id)
                .weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .border(2.dp, LocalContentColor.current.copy(alpha = 0.4f), RoundedCornerShape(8.dp)),
            scrollState = scrollState,
            state = state,
            showUnsupportedColumns = showUnsupportedColumns,
            readonly = readonly,
            page = page,
            documentId = documentId,
            documentIdentifier = documentIdentifier,
            fileId = fileId,
            fieldPositionId = fieldPositionId,
            maxAllowedSizeMB = maxAllowedSizeMB,
            singleClickRowEdit = singleClickRowEdit,
            showRowNumbers = showRowNumbers,
            onUpload = onUpload,
            onDelete = onDelete,
            onCapture = onCapture,
            onFieldChange = onFieldChange,
            onBlur = onBlur,
            onFocus = onFocus,
            onSignal = onSignal
        )
    }
}
