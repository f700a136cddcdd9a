/*
 * Converts Compose focus changes into at most one focus signal and one blur signal per visit,
 * tracking in a flag whether a visit is open.
 */
package telriren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusState

/**
 * Turns focus changes into [Signal.Focus] and [Signal.Blur], once each per visit; nothing is sent
 * while [readonly]. [onBlur] runs before the blur is sent.
 */
class FocusManager<T>(
    private val onSignal: (Signal<T>) -> Unit,
    private val readonly: Boolean,
    private val onBlur: () -> Unit,
) {
    private var focused = false

    /** For `onFocusChanged`: a gain of focus focuses, a loss blurs. */
    val handler: (FocusState) -> Unit = { if (it.hasFocus) focus() else blur() }

    fun focus() {
        // In readonly no visit ever starts, so blur stays silent as well.
        if (readonly || focused) return
        focused = true
        onSignal(Signal.Focus)
    }

    fun blur() {
        // A second loss of focus in a row, or any loss in readonly, is ignored.
        if (!focused) return
        focused = false
        onBlur()
        onSignal(Signal.Blur(null))
    }
}

/**
 * Passes an empty onBlur, and builds a new manager with a cleared flag whenever readonly or
 * onSignal changes.
 */
@Composable
fun <T> rememberFocusManager(readonly: Boolean, onSignal: (Signal<T>) -> Unit): FocusManager<T> =
    remember(readonly, onSignal) { FocusManager(onSignal, readonly) {} }
