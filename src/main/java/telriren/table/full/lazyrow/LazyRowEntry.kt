package telriren.table.full.lazyrow

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import telriren.editors.table.TableEditor

/** What a row of a table body is built from: fixed-width controls, then one cell per item. */
interface LazyRowEntryScope {
    fun control(id: String, width: Dp, content: @Composable () -> Unit)
    fun <T> items(items: List<T>, contentType: (T) -> Any?, content: @Composable (T) -> Unit)
}

/**
 * A row of [height] built by [content], shifted sideways by the shared [offset]; the row is built
 * again when [keys] change.
 */
@Composable
fun LazyRowEntry(
    offset: Animatable<Float, *>,
    height: Dp = 56.dp,
    vararg keys: Any?,
    modifier: Modifier = Modifier,
    content: (LazyRowEntryScope) -> Unit,
): Unit = TODO()

@Composable
fun TableCheckbox(title: String, isChecked: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true): Unit = TODO()

/** A row's number, marked when the row has an invalid cell. */
@Composable
fun TableRowNumber(table: TableEditor, number: Int, isValid: Boolean, modifier: Modifier = Modifier): Unit = TODO()

/** The edit button of a row. */
@Composable
fun TableRowEdit(modifier: Modifier = Modifier, action: () -> Unit): Unit = TODO()

/** The header of the row-number column. */
@Composable
fun TableRowNumberIndicator(): Unit = TODO()

/** The header of the edit column. */
@Composable
fun TableEditIndicator(): Unit = TODO()

/** The header of the row-decorator column. */
@Composable
fun TableDecoIndicator(): Unit = TODO()
