/*
 * Renders an editor's string value as an editable text box, either outlined or bare. Each
 * keystroke writes the new string into the editor under the given origin and then emits a Change
 * signal. Focus changes go through a FocusManager whose Blur is rewritten to carry the latest
 * text. Readonly disables editing. The box is tagged with the editor id so tests can find it.
 */
package telriren.text

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.FocusManager
import telriren.Signal
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentState
import telriren.editors.table.Origin
import telriren.tools.validation.Invalid
import telriren.utils.INPUT
import telriren.utils.focusRequestModifier

/** The text box of a text field: typing sets the value and sends Change; focus sends Focus and Blur. */
@Composable
fun JoyTextInput(
    editor: AbstractCompStringEditor,
    modifier: Modifier = Modifier,
    borders: Boolean,
    maxLines: Int,
    origin: Origin,
    state: ComponentState<String>,
    minLines: Int,
    readonly: Boolean,
    onSignal: (Signal<String>) -> Unit,
) {
    // A null value shows as an empty box.
    val text = state.data.orEmpty()
    // Read when the blur goes out, so it carries the text as it stands then.
    val current by rememberUpdatedState(text)
    // The manager is rebuilt only when onSignal or readonly changes, and every signal other than
    // Blur passes through unchanged.
    val focus = remember(onSignal, readonly) {
        FocusManager<String>({ if (it is Signal.Blur) onSignal(Signal.Blur(current)) else onSignal(it) }, readonly) {}
    }
    val focusRequester = remember { FocusRequester() }
    // The editor is updated before Change goes out, and both receive the same string.
    val onValueChange: (String) -> Unit = {
        editor.set(it, origin)
        onSignal(Signal.Change(it))
    }
    // The tag is INPUT, a dash and the editor id, which is the key the form tests look up.
    val inputModifier = modifier
        .fillMaxWidth()
        .focusRequestModifier(editor, focusRequester)
        .onFocusChanged(focus.handler)
        .testTag("$INPUT-${editor.id}")

    if (borders) {
        // Only this framed variant shows validity, with isError set while the state is Invalid.
        // Readonly both disables the field and locks it.
        OutlinedTextField(
            value = text,
            onValueChange = onValueChange,
            modifier = inputModifier,
            enabled = !readonly,
            readOnly = readonly,
            isError = state.validity is Invalid,
            minLines = minLines,
            maxLines = maxLines,
        )
    } else {
        // No frame: the text alone, as in a table cell.
        BasicTextField(
            value = text,
            onValueChange = onValueChange,
            modifier = inputModifier.padding(8.dp),
            enabled = !readonly,
            readOnly = readonly,
            textStyle = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurface),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            minLines = minLines,
            maxLines = maxLines,
        )
    }
}
