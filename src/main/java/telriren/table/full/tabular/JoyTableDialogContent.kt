/*
 * Shows a table editor in a dialog: a header with row actions and a filter button, the table body,
 * and an optional append button, stacked in a Column with 16 dp gaps. Table, row, filter and
 * selection state are read through watchAsScopedState, so the UI recomposes when the editor
 * changes them. User actions become calls on editor.rows or editor.edit, and cell callbacks pass
 * through unchanged to JoyTableBody. Read-only mode turns off the move, insert and delete flags
 * and hides the append button.
 */
package telriren.table.full.tabular

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.ComponentEvent
import telriren.FieldPosition
import telriren.Page
import telriren.Signal
import telriren.collection.filter.OpenFiltersButton
import telriren.dropdown.RowMoreDropDown
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.TableEditor
import telriren.table.full.JoyTableHeader
import telriren.tooling.watchAsScopedState
import telriren.tools.validation.Valid
import telriren.unknown.UnknownColumn
import telriren.utils.AddRowButton

/**
 * maxAllowedSizeMB, onUpload, onDelete, onCapture, onFieldChange, onBlur and onFocus are only
 * forwarded to JoyTableBody. onClose becomes the header's close action. onSignal gets a Change for
 * each row added through the append button.
 */
@Composable
internal fun JoyTableDialogContent(
    editor: TableEditor,
    modifier: Modifier,
    position: FieldPosition?,
    scrollState: LazyListState,
    showUnsupportedColumns: Boolean,
    showRowNumbers: Boolean,
    readonly: Boolean,
    maxAllowedSizeMB: Int? = null,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    singleClickRowEdit: Boolean,
    onFilter: () -> Unit,
    onUpload: (suspend (ComponentEvent.CellEvent<AbstractFileEditor>) -> List<String>)? = null,
    onDelete: ((ComponentEvent.CellEvent<AbstractFileEditor>) -> Unit)? = null,
    onCapture: (suspend (ComponentEvent.CellEvent<AbstractCompStringEditor>) -> String?)? = null,
    onFieldChange: ((ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onBlur: ((ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onFocus: ((ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onClose: () -> Unit,
    onSignal: (Signal<Any?>) -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        val tableState by editor.state.watchAsScopedState()
        val rowState by editor.rows.state.watchAsScopedState()
        // derivedStateOf reads the delegated tableState inside its block, so it follows validity
        // changes even though remember has no keys.
        val isValid by remember { derivedStateOf { tableState.validity is Valid } }
        val filters by editor.filters.state.watchAsScopedState()
        // isFilterActive is a plain value read again on every recomposition; the move flags below
        // use it to block reordering while a filter is active.
        val isFilterActive = filters.isActive

        JoyTableHeader(
            title = editor.title,
            fieldID = editor.id,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("comp-full-label-${editor.id}"),
            required = editor.required,
            isValid = isValid,
            closeDialog = onClose
        ) {
            val selectedRowIds by editor.selectedRowIds.watchAsScopedState()
            val hasSelectedRows by remember { derivedStateOf { selectedRowIds.isNotEmpty() } }
            val isOneSelected by remember { derivedStateOf { selectedRowIds.size == 1 } }

            // The more-menu shows only while at least one row is selected; the filter button below
            // always shows.
            if (hasSelectedRows) {
                // The action lambdas are remembered with selectedRowIds as a key, so each one acts
                // on the current selection and not on the selection from the first composition.
                RowMoreDropDown(
                    modifier = Modifier.testTag("more"),
                    selectedRowsCount = selectedRowIds.size,
                    canMoveUp = when {
                        readonly -> false
                        isFilterActive -> false
                        !isOneSelected -> false
                        // Moving up is blocked when the one selected row is already first in
                        // tableState.rows. For example, with rows [a, b, c] and {a} selected,
                        // canMoveUp is false and canMoveDown is true.
                        tableState.rows.first().row.id == selectedRowIds.singleOrNull() -> false
                        else -> true
                    },
                    canMoveDown = when {
                        readonly -> false
                        isFilterActive -> false
                        !isOneSelected -> false
                        // This is the same check as above, made against the last row, so the
                        // bottom row cannot move down.
                        tableState.rows.last().row.id == selectedRowIds.singleOrNull() -> false
                        else -> true
                    },
                    canInsert = when {
                        // Insert needs exactly one selected row, because onInsert appends after
                        // selectedRowIds.first().
                        readonly -> false
                        else -> isOneSelected
                    },
                    canDelete = when {
                        // Delete is allowed for any non-empty selection unless the table is
                        // read-only.
                        readonly -> false
                        else -> true
                    },
                    onEdit = remember(editor) { { editor.edit() } },
                    onDelete = remember(editor, selectedRowIds) { { editor.rows.delete(selectedRowIds) } },
                    onInsert = remember(editor, selectedRowIds) { { editor.rows.appendAfter(selectedRowIds.first()) } },
                    onMoveUp = remember(editor, selectedRowIds) { { editor.rows.up(selectedRowIds.first()) } },
                    onMoveDown = remember(editor, selectedRowIds) { { editor.rows.down(selectedRowIds.first()) } },
                )
            }

            OpenFiltersButton(
                isFilterActive = isFilterActive,
                onFilter = onFilter,
                modifier = Modifier.testTag("open-filter-${editor.id}")
            )
        }

        // The column list comes from a second watch of editor.state, separate from tableState in
        // the header.
        val columnsTableState by editor.state.watchAsScopedState()
        val allColumns = columnsTableState.columns
        // The column filter is recomputed only when allColumns or showUnsupportedColumns changes.
        // UnknownColumn entries are dropped unless showUnsupportedColumns is set.
        val columns = remember(allColumns, showUnsupportedColumns) {
            if (showUnsupportedColumns) allColumns else allColumns.filter { it !is UnknownColumn }
        }
        // The rows passed to the body come from rowState.displaying() and are recomputed on each
        // recomposition.
        val rows = rowState.displaying()
        // The border takes the current content color at 40% alpha, so it follows the surrounding
        // theme.
        val borderColor = LocalContentColor.current.copy(alpha = 0.40f)

        // weight(1f) lets the body fill the height left after the header and append button. The
        // clip and border use the same 8 dp rounded shape, so content and outline line up.
        JoyTableBody(
            rows = rows,
            editor = editor,
            scrollState = scrollState,
            position = position,
            columns = columns,
            showRowNumbers = showRowNumbers,
            maxAllowedSizeMB = maxAllowedSizeMB,
            onUpload = onUpload,
            onDelete = onDelete,
            onCapture = onCapture,
            onFieldChange = onFieldChange,
            onBlur = onBlur,
            onFocus = onFocus,
            modifier = Modifier
                .testTag("comp-full-body-${editor.id}")
                .fillMaxWidth()
                .weight(1f)
                .clip(shape = RoundedCornerShape(8.dp))
                .border(2.dp, borderColor, shape = RoundedCornerShape(8.dp)),
            page = page,
            documentId = documentId,
            documentIdentifier = documentIdentifier,
            fileId = fileId,
            readOnly = readonly,
            singleClickRowEdit = singleClickRowEdit,
        )

        // In read-only mode the append button is not composed at all.
        if (!readonly) {
            AddRowButton(
                modifier = Modifier.testTag("comp-full-body-append-${editor.id}"),
                onAddRow = remember(editor, onSignal) {
                    {
                        // append() returns an object whose row is sent to onSignal as a Change.
                        // The lambda is remembered with editor and onSignal as keys, so a new
                        // callback takes effect.
                        editor.rows.append().also {
                            onSignal(Signal.Change(it.row))
                        }
                    }
                }
            )
        }
    }
}
