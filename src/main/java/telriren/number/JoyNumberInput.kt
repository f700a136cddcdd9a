/*
 * Shows an editable number field whose typed text is kept apart from the stored value. Each edit
 * is parsed, and only blank text or a finite number reaches the editor and goes out as a Change
 * signal. Any other text stays on screen and is marked as an error. A value set from outside
 * rewrites the text. The remembered focus handler reads the latest value through
 * rememberUpdatedState, so Blur carries it. parseNumber and numberText convert in the two
 * directions, and both box styles share one change handler.
 */
package telriren.number

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import telriren.FocusManager
import telriren.Signal
import telriren.editors.components.ComponentState
import telriren.editors.number.NumberEditor
import telriren.editors.table.Origin
import telriren.tools.validation.Invalid
import telriren.utils.INPUT
import telriren.utils.focusRequestModifier
import kotlin.math.abs
import kotlin.math.floor

/** The box of a number field: text that reads as a number (or nothing) becomes the value. */
@Composable
fun JoyNumberInput(
    editor: NumberEditor,
    state: ComponentState<Double>,
    modifier: Modifier,
    borders: Boolean,
    maxLines: Int,
    minLines: Int,
    origin: Origin,
    readonly: Boolean,
    onSignal: (Signal<Double?>) -> Unit,
) {
    // The typed text is kept here, so text that is not a number stays visible without becoming the value.
    var text by remember { mutableStateOf(numberText(state.data)) }
    // A value set from elsewhere replaces the text, unless the text already reads as it.
    LaunchedEffect(state.data) {
        // Comparing the parsed text keeps what the user typed: with text "1.50" and a new value
        // 1.5, parseNumber gives 1.5, so the text is not rewritten to "1.5".
        if (parseNumber(text) != state.data) text = numberText(state.data)
    }
    // The focus manager below is remembered only per onSignal and readonly, so it reads the value
    // through this to see the latest one at blur time.
    val current by rememberUpdatedState(state.data)
    val focus = remember(onSignal, readonly) {
        // Blur is re-sent carrying the current value; every other signal passes through as it is.
        FocusManager<Double?>({ if (it is Signal.Blur) onSignal(Signal.Blur(current)) else onSignal(it) }, readonly) {}
    }
    val focusRequester = remember { FocusRequester() }
    // Blank text is not an error, but "abc" or "Infinity" is, since parseNumber drops non-finite
    // numbers.
    val notANumber = text.isNotBlank() && parseNumber(text) == null
    val onValueChange: (String) -> Unit = { typed ->
        text = typed
        // Blank clears the value; text that is not a number changes nothing.
        val value = if (typed.isBlank()) null else parseNumber(typed)
        if ((typed.isBlank() || value != null) && value != current) {
            editor.set(value, origin)
            onSignal(Signal.Change(value))
        }
    }
    val inputModifier = modifier
        .fillMaxWidth()
        .focusRequestModifier(editor, focusRequester)
        .onFocusChanged(focus.handler)
        .testTag("$INPUT-${editor.id}")

    // The bordered box marks an error for unparsable text or an Invalid validity; the plain box
    // only colours unparsable text in the error colour.
    if (borders) {
        OutlinedTextField(
            value = text,
            onValueChange = onValueChange,
            modifier = inputModifier,
            enabled = !readonly,
            readOnly = readonly,
            isError = notANumber || state.validity is Invalid,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            minLines = minLines,
            maxLines = maxLines,
        )
    } else {
        BasicTextField(
            value = text,
            onValueChange = onValueChange,
            modifier = inputModifier.padding(8.dp),
            enabled = !readonly,
            readOnly = readonly,
            textStyle = LocalTextStyle.current.copy(
                color = if (notANumber) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
            ),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            minLines = minLines,
            maxLines = maxLines,
        )
    }
}

/** The finite number [text] reads as, or null. */
private fun parseNumber(text: String): Double? = text.trim().toDoubleOrNull()?.takeIf { it.isFinite() }

/** [value] as text: whole numbers without a trailing ".0". */
private fun numberText(value: Double?): String = when {
    value == null -> ""
    // Whole values print as integers, so 3.0 gives "3". Fractions, and values of size 1e15 or
    // more, use toString, so 1e20 gives "1.0E20".
    value == floor(value) && abs(value) < 1e15 -> value.toLong().toString()
    else -> value.toString()
}
