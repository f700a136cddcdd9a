/*
 * Gives the background modifier for a table row, reading the State on each call so the result
 * follows the current selection.
 */
package telriren.table.full.tabular

import androidx.compose.foundation.background
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Row modifier that paints [selectedContainerColor] as background while [isSelected] is true.
 */
internal class SelectedRowModifier(
    private val selectedContainerColor: Color,
    private val isSelected: State<Boolean>,
) : Function0<Modifier> {
    override fun invoke(): Modifier {
        return if (isSelected.value) {
            Modifier.background(selectedContainerColor)
        } else {
            // Unselected rows get the empty Modifier, which adds no styling.
            Modifier
        }
    }
}
