/*
 * Shows a compact read-only preview of a table. It watches the table's state and rows as scoped
 * state and picks which columns to show. It then draws one row of column titles followed by up to
 * preview rows of display text. Every cell takes an equal share of the width, is one line high,
 * and ends in an ellipsis when its text is too long.
 */
package telriren.table.preview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import telriren.editors.table.TableEditor
import telriren.table.full.displayText
import telriren.table.tools.borders
import telriren.tooling.watchAsScopedState
import telriren.unknown.UnknownColumn
import telriren.utils.PREVIEW_BODY

/** A small read-only grid of the table's first [preview] displayed rows under its column titles. */
@Composable
fun JoyTablePreview(
    table: TableEditor,
    preview: Int,
    showUnsupportedColumns: Boolean,
    modifier: Modifier = Modifier,
) {
    val state by table.state.watchAsScopedState()
    val rowsState by table.rows.state.watchAsScopedState()
    // Unknown columns are dropped unless the caller asks for unsupported ones. Titles and cells
    // both use this list, so they stay aligned.
    val columns = if (showUnsupportedColumns) state.columns else state.columns.filter { it !is UnknownColumn }
    // take never fails on a short list. With preview 3 and two displayed rows, both rows show;
    // with preview 0, only the titles show.
    val rows = rowsState.displaying().take(preview)
    Column(modifier = modifier.fillMaxWidth().testTag("$PREVIEW_BODY-${table.id}")) {
        Row {
            columns.forEach { column ->
                PreviewCell(column.title, MaterialTheme.typography.titleSmall)
            }
        }
        rows.forEach { row ->
            Row {
                // A row with no cell for a column, or a cell with no display text, shows an empty
                // cell in that column.
                columns.forEach { column ->
                    PreviewCell(row.find(column.id)?.displayText().orEmpty(), MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun RowScope.PreviewCell(text: String, style: TextStyle) {
    // weight(1f) splits the row evenly, so with four columns each cell gets a quarter of the width
    // whatever its text length.
    Text(
        text = text,
        style = style,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f).height(32.dp).borders().padding(horizontal = 6.dp, vertical = 6.dp)
    )
}
