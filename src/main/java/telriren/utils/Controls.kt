/*
 * Groups reusable controls for forms and tables: option rows, checkbox or radio lists for
 * multi-select fields, buttons, a row form dialog, a focus-aware preview border and an image
 * loader. The option list routes each tap through the editor's toggle and emits the returned list,
 * handling focus once for the whole list. The image loader decodes data URLs or reads streams off
 * the main thread. It caps the download size and yields null on any failure.
 */
package telriren.utils

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image
import telriren.FocusManager
import telriren.Signal
import telriren.collection.TelrirenDialogProperty
import telriren.editors.components.ComponentEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.table.Origin
import telriren.editors.table.RowManager
import java.net.URL
import java.util.Base64

/** One row of an option menu or list: [name], a check when [selected], then [innerContent]. */
@Composable
fun OptionList(
    name: String,
    selected: Boolean,
    innerContent: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The check mark is the only sign of selection, and innerContent sits right after the name.
    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A weight with fill set to false lets a long name shrink without pushing
                // innerContent off the row, while a short name keeps its own width.
                Text(name, modifier = Modifier.weight(1f, fill = false))
                innerContent?.invoke()
            }
        },
        onClick = onClick,
        modifier = modifier,
        trailingIcon = if (selected) {
            { Icon(Icons.Filled.Check, contentDescription = "Selected") }
        } else null,
    )
}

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
) {
    // Read when the blur goes out, so it carries the list as it stands then.
    val current by rememberUpdatedState(data)
    // This uses the same focus wrapping as the text input: Blur is rebuilt with the current list,
    // and a new manager is made when onSignal or readonly changes.
    val focus = remember(onSignal, readonly) {
        FocusManager<List<String>>(
            { if (it is Signal.Blur) onSignal(Signal.Blur(current)) else onSignal(it) },
            readonly,
        ) {}
    }
    // The whole column holds the focus, so a readonly list can't be focused at all.
    Column(modifier = modifier.focusRequester(focusRequester).onFocusChanged(focus.handler).focusable(!readonly)) {
        options.forEach { option ->
            val checked = option.id in data.orEmpty()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("$fieldId-${option.id}")
                    // Only the list takes the focus, so moving between options sends no blur.
                    .focusProperties { canFocus = false }
                    .toggleable(
                        value = checked,
                        enabled = !readonly,
                        role = if (multiSelect) Role.Checkbox else Role.RadioButton,
                    ) {
                        // Focus first, so Focus goes out before the change.
                        focusRequester.requestFocus()
                        // editor.toggle returns the list as it stands after the tap, and that list
                        // goes out as the Change value.
                        onSignal(Signal.Change(editor.toggle(option, origin)))
                    }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (multiSelect) {
                    // Null handlers leave the box and the dot display-only, so the row's
                    // toggleable takes the click.
                    Checkbox(checked = checked, onCheckedChange = null, enabled = !readonly)
                } else {
                    RadioButton(selected = checked, onClick = null, enabled = !readonly)
                }
                Spacer(Modifier.width(8.dp))
                Text(option.value)
            }
        }
    }
}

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
fun AddRowButton(modifier: Modifier = Modifier, onAddRow: () -> Unit) {
    JoyButton(onClick = onAddRow, modifier = modifier) {
        Icon(Icons.Filled.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Add Row")
    }
}

/** A dialog shown while [formManager] is set, drawing [content] for it. */
@Composable
fun FormDialog(formManager: RowManager?, onDismiss: () -> Unit, content: @Composable (RowManager) -> Unit) {
    // With no row manager nothing is shown, so setting one opens the dialog and clearing it closes
    // it.
    if (formManager == null) return
    Dialog(onDismissRequest = onDismiss, properties = TelrirenDialogProperty) {
        Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
            content(formManager)
        }
    }
}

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
): Modifier = composed {
    // This keeps the effect calling the latest callback without restarting it when only the
    // callback changes.
    val focusLost by rememberUpdatedState(onFocusLost)
    // The value seen on the last run, so only a change from true to false counts as a loss.
    var previous by remember(editor) { mutableStateOf(hasFocus) }
    // The effect also runs on first composition, when previous equals hasFocus and nothing fires.
    // For example, true then false calls focusLost once, while false then false calls nothing.
    LaunchedEffect(hasFocus) {
        if (previous && !hasFocus) focusLost()
        previous = hasFocus
    }
    // A focused preview gets a 2 dp primary border. Otherwise the border is a 1 dp outline, at
    // half opacity when disabled.
    val border = if (hasFocus) {
        BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
    } else {
        BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = if (disabled) 0.5f else 1f))
    }
    // Clipping comes before the border and the click, so the ripple stays inside the shape.
    Modifier
        .clip(shape)
        .border(border, shape)
        .clickable(onClick = onClick)
}

/** The image at [url] (data:, file: or http), or null while loading, unreadable or over [maxAllowedSizeMB]. */
@Composable
fun rememberImageBitmap(url: String, maxAllowedSizeMB: Int? = null): ImageBitmap? =
    produceState<ImageBitmap?>(null, url, maxAllowedSizeMB) {
        // Loading runs on the IO dispatcher, and any thrown error becomes null. The state stays
        // null while loading and reloads when the url or the size limit changes.
        value = withContext(Dispatchers.IO) { runCatching { loadImage(url, maxAllowedSizeMB) }.getOrNull() }
    }.value

/** Reads and decodes the image at [url]; null when it is larger than [maxAllowedSizeMB] megabytes. */
private fun loadImage(url: String, maxAllowedSizeMB: Int?): ImageBitmap? {
    // This converts megabytes to bytes, so 2 gives 2 * 1024 * 1024 = 2,097,152.
    val limit = maxAllowedSizeMB?.let { it.toLong() * 1024 * 1024 }
    val bytes = if (url.startsWith("data:")) {
        // Everything after the first comma is the payload, and the MIME decoder skips line breaks
        // inside it.
        Base64.getMimeDecoder().decode(url.substringAfter(','))
    } else {
        // One byte past the limit is enough to know the image is too large.
        URL(url).openStream().use { input ->
            if (limit == null) {
                input.readBytes()
            } else {
                // At most limit + 1 bytes are read, capped to stay inside the Int range the call
                // takes. With 2 MB, at most 2,097,153 bytes are read. From 2048 MB up, the cap of
                // Int.MAX_VALUE - 8 applies instead.
                input.readNBytes((limit + 1).coerceAtMost(Int.MAX_VALUE - 8L).toInt())
            }
        }
    }
    // This check applies to decoded data URLs as well as streamed ones. Exactly limit bytes still
    // passes, for example 2,097,152 bytes for 2 MB.
    if (limit != null && bytes.size > limit) return null
    // Any failure while decoding here is caught by runCatching in rememberImageBitmap and becomes
    // null.
    return Image.makeFromEncoded(bytes).toComposeImageBitmap()
}
