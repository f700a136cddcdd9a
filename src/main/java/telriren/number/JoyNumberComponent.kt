/*
 * Renders a labelled numeric field from the editor's observed state. The whole component is hidden
 * when visibility is Hidden. The editor's disabled flag and the readonly mode are combined into
 * one readonly flag, which goes to both the label and the input. The label's trailing slot shows
 * the editor's tip when one exists, and input signals pass straight to the caller's onSignal.
 */
package telriren.number

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cinematic.watchAsState
import telriren.Decorator
import telriren.Mode
import telriren.Signal
import telriren.editors.number.NumberEditor
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility

@Composable
fun JoyNumberComponent(  
  editor: NumberEditor,  
  modifier: Modifier = Modifier,  
  borders: Boolean,  
  maxLines: Int,  
  minLines: Int,  
  origin: Origin,  
  mode: Mode,  
  onSignal: (Signal<Double?>) -> Unit,  
  onDecoratorClick: ((Decorator) -> Unit)? = null  
) {  
  val state = editor.state.watchAsState()  
  // Keyed on visibility, so the check reruns only when visibility changes.
  val isVisible = remember(state.visibility) { state.visibility != Visibility.Hidden }  
  // Either condition alone locks the field.
  val readonly = editor.disabled || mode == Mode.readonly  
  
  JoyComponent(isVisible, modifier) {  
  // Validity is passed only for required editors; optional fields get null, so they show no
  // validity state.
  JoyFieldLabel(  
  editor.id,  
  editor.title,  
  if (editor.required) state.validity else null,  
  Modifier.height(IntrinsicSize.Min),  
  readonly,  
  editor.decorators,  
  onDecoratorClick,  
  ) {  
  editor.tip?.let { JoyTip(it, editor.id) }  
  }  
  JoyNumberInput(editor, state, Modifier, borders, maxLines, minLines, origin, readonly, onSignal)  
  }  
}
