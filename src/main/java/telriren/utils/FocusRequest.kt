package telriren.utils

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import telriren.editors.components.ComponentEditor
import kotlinx.coroutines.awaitCancellation

/**
 * Requests focus on the current editor when its focus request signal emits,
 * then clears the request and notifies [onFocusRequestHandled].
 */
fun Modifier.focusRequestModifier(
    editor: ComponentEditor,
    focusRequester: FocusRequester = FocusRequester(),
    onFocusRequestHandled: (() -> Unit)? = null
): Modifier {
    return this.composed {
        // Keyed on the editor and the requester, so the subscription survives recompositions and
        // always moves focus through the requester attached below.
        LaunchedEffect(editor, focusRequester) {
            // Only react to requests emitted after subscribing.
            val watcher = editor.focusRequest.watchLazily {
                // Null emissions are skipped, so only a non-null request moves focus.
                if (it != null) {
                    focusRequester.requestFocus()
                    editor.clearFocusRequest()
                    onFocusRequestHandled?.invoke()
                }
            }
            // Keep watching until the effect is cancelled, then stop the watcher.
            try {
                awaitCancellation()
            } finally {
                watcher.stop()
            }
        }
        // Attaching the requester gives requestFocus a target; without it the call above has no
        // focus node and fails.
        this.focusRequester(focusRequester)
    }
}
