/*
 * Draws the selection checkbox for one table body row, reading the selection flag and highlight
 * modifier from Compose state so it recomposes when either changes, and handing toggles to a
 * JoyTableBodyCheckboxChange bound to the editor and row.
 */
package telriren.table.full.tabular

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.table.full.lazyrow.TableCheckbox

internal class JoyTableBodyCheckbox(
    private val editor: TableEditor,
    private val index: Int,
    private val row: RowManager,
    private val isSelectedState: State<Boolean>,
    private val isSelectedModifierState: State<Modifier>
) {
    @Composable
    operator fun invoke() {
        val isSelected by isSelectedState
        val isSelectedModifier by isSelectedModifierState
        // The title joins the editor id with the one-based row number, so index 0 in an editor
        // with id "t" gives "t-1".
        TableCheckbox(
            title = "${editor.id}-${index + 1}",
            isChecked = isSelected,
            // Kept across recompositions while the editor and row stay the same
            onChange = remember(editor, row) { JoyTableBodyCheckboxChange(editor, row) },
            modifier = Modifier.then(isSelectedModifier),
        )
    }
}
