/*
 * Renders a string editor as a labelled text input. It observes the editor's state, hides
 * everything when visibility is Hidden, and computes one readonly flag that both the label and the
 * input receive, so the two always agree.
 */
package telriren.text

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cinematic.watchAsState
import telriren.Decorator
import telriren.Mode
import telriren.Signal
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility

@Composable
fun JoyTextComponent(
    editor: AbstractCompStringEditor,
    modifier: Modifier = Modifier,
    borders: Boolean,
    maxLines: Int,
    origin: Origin,
    minLines: Int,
    mode: Mode,
    onSignal: (Signal<String>) -> Unit,
    onDecoratorClick: ((Decorator) -> Unit)? = null

) {
    // Reading the observed state here makes this composable recompose when the editor's state
    // changes.
    val state = editor.state.watchAsState()
    // Keyed on visibility, so the flag is recomputed only when visibility itself changes.
    val isVisible = remember(state.visibility) {
        state.visibility != Visibility.Hidden
    }
    // Readonly if either the editor is disabled or the mode is readonly.
    val readonly = editor.disabled || mode == Mode.readonly

    JoyComponent(
        isVisible = isVisible,
        modifier = modifier,
    ) {
        // Validity is passed only for required editors and is null otherwise; a tip is drawn only
        // when the editor has one.
        JoyFieldLabel(
            id = editor.id,
            title = editor.title,
            validity = state.validity.takeIf { editor.required },
            modifier = Modifier,
            readonly = readonly,
            decorators = editor.decorators,
            onDecoratorClick = onDecoratorClick,
            content = {
                editor.tip?.let { tip ->
                    JoyTip(tip = tip, fieldId = editor.id)
                }
            }
        )

        JoyTextInput(
            editor = editor,
            modifier = Modifier,
            borders = borders,
            maxLines = maxLines,
            origin = origin,
            state = state,
            minLines = minLines,
            readonly = readonly,
            onSignal = onSignal,
        )
    }
}
