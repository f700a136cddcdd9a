/*
 * Adds a modifier that strokes the chosen edges of a component one dp wide, in the content colour
 * at 40% opacity, and swaps start and end in right-to-left layouts.
 */
package telriren.table.tools

import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Draws a thin line on each chosen side; start and end follow the layout direction. */
fun Modifier.borders(
    start: Boolean = true,
    top: Boolean = true,
    end: Boolean = true,
    bottom: Boolean = true,
): Modifier =
    composed {
        // The colour is read during composition, which is why the modifier is composed; the draw
        // block only captures it.
        val color = LocalContentColor.current.copy(alpha = 0.4f)
        drawBehind {
            val width = 1.dp.toPx()
            val rtl = layoutDirection == LayoutDirection.Rtl
            // Start maps to the left edge in left-to-right and to the right edge in right-to-left.
            // For example, start only in RTL draws at x = size.width.
            val (left, right) = if (rtl) end to start else start to end
            if (left) drawLine(color, Offset(0f, 0f), Offset(0f, size.height), width)
            if (top) drawLine(color, Offset(0f, 0f), Offset(size.width, 0f), width)
            if (right) drawLine(color, Offset(size.width, 0f), Offset(size.width, size.height), width)
            if (bottom) drawLine(color, Offset(0f, size.height), Offset(size.width, size.height), width)
        }
    }
