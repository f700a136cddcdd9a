package telriren.signature

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.Signal
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin

/** Where a signature preview stands: nothing signed, a signature shown, or drawing one. */
sealed class State {
    data object Empty : State()
    data class Preview(val url: String) : State()
    data class Capturing(val url: String?) : State()

    /** Starts drawing, remembering the signature shown before. */
    fun toCapturing(): Capturing = TODO()

    fun toContentDescription(): String = TODO()
}

/**
 * A pad to draw a signature on, under CaptureHeader's clear, cancel and save: save turns the
 * strokes into a PNG data URL, sets it on [editor], sends Change and calls [onDataChange]; an empty
 * pad saves null. Cancel calls [onCancel].
 */
@Composable
fun SignatureCapture(
    editor: SignatureEditor,
    hideLegalVerbiage: Boolean,
    maxAllowedSizeMB: Int?,
    url: String?,
    origin: Origin,
    onSignal: (Signal<String>) -> Unit,
    onDataChange: (String?) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
): Unit = TODO()

/** The image of a saved signature; a tap calls [onClick]. */
@Composable
fun Preview(url: String, maxAllowedSizeMB: Int?, onClick: () -> Unit, modifier: Modifier = Modifier): Unit = TODO()
