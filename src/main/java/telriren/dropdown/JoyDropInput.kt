/*
 * Shows a dropdown field for a DropdownEditor and signals selection changes. Focus changes set a
 * local hasFocus flag, which animates the border width and color, and are also passed to a
 * FocusManager built from onSignal and readonly. Adding or removing an option first updates the
 * editor with the given origin, then sends a Change signal.
 */
package telriren.dropdown

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import telriren.FocusManager
import telriren.Signal
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.table.Origin
import telriren.utils.Option
import telriren.utils.focusRequestModifier

@Composable
fun JoyDropInput(
    editor: DropdownEditor,
    selected: Option?,
    origin: Origin,
    readonly: Boolean,
    maxLines: Int,
    modifier: Modifier = Modifier,
    borders: Boolean,
    onSignal: (Signal<Option>) -> Unit,
) {
    // Remembered so the requester wired in by focusRequestModifier stays the same across
    // recompositions.
    val focusRequester = remember {
        FocusRequester()
    }

    // Keyed on onSignal and readonly, so the manager always has the current readonly value.
    val focus = remember(onSignal, readonly) {
        FocusManager(onSignal, readonly) {}
    }

    var hasFocus by remember {
        mutableStateOf(false)
    }

    // Flipping hasFocus animates both values from where they are, e.g. width from 1.dp toward 2.dp
    // on focus.
    val transition = updateTransition(hasFocus, label = "focus-transition")

    val borderWidth by transition.animateDp(label = "border-width") {
        if (it) 2.dp else 1.dp
    }

    val borderColor by transition.animateColor(label = "border-color") {
        if (it) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    }

    // onFocusChanged sits before focusable so it sees that node's focus; with readonly set,
    // focusable is disabled.
    RawDropField(
        options = editor.options,
        selectedOption = selected,
        readonly = readonly,
        testId = editor.id,
        maxLines = maxLines,
        borderStroke = if (borders) BorderStroke(borderWidth, borderColor) else null,
        modifier = modifier.focusRequestModifier(editor, focusRequester)
            .onFocusChanged {
                // hasFocus here is also true when a child node holds focus.
                hasFocus = it.hasFocus
                // Removal always signals Change(null), even if other options stay selected.
                focus.handler(it)
            }
            .focusable(!readonly),
        onAdd = {
            editor.select(it, origin)
            onSignal(Signal.Change(it))
        },
        onRemove = {
            editor.unselect(it, origin)
            onSignal(Signal.Change(null))
        },
    )


}
