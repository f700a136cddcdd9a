/*
 * Shows the row number cell for one table body row, with the selection modifier and a validity
 * flag taken from the row's current state.
 */
package telriren.table.full.tabular

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import telriren.editors.table.RowManagerState
import telriren.editors.table.TableEditor
import telriren.table.full.lazyrow.TableRowNumber

internal class JoyTableBodyRowNumber(
    private val editor: TableEditor,
    private val index: Int,
    private val rowState: State<RowManagerState>,
    private val isSelectedModifierState: State<Modifier>
) {
    @Composable
    operator fun invoke() {
        val isSelectedModifier by isSelectedModifierState
        // Reading rowState here ties the validity flag to the row's live state, so the number
        // redraws when allCellsValid changes; the number is one-based, so index 0 shows 1.
        val row by rowState
        TableRowNumber(
            table = editor,
            number = index + 1,
            isValid = row.allCellsValid,
            modifier = Modifier.then(isSelectedModifier)
        )
    }
}
