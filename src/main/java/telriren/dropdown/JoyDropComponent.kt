/*
 * Renders a dropdown field as a label row above a selection input, both wrapped in a JoyComponent
 * whose visibility follows the editor's observed state. The editor state is watched once and feeds
 * visibility, validity and the selected data, so a state change recomposes the whole field.
 * Signals from the input go straight to onSignal, and decorator clicks go to onDecoratorClick.
 */
package telriren.dropdown

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import cinematic.watchAsState

import telriren.Decorator
import telriren.Mode
import telriren.Signal
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility
import telriren.utils.Option

@Suppress("Unused")
@Composable
public fun JoyDropComponent(
    editor: DropdownEditor,
    mode: Mode,
    origin: Origin,
    modifier: Modifier = Modifier,
    borders: Boolean,
    onSignal: (Signal<out Option>) -> Unit,
    onDecoratorClick: ((Decorator) -> Unit)? = null
) {
    val state = editor.state.watchAsState()
    // Recomputed only when the visibility value changes; any visibility other than Hidden shows
    // the field.
    val visible = remember(state.visibility) { state.visibility != Visibility.Hidden }
    // Read-only mode disables the field just as the editor's own disabled flag does.
    val disabled = editor.disabled || mode == Mode.readonly

    JoyComponent(
        isVisible = visible,
        modifier = modifier
    ) {
        JoyFieldLabel(
            id = editor.id,
            title = editor.title,
            decorators = editor.decorators,
            readonly = disabled,
            validity = if (editor.required) state.validity else null,
            modifier = Modifier.height(IntrinsicSize.Min),
            onDecoratorClick = onDecoratorClick
        ) {
            editor.tip?.let {
                JoyTip(
                    tip = it,
                    fieldId = editor.id
                )
            }
        }
        JoyDropInput(
            editor = editor,
            selected = state.data,
            origin = origin,
            readonly = editor.disabled || mode == Mode.readonly,
            maxLines = 3,
            modifier = Modifier.testTag("comp-input-" + editor.id),
            borders = borders,
            onSignal = onSignal
        )
    }
}
