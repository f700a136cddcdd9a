/*
 * Provides shared building blocks for form fields: a column frame gated by visibility, a label row
 * with a required marker, decorators and trailing content, a tip that toggles, a loading spinner,
 * and adapters that turn a Live value into Compose State. The Live adapters watch their source
 * only while composed. They stop the watcher when the composition leaves or the keys change.
 */
package telriren.tooling

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.Live
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import telriren.Decorator
import telriren.tools.validation.ComponentValidity
import telriren.tools.validation.Invalid
import telriren.utils.LABEL
import telriren.utils.REQUIRED
import telriren.utils.TIP
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The frame of a field: draws [content] in a column while [isVisible], nothing otherwise. */
@Composable
fun JoyComponent(isVisible: Boolean, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Hidden fields compose nothing, so any state remembered inside content is dropped until the
    // field shows again.
    if (!isVisible) return
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
}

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
) {
    // An Invalid validity turns both the title and the marker to the error colour.
    val color = if (validity is Invalid) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            color = color,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.testTag("$LABEL-$id")
        )
        // Any non-null validity marks the field as required, Valid included; only the colour
        // differs.
        if (validity != null) {
            Text(" *", color = color, modifier = Modifier.testTag("$REQUIRED-$id"))
        }
        if (!readonly) {
            // A missing click handler becomes a no-op.
            DecoratorsRow(decorators, onDecoratorClick ?: {})
        }
        // The weighted spacer pushes content to the end of the row.
        Spacer(Modifier.weight(1f))
        content()
    }
}

/** An info icon that shows [tip] when tapped. */
@Composable
fun JoyTip(tip: String, fieldId: String) {
    // Each tip keeps its own toggle, and the text appears to the left of the icon.
    var shown by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (shown) {
            Text(tip, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("$TIP-text-$fieldId"))
        }
        IconButton(onClick = { shown = !shown }, modifier = Modifier.testTag("$TIP-$fieldId")) {
            Icon(Icons.Outlined.Info, contentDescription = "Tip")
        }
    }
}

/** A progress spinner with [text] under it. */
@Composable
fun LoadingIndicator(text: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(modifier = Modifier.size(48.dp))
            Text(text, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/** [live] as Compose state, starting from [initial] and collected in [context] while composed. */
@Composable
fun <T> rememberScopedLive(live: Live<T>, initial: T, context: CoroutineContext): State<T> =
    produceState(initial, live, context) {
        // produceState restarts this block whenever live or context changes. The first read and
        // the watcher's writes both run in context.
        withContext(context) {
            // The value is taken before watching begins, so the state holds the present value even
            // if no change ever arrives.
            value = live.value
            val watcher = live.watchLazily { value = it }
            try {
                // This suspends until the composable leaves or a key changes. The finally block
                // then stops the watcher so it no longer writes to a discarded state.
                awaitCancellation()
            } finally {
                watcher.stop()
            }
        }
    }

/** This [Live] as Compose state, starting from its current value. */
@Composable
fun <T> Live<T>.watchAsScopedState(): State<T> = rememberScopedLive(this, value, EmptyCoroutineContext)
