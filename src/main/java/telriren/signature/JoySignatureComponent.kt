/*
 * Renders a signature field as a label with an optional tip, followed by a 200dp surface that
 * shows a placeholder, a preview of the stored signature, or a capture pad. The editor's observed
 * state supplies visibility, validity and data. A local previewState picks which of the three
 * views is shown and is rebuilt whenever that data changes. Clicks on an editable field first
 * focus it and then either pass the editor to onOpenInline or switch to capture in place. Leaving
 * capture, by saving or cancelling, sets the view from the resulting url and then blurs the field.
 */
package telriren.signature

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import cinematic.watchAsState

import telriren.Decorator
import telriren.FieldPosition
import telriren.Mode
import telriren.Signal
import telriren.compose.generated.resources.Res
import telriren.compose.generated.resources.signature
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.rememberFocusManager
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility
import telriren.utils.previewFocusBorderModifier

import org.jetbrains.compose.resources.painterResource

/**
 * maxAllowedSizeMB is handed unchanged to both Preview and SignatureCapture. When onOpenInline is
 * given, it replaces in-place capture at every click site.
 */
@Composable
fun JoySignatureComponent(
    editor: SignatureEditor,
    mode: Mode,
    hideLegalVerbiage: Boolean,
    origin: Origin,
    maxAllowedSizeMB: Int? = null,
    position: FieldPosition?,
    modifier: Modifier = Modifier,
    onSignal: (Signal<String>) -> Unit,
    onOpenInline: ((SignatureEditor) -> Unit)? = null,
    onDecoratorClick: ((Decorator) -> Unit)? = null
) {
    val state = editor.state.watchAsState()
    // Any visibility other than Hidden counts as visible, and the check is recomputed only when
    // visibility changes.
    val isVisible = remember(state.visibility) { state.visibility != Visibility.Hidden }
    // This flag gates both click handlers and is also passed to the label, the focus manager and
    // the border modifier.
    val readonly = editor.disabled || mode == Mode.readonly

    // The handler is keyed on state, so a Blur signal always carries the data of the latest
    // observed state. Change signals are dropped at this point.
    val onSignalHandler = remember<(Signal<String>) -> Unit>(onSignal, state) {
        {
            when (it) {
                is Signal.Focus -> onSignal(Signal.Focus)
                is Signal.Blur -> onSignal(Signal.Blur(state.data))
                is Signal.Change -> Unit
            }
        }
    }
    // The focus manager reports its focus and blur events through onSignalHandler, not through the
    // raw onSignal.
    val focusManager = rememberFocusManager(readonly, onSignal = onSignalHandler)

    JoyComponent(
        isVisible,
        modifier,
    ) {
        // Only required fields show validity; optional fields pass null.
        JoyFieldLabel(
            id = editor.id,
            title = editor.title,
            validity = if (editor.required) state.validity else null,
            modifier = Modifier.height(IntrinsicSize.Min),
            readonly = readonly,
            decorators = editor.decorators,
            onDecoratorClick = onDecoratorClick
        ) {
            editor.tip?.let { JoyTip(it, editor.id) }
        }
        val data = state.data
        // Keying on data discards any local view, including a capture in progress, whenever the
        // stored data changes. For example, null or "" gives Empty, and any other string becomes
        // the Preview url.
        var previewState: State by remember(data) {
            mutableStateOf(
                when (data) {
                    null, "" -> State.Empty
                    else -> State.Preview(data)
                }
            )
        }

        // The focus border counts as focused only while capturing. Losing focus through the
        // modifier blurs the focus manager.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .previewFocusBorderModifier(
                    editor = editor,
                    onClick = {
                        // A read-only field opens neither the pad nor the inline editor.
                        if (!readonly) {
                            focusManager.focus()
                            // With an inline opener, previewState is left as it is and editing
                            // happens through the callback.
                            if (onOpenInline != null) onOpenInline(editor)
                            else previewState = previewState.toCapturing()
                        }
                    },
                    hasFocus = (previewState is State.Capturing),
                    disabled = readonly,
                    onFocusLost = focusManager::blur
                )
                .onFocusChanged(focusManager.handler)
                .testTag("${editor.id}-preview-body")
                .semantics {
                    // The accessibility description is derived from the current previewState.
                    contentDescription = previewState.toContentDescription()
                },
            shape = MaterialTheme.shapes.extraSmall,
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            // Inside this block, state is the local view state and shadows the editor state above.
            when (val state = previewState) {
                State.Empty -> Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        painterResource(Res.drawable.signature),
                        contentDescription = null,
                        modifier = Modifier.size(96.dp),
                        colorFilter = ColorFilter.tint(
                            MaterialTheme.colorScheme.outline
                        )
                    )
                    Text(
                        text = "Empty",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                is State.Preview -> {
                    // This follows the same rules as the surface click, but it starts capture from
                    // this Preview instance.
                    Preview(
                        url = state.url,
                        maxAllowedSizeMB = maxAllowedSizeMB,
                        onClick = remember(readonly, focusManager, onOpenInline, editor, previewState) {
                            {
                                // A read-only preview ignores clicks entirely
                                if (!readonly) {
                                    focusManager.focus()
                                    if (onOpenInline != null) onOpenInline(editor)
                                    else previewState = state.toCapturing()
                                }
                            }
                        }
                    )
                }

                is State.Capturing -> {
                    // The capture view receives the caller's onSignal directly, not the filtered
                    // handler.
                    SignatureCapture(
                        editor = editor,
                        hideLegalVerbiage = hideLegalVerbiage,
                        maxAllowedSizeMB = maxAllowedSizeMB,
                        url = state.url,
                        origin = origin,
                        onSignal = onSignal,
                        onDataChange = remember(previewState, focusManager) {
                            { url: String? ->
                                previewState = when (url) {
                                    // Only a null url maps to Empty here. Unlike the mapping at
                                    // initialisation, an empty string becomes a Preview.
                                    null -> State.Empty
                                    else -> State.Preview(url)
                                }
                                // Blurring after the view switches sends Blur with the editor's
                                // current data.
                                focusManager.blur()
                            }
                        },
                        onCancel = remember(previewState, state, focusManager) {
                            {
                                // Cancel rebuilds the view from the url held by the Capturing
                                // state: null gives Empty, and anything else gives a Preview of
                                // that url.
                                previewState = when (val url = state.url) {
                                    null -> State.Empty
                                    else -> State.Preview(url)
                                }
                                focusManager.blur()
                            }
                        }
                    )
                }
            }
        }
    }
}
