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
internal object `ComposableSingletons$JoyCollectionBodyKt` {
    /**
     * The integer is the group key Compose uses to find this lambda again on recomposition.
     * Passing false turns off change tracking, which a lambda that captures nothing never needs.
     */
    internal val `lambda$1674444242`: @Composable () -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        1674444242,
        false,
        @Composable {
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
        }) as @Composable () -> Unit

    /**
     * The indicator lambdas below take no arguments, so one instance of each serves every caller.
     */
    internal val `lambda$923650350`: @Composable () -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        923650350,
        false,
        @Composable {
            TableRowNumberIndicator()
        }) as @Composable () -> Unit

    internal val `lambda$952607319`: @Composable () -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        952607319,
        false,
        @Composable {
            TableEditIndicator()
        }) as @Composable () -> Unit

    internal val `lambda$_128930506`: @Composable () -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -128930506,
        false,
        @Composable {
            TableDecoIndicator()
        }) as @Composable () -> Unit

    /**
     * The column is passed in on each call. The cell shows only its title, styled with the shared
     * headerModifier.
     */
    internal val `lambda$1134852529`: @Composable (Column) -> Unit =
        @Composable { column: Column ->
            TableColumnCell(
                column.title,
                modifier = headerModifier
            )
        }
}
