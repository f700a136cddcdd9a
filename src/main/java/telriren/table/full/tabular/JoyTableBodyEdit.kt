/*
 * Draws the edit control for one table body row, applying the shared selection modifier and
 * passing a JoyTableBodyEditAction bound to the editor and row.
 */
package telriren.table.full.tabular

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.table.full.lazyrow.TableRowEdit

internal class JoyTableBodyEdit(
    private val editor: TableEditor,
    private val row: RowManager,
    private val isSelectedModifierState: State<Modifier>
) {
    @Composable
    operator fun invoke() {
        // Reading the state here makes this composable recompose when the row's selection
        // highlight changes.
        val isSelectedModifier by isSelectedModifierState
        TableRowEdit(
            modifier = Modifier.then(isSelectedModifier),
            // Kept across recompositions while the editor and row stay the same
            action = remember(editor, row) { JoyTableBodyEditAction(editor, row) }
        )
    }
}
