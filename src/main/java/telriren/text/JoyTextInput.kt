package telriren.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.Signal
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentState
import telriren.editors.table.Origin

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
): Unit = TODO()
