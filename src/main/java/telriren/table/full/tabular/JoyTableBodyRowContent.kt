/*
 * Renders one body row of a table inside a lazy list, given the row's index. Invoking an instance
 * looks up the RowManager at that index, starts rowEffect for it, reads its state, gathers the
 * cell editors for the configured columns and derives whether the row is selected from
 * selectedRowIds. All of this, with the callbacks and document identifiers held in the
 * constructor, goes to a JoyTableBodyRowEntry wrapped in LazyRowEntry. One instance serves every
 * row, so every row gets the same offset animatable, editor, callbacks and selectedRowIds state.
 */
package telriren.table.full.tabular

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import telriren.ComponentEvent
import telriren.Decorator
import telriren.FieldPosition
import telriren.Page
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.table.Column
import telriren.table.full.lazyrow.LazyRowEntry
import telriren.tooling.watchAsScopedState

/**
 * Holds the settings and callbacks shared by all rows; per row, only the entry taken from items
 * and the index vary.
 */
internal class JoyTableBodyRowContent(
    private val items: List<RowManager>,
    private val columns: List<Column>,
    private val offset: Animatable<Float, *>,
    private val editor: TableEditor,
    private val showRowNumbers: Boolean,
    private val singleClickRowEdit: Boolean,
    private val hasRowDecoratorColumn: Boolean,
    private val readonly: Boolean,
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
    private val onBlur:(ComponentEvent.CellEvent<*>) -> Unit,
    private val maxAllowedSizeMB:Int?,
    private val selectedContainerColor: Color,
) {
    /**
     * Called once per lazy item; index must lie in 0 until items.size, or items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rowManager = items[index]
        // Keyed on the row manager, so rowEffect starts when this item enters composition or shows
        // another row, and is cancelled when it leaves; it is not restarted on recomposition.
        LaunchedEffect(rowManager) {
            rowEffect(rowManager = rowManager)
        }

        val rowState = rowManager.state.watchAsScopedState()

        // Only columns that have an editor in this row get a cell editor
        val columnCellEditors = remember(columns, rowManager) {
            // The result can be shorter than columns: with five columns, two of which have no
            // editor in this row, three editors remain, so positions in this list do not line up
            // with positions in columns.
            columns.mapNotNull { column ->
                rowManager.find(columnId = column.id)
            }
        }

        // Keyed on the State holder, not on its list; derivedStateOf reads the list inside, so a
        // new selection updates isSelected without rebuilding it, and readers recompose only when
        // the derived result changes.
        val isSelected = remember(rowManager, selectedRowIds) {
            derivedStateOf {
                rowIsSelected(
                    rowManager = rowManager,
                    selectedRowIds = selectedRowIds
                )
            }
        }

        // Recomputed when isSelected changes; built again when selectedContainerColor or the
        // isSelected state changes.
        val selectedModifier = remember(selectedContainerColor, isSelected) {
            derivedStateOf(SelectedRowModifier(selectedContainerColor, isSelected))
        }

        // Arguments are positional, so their order must match JoyTableBodyRowEntry's parameters;
        // several share a type, such as the four Booleans and the three Strings, so a swap would
        // still compile.
        LazyRowEntry(
            offset = offset,
            keys = arrayOf(index),
            content = JoyTableBodyRowEntry(
                showRowNumbers,
                singleClickRowEdit,
                hasRowDecoratorColumn,
                readonly,
                columnCellEditors,
                editor,
                index,
                rowManager,
                isSelected,
                selectedModifier,
                rowState,
                rowDecorators,
                onFocus,
                page,
                documentId,
                documentIdentifier,
                fileId,
                position,
                columnIds,
                onUpload,
                selectedRowIds,
                onDelete,
                onCapture,
                onFieldChange,
                onBlur,
                maxAllowedSizeMB
            )
        )
    }
}
