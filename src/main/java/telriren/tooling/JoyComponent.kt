package telriren.tooling

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import cinematic.Live
import telriren.Decorator
import telriren.tools.validation.ComponentValidity
import kotlin.coroutines.CoroutineContext

/** The frame of a field: draws [content] in a column while [isVisible], nothing otherwise. */
@Composable
fun JoyComponent(isVisible: Boolean, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit): Unit = TODO()

/**
 * A field's label row: [title] with a required marker coloured by [validity] (null: not required),
 * the decorators through DecoratorsRow (hidden when [readonly]), then [content].
 */
@Composable
fun JoyFieldLabel(
    id: String,
    title: String,
    validity: ComponentValidity?,
    modifier: Modifier = Modifier,
    readonly: Boolean = false,
    decorators: List<Decorator> = emptyList(),
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
): Unit = TODO()

/** An info icon that shows [tip] when tapped. */
@Composable
fun JoyTip(tip: String, fieldId: String): Unit = TODO()

/** A progress spinner with [text] under it. */
@Composable
fun LoadingIndicator(text: String, modifier: Modifier = Modifier): Unit = TODO()

/** [live] as Compose state, starting from [initial] and collected in [context] while composed. */
@Composable
fun <T> rememberScopedLive(live: Live<T>, initial: T, context: CoroutineContext): State<T> = TODO()

/** This [Live] as Compose state, starting from its current value. */
@Composable
fun <T> Live<T>.watchAsScopedState(): State<T> = TODO()
