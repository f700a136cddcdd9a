package telriren.number

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.Signal
import telriren.editors.components.ComponentState
import telriren.editors.number.NumberEditor
import telriren.editors.table.Origin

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
): Unit = TODO()
