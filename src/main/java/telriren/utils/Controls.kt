package telriren.utils

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import telriren.Signal
import telriren.editors.components.ComponentEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.table.Origin
import telriren.editors.table.RowManager

/** One row of an option menu or list: [name], a check when [selected], then [innerContent]. */
@Composable
fun OptionList(
    name: String,
    selected: Boolean,
    innerContent: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
): Unit = TODO()

/**
 * The options of a multi-select as checkboxes ([multiSelect]) or radio buttons; a tap toggles the
 * option in [editor] and sends the new list as [Signal.Change]; focus sends Focus and Blur.
 */
@Composable
fun SelectableOptions(
    options: List<Option>,
    multiSelect: Boolean,
    fieldId: String,
    origin: Origin,
    data: List<String>?,
    readonly: Boolean,
    editor: MultiSelectEditor,
    onSignal: (Signal<List<String>>) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester,
): Unit = TODO()

/** The library's button. */
@Composable
fun JoyButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(8.dp),
    content: @Composable RowScope.() -> Unit,
) = Button(onClick = onClick, modifier = modifier, enabled = enabled, shape = shape, content = content)

/** The button under a table that adds a row. */
@Composable
fun AddRowButton(modifier: Modifier = Modifier, onAddRow: () -> Unit): Unit = TODO()

/** A dialog shown while [formManager] is set, drawing [content] for it. */
@Composable
fun FormDialog(formManager: RowManager?, onDismiss: () -> Unit, content: @Composable (RowManager) -> Unit): Unit = TODO()

/**
 * The frame of a field preview (table, signature): a click calls [onClick], the border shows
 * [hasFocus], and [onFocusLost] runs when [hasFocus] turns false.
 */
fun Modifier.previewFocusBorderModifier(
    editor: ComponentEditor,
    onClick: () -> Unit,
    hasFocus: Boolean,
    disabled: Boolean,
    shape: Shape = RoundedCornerShape(4.dp),
    onFocusLost: () -> Unit,
): Modifier = TODO()

/** The image at [url] (data:, file: or http), or null while loading, unreadable or over [maxAllowedSizeMB]. */
@Composable
fun rememberImageBitmap(url: String, maxAllowedSizeMB: Int? = null): ImageBitmap? = TODO()
