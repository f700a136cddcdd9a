/*
 * Shows a multi-select editor as a labelled field with a list of options, and hides it when the
 * editor's visibility is Hidden. It watches the editor state, treats the field as read-only when
 * the editor is disabled or the mode is read-only, and passes the data, options and signals to
 * SelectableOptions. Focus requests from the editor are sent to one FocusRequester, which the
 * options list uses.
 */
package telriren.multi_select

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color

import cinematic.watchAsState

import telriren.Decorator
import telriren.Mode
import telriren.Signal
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tooling.rememberScopedLive
import telriren.tools.visibility.Visibility
import telriren.utils.Option
import telriren.utils.SelectableOptions
import telriren.utils.focusRequestModifier

import kotlin.coroutines.EmptyCoroutineContext

/**
 * Option changes reach onSignal as a list of strings, and decorator clicks are passed to the label
 * only when a handler is given.
 */
@Composable
fun JoyMultiSelectComponent(
    editor: MultiSelectEditor,
    mode: Mode,
    origin: Origin,
    modifier: Modifier = Modifier,
    onSignal: (Signal<List<String>>) -> Unit,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
) {
    val state = editor.state.watchAsState()
    // Keyed on visibility, so it is recomputed only when visibility changes. Any value other than
    // Hidden counts as visible.
    val isVisible = remember(state.visibility) {
        state.visibility != Visibility.Hidden
    }
    // Either condition is enough: an enabled editor in readonly mode is still read-only.
    val readonly = editor.disabled || mode == Mode.readonly
    JoyComponent(isVisible = isVisible, modifier = modifier.background(Color.Unspecified)) {
        // Validity is only shown for required fields
        JoyFieldLabel(
            editor.id,
            editor.title,
            if (editor.required) state.validity else null,
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            readonly,
            editor.decorators,
            onDecoratorClick,
        ) {
            if (editor.tip != null) {
                JoyTip(editor.tip!!, editor.id)
            }
        }
        // Deleted options are dropped. The list is recomputed only when a different editor
        // instance is passed in.
        val options = remember(editor) { editor.options.filterNot(Option::deleted) }
        // The effect below and SelectableOptions share this requester, so focus can be moved from
        // code.
        val focusRequester = remember { FocusRequester() }
        val scopeFocusRequest by
            rememberScopedLive(editor.focusRequest, editor.focusRequest.value, EmptyCoroutineContext)
        // Moves focus to the options when the editor asks for it, then clears the request
        LaunchedEffect(scopeFocusRequest) {
            if (scopeFocusRequest != null) {
                focusRequester.requestFocus()
                editor.clearFocusRequest()
            }
        }
        SelectableOptions(
            options = options,
            multiSelect = editor.canSelectMultiple(),
            fieldId = editor.id,
            origin = origin,
            data = state.data,
            readonly = readonly,
            editor = editor,
            onSignal = onSignal,
            modifier = Modifier.focusRequestModifier(editor, focusRequester),
            focusRequester = focusRequester
        )
    }
}
