/*
 * Keeps the fixed cells of a table entry's header row as object properties. TableEntryRowContent
 * hands emptyCell and the three indicators straight to scope.control as content, and calls
 * headerCell once per column. Each property is created once with the object, so every header
 * receives the same instances and passing them never looks to Compose like a changed argument.
 */
package telriren.collection.full

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import telriren.table.Column
import telriren.table.full.TableColumnCell
import telriren.table.full.lazyrow.TableDecoIndicator
import telriren.table.full.lazyrow.TableEditIndicator
import telriren.table.full.lazyrow.TableRowNumberIndicator
import telriren.table.full.tabular.headerModifier
import telriren.table.tools.borders

// Shared, capture-free composable lambdas used by the collection body.
internal object ComposableSingletonsJoyCollectionBody {
    /**
     * Held in an object so every caller receives the same lambda instance, which Compose sees as
     * unchanged across recompositions.
     */
    internal val emptyCell: @Composable () -> Unit = {
        // Empty cell bordered on all four sides. Its width comes from controlWidthModifier,
        // and the padding adds 8dp on the left and on the right.
        Box(
            modifier = controlWidthModifier
                .borders(
                    start = true,
                    top = true,
                    end = true,
                    bottom = true
                )
                .padding(horizontal = 8.dp)
        )
    }

    /**
     * The indicator lambdas below take no arguments, so one instance of each serves every caller.
     */
    internal val rowNumberIndicator: @Composable () -> Unit = {
        TableRowNumberIndicator()
    }

    /**
     * Sits over the edit-row slot, which exists only when singleClickRowEdit is set.
     */
    internal val editIndicator: @Composable () -> Unit = {
        TableEditIndicator()
    }

    /**
     * Sits over the row-decorator slot, which is added only when the table is not readonly.
     */
    internal val decoIndicator: @Composable () -> Unit = {
        TableDecoIndicator()
    }

    /**
     * The column is passed in on each call. The cell shows only its title, styled with the shared
     * headerModifier.
     */
    internal val headerCell: @Composable (Column) -> Unit =
        @Composable { column: Column ->
            TableColumnCell(
                column.title,
                modifier = headerModifier
            )
        }
}
