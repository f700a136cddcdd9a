package telriren.table.tools

import androidx.compose.ui.Modifier

/** Draws a thin line on each chosen side. */
fun Modifier.borders(start: Boolean = true, top: Boolean = true, end: Boolean = true, bottom: Boolean = true): Modifier = TODO()
