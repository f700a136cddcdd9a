/*
 * Fills one lazy table row when invoked with a LazyRowEntryScope. It first registers fixed-width
 * control slots, each sized by controlWidth and keyed by a fixed id, then adds one data cell per
 * column editor. Every slot gets the same isSelectedModifier state, so a selection change restyles
 * the whole row together. The class holds no state of its own: it only forwards the index, the row
 * and the callbacks from its caller to the builder for each slot.
 */
package telriren.table.full.tabular

import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import telriren.ComponentEvent
import telriren.Decorator
import telriren.FieldPosition
import telriren.Page
import telriren.collection.full.controlWidth
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.RowManager
import telriren.editors.table.RowManagerState
import telriren.editors.table.TableEditor
import telriren.table.full.lazyrow.LazyRowEntryScope

/**
 * Content of one table body row: the leading control cells (checkbox, optional row number,
 * edit and decorator cells) followed by one cell per column editor.
 */
internal class JoyTableBodyRowEntry(
    private val showRowNumbers: Boolean,
    private val singleClickRowEdit: Boolean,
    private val hasRowDecoratorColumn: Boolean,
    private val readonly: Boolean,
    private val cellEditors: List<ComponentEditor>,
    private val editor: TableEditor,
    private val index: Int,
    private val row: RowManager,
    private val isSelected: State<Boolean>,
    private val isSelectedModifier: State<Modifier>,
    private val rowState: State<RowManagerState>,
    private val rowDecorators: List<Decorator>,
    private val onFocus: (ComponentEvent.CellEvent<*>) -> Unit,
    private val page: Page,
    private val documentId: String,
    private val documentIdentifier: String,
    private val fileId: String,
    private val position: FieldPosition?,
    private val columnIds: List<String>,
    private val onUpload: suspend (ComponentEvent.CellEvent<out AbstractFileEditor>) -> List<String>,
    private val selectedRowIds: State<List<String>>,
    private val onDelete: (ComponentEvent.CellEvent<out AbstractFileEditor>) -> Unit,
    private val onCapture: (suspend (ComponentEvent.CellEvent<out AbstractCompStringEditor>) -> String)?,
    private val onFieldChange: (ComponentEvent.CellEvent<*>) -> Unit,
    private val onBlur: (ComponentEvent.CellEvent<*>) -> Unit,
    private val maxAllowedSizeMB: Int?
) : (LazyRowEntryScope) -> Unit {
    override fun invoke(scope: LazyRowEntryScope) {
        // The checkbox slot is registered unconditionally and first, so it always leads the row;
        // its content object is built once here, and the slot lambda only invokes it.
        JoyTableBodyCheckbox(editor = editor, index = index, row = row, isSelectedState = isSelected, isSelectedModifierState = isSelectedModifier).let { checkbox ->
            scope.control(
                id = "checkbox",
                width = controlWidth,
            ) {
                checkbox()
            }
        }
        // The optional controls are appended after the checkbox in this order: row-number,
        // edit-row, row-decorator. Turning a flag off drops that slot entirely rather than leaving
        // an empty cell.
        if (showRowNumbers) {
            val rowNumber = JoyTableBodyRowNumber(editor = editor, index = index, rowState = rowState, isSelectedModifierState = isSelectedModifier)
            scope.control(
                id = "row-number",
                width = controlWidth,
            ) {
                rowNumber()
            }
        }
        if (singleClickRowEdit) {
            val editRow = JoyTableBodyEdit(editor = editor, row = row, isSelectedModifierState = isSelectedModifier)
            scope.control(
                id = "edit-row",
                width = controlWidth,
            ) {
                editRow()
            }
        }
        // Decorators need both the column flag and an editable table. With readonly true this slot
        // is dropped even if hasRowDecoratorColumn is set.
        if (hasRowDecoratorColumn && !readonly) {
            val decorators = JoyTableBodyDecorators(
                rowDecorators = rowDecorators,
                onFocus = onFocus,
                page = page,
                row = row,
                documentId = documentId,
                documentIdentifier = documentIdentifier,
                editor = editor,
                fileId = fileId,
                position = position,
                isSelectedModifierState = isSelectedModifier,
            )
            scope.control(
                id = "row-decorator",
                width = controlWidth,
            ) {
                decorators()
            }
        }
        // One JoyTableBodyCellContent instance serves every column cell of this row. It already
        // carries readonly and the selection states, so the only thing that differs from cell to
        // cell is the cellEditor passed in.
        val cellContent = JoyTableBodyCellContent(
            columnIds = columnIds,
            position = position,
            index = index,
            row = row,
            onUpload = onUpload,
            selectedRowIds = selectedRowIds,
            editor = editor,
            page = page,
            documentId = documentId,
            documentIdentifier = documentIdentifier,
            fileId = fileId,
            onDelete = onDelete,
            onCapture = onCapture,
            onFieldChange = onFieldChange,
            onBlur = onBlur,
            onFocus = onFocus,
            readonly = readonly,
            maxAllowedSizeMB = maxAllowedSizeMB,
            isSelectedModifier = isSelectedModifier,
        )
        // Adds one item per entry in cellEditors, all tagged with CellContentType. An empty list
        // yields a row that has only its control slots.
        scope.items(
            cellEditors,
            CellContentType,
        ) { cellEditor ->
            cellContent(cellEditor)
        }
    }
}
