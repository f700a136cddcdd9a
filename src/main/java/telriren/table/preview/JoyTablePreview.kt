package telriren.table.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.editors.table.TableEditor

/** A small read-only grid of the table's first [preview] displayed rows under its column titles. */
@Composable
fun JoyTablePreview(table: TableEditor, preview: Int, showUnsupportedColumns: Boolean, modifier: Modifier = Modifier): Unit = TODO()
