/*
 * Holds four composable lambdas, each created once when the object is first accessed and then
 * shared as the same instance by every caller.
 */
package telriren.table.full.tabular

import androidx.compose.runtime.Composable
import telriren.table.Column
import telriren.table.full.TableColumnCell
import telriren.table.full.lazyrow.TableDecoIndicator
import telriren.table.full.lazyrow.TableEditIndicator
import telriren.table.full.lazyrow.TableRowNumberIndicator

/** Shared, stateless composable lambdas used by the table body. */
object ComposableSingletonsJoyTableBody {
    /**
     * Takes no parameters and only draws the row-number indicator.
     */
    internal val rowNumberIndicator: @Composable () -> Unit = {
        TableRowNumberIndicator()
    }

    internal val editIndicator: @Composable () -> Unit = {
        TableEditIndicator()
    }

    internal val decoIndicator: @Composable () -> Unit = {
        TableDecoIndicator()
    }

    /**
     * Draws one header cell from the column's title alone, applying the same headerModifier to
     * every column.
     */
    internal val headerCell: @Composable (Column) -> Unit = { column: Column ->
        TableColumnCell(column.title, headerModifier)
    }
}
