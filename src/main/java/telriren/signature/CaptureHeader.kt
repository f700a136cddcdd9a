/*
 * Draws the label row for a signature capture, using a caller-supplied title and validity. Its
 * trailing slot places the editor's tip, if any, before the caller's actions.
 */
package telriren.signature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.editors.signature.SignatureEditor
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.validation.ComponentValidity

@Composable  
fun CaptureHeader(  
  editor: SignatureEditor,  
  title: String,  
  validity: ComponentValidity?,  
  actions: @Composable RowScope.() -> Unit,  
) {  
  JoyFieldLabel(  
  editor.id,  
  title,  
  validity,  
  Modifier,  
  ) {  
  editor.tip?.let { JoyTip(it, editor.id) }  
  actions()  
  }  
}
