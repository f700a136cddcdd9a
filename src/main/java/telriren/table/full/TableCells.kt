/*
 * Renders the editable cells of table and collection bodies, plus parts of the table header.
 * JoyTableCell watches a cell editor's state, attaches a focus handler, and picks a text, number,
 * dropdown, multi-select, image or signature cell by editor type. Each of these writes to the
 * editor first and then calls the shared change callback. Text and number cells keep local text
 * that is resynced when the stored value changes elsewhere. Image and signature cells edit in a
 * CellDialog, reporting focus when it opens and blur when it closes. displayText and formatNumber
 * give the plain text shown by disabled and fallback cells.
 */
package telriren.table.full

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import telriren.FieldPosition
import telriren.FocusManager
import telriren.Signal
import telriren.collection.TelrirenDialogProperty
import telriren.dropdown.RawDropField
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.components.ComponentState
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.image.ImageEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.number.NumberEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.image.JoyImageInput
import telriren.signature.Preview
import telriren.signature.SignatureCapture
import telriren.tooling.watchAsScopedState
import telriren.utils.Attachment
import telriren.utils.CAPTURE
import telriren.utils.CLOSE
import telriren.utils.IMAGE_CELL_EMPTY
import telriren.utils.IMAGE_CELL_FILLED
import telriren.utils.Option
import telriren.utils.TABLE_TITLE
import java.util.TimeZone

/**
 * One cell of a table or collection body, edited by its column type; each callback runs after the
 * matching change, focus or blur of the cell.
 */
@Composable
fun JoyTableCell(
    cell: ComponentEditor,
    cellTag: String,
    readOnly: Boolean,
    columnPosition: FieldPosition.Column?,
    modifier: Modifier = Modifier,
    timeZone: TimeZone,
    maxAllowedSizeMB: Int?,
    onCellUpload: (suspend () -> List<String>)?,
    onCellDelete: ((List<Attachment>) -> Unit)?,
    onCellCapture: (suspend () -> String)?,
    onCellFieldChange: (() -> Unit)?,
    onCellBlur: (() -> Unit)?,
    onCellFocus: (() -> Unit)?,
) {
    // A read-only cell reports no focus; a blur follows only a reported focus.
    val focus = remember(readOnly, onCellFocus, onCellBlur) {
        // Change signals are dropped here; edits reach the caller through onCellFieldChange
        // instead.
        FocusManager<Any?>({ signal ->
            when (signal) {
                is Signal.Focus -> onCellFocus?.invoke()
                is Signal.Blur -> onCellBlur?.invoke()
                is Signal.Change -> Unit
            }
        }, readOnly) {}
    }
    // Watching the state recomposes the cell when its value changes; data is null when the state
    // is not a ComponentState.
    val state by cell.state.watchAsScopedState()
    val data = (state as? ComponentState<*>)?.data
    // A missing change callback becomes a no-op, so every cell can call onChange without a null
    // check.
    val onChange = onCellFieldChange ?: {}
    Box(
        modifier = modifier.onFocusChanged(focus.handler),
        contentAlignment = Alignment.CenterStart
    ) {
        // Order matters: disabled is tested first, so a cell of an unknown column never gets an
        // editor, whatever its type. String editors get a box only for type text, and every other
        // editor falls to plain text.
        when {
            // Cells of unknown columns are disabled: their stored text is shown as is.
            cell.disabled -> CellText(cell.displayText(), cellTag)
            cell is ImageEditor -> ImageCell(
                cell,
                cellTag,
                readOnly,
                data,
                maxAllowedSizeMB,
                focus,
                onCellUpload,
                onCellDelete,
                onChange
            )
            cell is SignatureEditor -> SignatureCell(
                cell,
                cellTag,
                readOnly,
                data as? String,
                maxAllowedSizeMB,
                focus,
                onChange
            )
            // Deleted options are not offered; the selection is the Option the state holds, or
            // none if it holds anything else.
            cell is DropdownEditor -> RawDropField(
                options = cell.options.filterNot { it.deleted },
                selectedOption = data as? Option,
                readonly = readOnly,
                testId = cellTag,
                maxLines = 1,
                borderStroke = null,
                modifier = Modifier.fillMaxSize(),
                onAdd = {
                    cell.select(it)
                    onChange()
                },
                onRemove = {
                    cell.unselect(it)
                    onChange()
                },
            )
            // The casts yield null for a value of another type, so such a cell shows as empty.
            cell is MultiSelectEditor -> MultiSelectCell(cell, cellTag, readOnly, data as? List<*>, onChange)
            cell is NumberEditor -> NumberCell(cell, cellTag, readOnly, data as? Double, onChange)
            cell is AbstractCompStringEditor && cell.type == "text" ->
                TextCell(cell, cellTag, readOnly, data as? String, onCellCapture, onChange)
            else -> CellText(cell.displayText(), cellTag)
        }
    }
}

/** A cell's value as plain text: option values, an image count, "Signed" for a signature. */
internal fun ComponentEditor.displayText(): String {
    // The state is read once here; for disabled and fallback cells, JoyTableCell's watch is what
    // recomposes them on change.
    val data = (state.value as? ComponentState<*>)?.data
    // Examples: multi-select ids a and c, with options a to Red and c to Blue, give "Red, Blue",
    // and ids with no option are skipped. File lists of size 0, 1 and 3 give "", "1 image" and "3
    // images". Any null ends as empty text.
    return when (this) {
        is DropdownEditor -> (data as? Option)?.value
        is MultiSelectEditor -> (data as? List<*>)?.mapNotNull { id -> options.firstOrNull { it.id == id }?.value }
            ?.joinToString(", ")
        is AbstractFileEditor -> (data as? List<*>)?.size?.takeIf { it > 0 }
            ?.let { if (it == 1) "1 image" else "$it images" }
        is SignatureEditor -> if (data != null) "Signed" else null
        is NumberEditor -> formatNumber(data as? Double)
        else -> data?.toString()
    }.orEmpty()
}

/** A number without a needless ".0"; null gives empty text. */
private fun formatNumber(value: Double?): String = when {
    value == null -> ""
    // Whole values within ±1e15, bounds included, print as integers, so 4.0 gives "4" while -0.5
    // stays "-0.5". NaN and infinities fail the remainder test and print through toString.
    value % 1.0 == 0.0 && value in -1e15..1e15 -> value.toLong().toString()
    else -> value.toString()
}

/** What a number box accepts while typing: digits with one optional sign and point. */
private val numberText = Regex("-?\\d*\\.?\\d*")

/**
 * Plain one-line text for disabled and fallback cells, cut with an ellipsis.
 */
@Composable
private fun CellText(text: String, cellTag: String) {
    Text(
        text = text,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = 8.dp).testTag(cellTag)
    )
}

/** A compact one-line box; [onValueChange] gets every edit. */
@Composable
private fun CellTextField(
    value: String,
    cellTag: String,
    readOnly: Boolean,
    modifier: Modifier,
    onValueChange: (String) -> Unit,
) {
    // Every edit goes to the caller, which decides whether to take it; the field shows whatever
    // value it is given back.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        readOnly = readOnly,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        modifier = modifier.testTag(cellTag)
    )
}

/**
 * A string cell's text box, with an optional capture button whose returned text is applied through
 * the same path as typing.
 */
@Composable
private fun TextCell(
    cell: AbstractCompStringEditor,
    cellTag: String,
    readOnly: Boolean,
    data: String?,
    onCellCapture: (suspend () -> String)?,
    onChange: () -> Unit,
) {
    // The scope ends with the cell, so a capture still running when the cell leaves composition is
    // cancelled.
    val scope = rememberCoroutineScope()
    // Keyed on the editor, so a different cell starts from its own value.
    var text by remember(cell) { mutableStateOf(data.orEmpty()) }
    // Follows a value set elsewhere, such as the row form.
    LaunchedEffect(data) {
        if (data.orEmpty() != text) text = data.orEmpty()
    }
    // Compares with the editor's stored value rather than data, so a capture returning the current
    // text only refreshes the box and sends no change.
    val update = { value: String ->
        text = value
        if (value != cell.state.value.data.orEmpty()) {
            cell.set(value)
            onChange()
        }
    }
    Row(
        modifier = Modifier.fillMaxSize().padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CellTextField(text, cellTag, readOnly, Modifier.weight(1f), update)
        // The capture button appears only when a capture callback exists and the cell is editable.
        if (onCellCapture != null && !readOnly) {
            IconButton(
                onClick = { scope.launch { update(onCellCapture()) } },
                modifier = Modifier.size(32.dp).testTag("$CAPTURE-$cellTag")
            ) {
                Icon(Icons.Outlined.CameraAlt, contentDescription = "Capture", modifier = Modifier.size(18.dp))
            }
        }
    }
}

/**
 * A number cell that filters typing through numberText and writes the parsed number to the editor.
 */
@Composable
private fun NumberCell(
    cell: NumberEditor,
    cellTag: String,
    readOnly: Boolean,
    data: Double?,
    onChange: () -> Unit,
) {
    var text by remember(cell) { mutableStateOf(formatNumber(data)) }
    LaunchedEffect(data) {
        // Comparing parsed text keeps partial input: "1.50" stays when the value is 1.5, and "-"
        // stays while the value is null.
        if (text.toDoubleOrNull() != data) text = formatNumber(data)
    }
    CellTextField(text, cellTag, readOnly, Modifier.fillMaxWidth().padding(horizontal = 8.dp)) { value ->
        // Text that cannot become a number is not taken; a blank box clears the value.
        if (!numberText.matches(value)) return@CellTextField
        // Partial input such as "-" or "." is shown, though it parses to null and leaves the value
        // alone.
        text = value
        val number = value.toDoubleOrNull()
        // Traces: "" clears the value to null unless it is already null, "-" sets nothing, and
        // "3.5" sets 3.5 unless the editor already holds 3.5.
        if ((number != null || value.isEmpty()) && number != cell.state.value.data) {
            cell.set(number)
            onChange()
        }
    }
}

/** The chosen values, and a menu that toggles each offered option. */
@Composable
private fun MultiSelectCell(
    cell: MultiSelectEditor,
    cellTag: String,
    readOnly: Boolean,
    chosen: List<*>?,
    onChange: () -> Unit,
) {
    // Open state of the option menu: a tap on the row opens it, and dismissal or a single-choice
    // pick closes it.
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = !readOnly) { expanded = true }
                .padding(horizontal = 8.dp)
                .testTag(cellTag),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = cell.displayText(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            // The arrow is shown only when the cell can be edited, matching the disabled click.
            if (!readOnly) Icon(Icons.Default.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Deleted options are not offered; a tick marks each option whose id is among the
            // chosen values.
            cell.options.filterNot { it.deleted }.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.value) },
                    leadingIcon = {
                        if (chosen.orEmpty().contains(option.id)) {
                            Icon(Icons.Default.Check, contentDescription = "Selected")
                        }
                    },
                    onClick = {
                        cell.toggle(option)
                        onChange()
                        // A single choice closes the menu; several can be ticked in one go.
                        if (!cell.canSelectMultiple()) expanded = false
                    },
                    modifier = Modifier.testTag("$cellTag-${option.id}")
                )
            }
        }
    }
}

/** The image count; a tap opens the images in a dialog. */
@Composable
private fun ImageCell(
    cell: ImageEditor,
    cellTag: String,
    readOnly: Boolean,
    data: Any?,
    maxAllowedSizeMB: Int?,
    focus: FocusManager<Any?>,
    onCellUpload: (suspend () -> List<String>)?,
    onCellDelete: ((List<Attachment>) -> Unit)?,
    onChange: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // Anything other than a list counts as no images.
    val count = (data as? List<*>)?.size ?: 0
    // Unlike the signature cell, a read-only image cell still opens its dialog; the image input
    // then gets readOnly.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .clickable {
                // Focus is reported before the dialog opens and blur when it closes, so the two
                // callbacks bracket the dialog.
                focus.focus()
                open = true
            }
            .padding(horizontal = 8.dp)
            .testTag(cellTag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Outlined.Image,
            contentDescription = if (count > 0) IMAGE_CELL_FILLED else IMAGE_CELL_EMPTY,
            modifier = Modifier.size(20.dp)
        )
        if (count > 0) Text(" $count", style = MaterialTheme.typography.bodyMedium)
    }
    if (open) {
        val close = {
            open = false
            focus.blur()
        }
        CellDialog(cellTag, close) {
            // Only Change signals from the image input are passed on, as onChange.
            JoyImageInput(
                cell,
                readOnly,
                Origin.User,
                cell.canSelectMultiple(),
                onCellUpload,
                onCellDelete,
                true,
                maxAllowedSizeMB,
                onSignal = { if (it is Signal.Change) onChange() },
                null
            )
        }
    }
}

/** "Sign", or the signature; a tap opens the signature pad in a dialog unless [readOnly]. */
@Composable
private fun SignatureCell(
    cell: SignatureEditor,
    cellTag: String,
    readOnly: Boolean,
    url: String?,
    maxAllowedSizeMB: Int?,
    focus: FocusManager<Any?>,
    onChange: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // Both the empty box and the preview open the pad through this guard, so nothing opens when
    // the cell is read-only.
    val openPad = {
        if (!readOnly) {
            focus.focus()
            open = true
        }
    }
    Box(
        modifier = Modifier.fillMaxSize().clickable(enabled = !readOnly, onClick = openPad).testTag(cellTag),
        contentAlignment = Alignment.Center
    ) {
        // A read-only cell with no signature stays blank.
        if (url != null) {
            Preview(url, maxAllowedSizeMB, onClick = openPad, modifier = Modifier.fillMaxSize())
        } else if (!readOnly) {
            Text("Sign", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        }
    }
    if (open) {
        val close = {
            open = false
            focus.blur()
        }
        CellDialog(cellTag, close) {
            // Saving closes the dialog through onDataChange after the pad has set the editor and
            // sent Change; Cancel closes without writing.
            SignatureCapture(
                editor = cell,
                hideLegalVerbiage = true,
                maxAllowedSizeMB = maxAllowedSizeMB,
                url = url,
                origin = Origin.User,
                onSignal = { if (it is Signal.Change) onChange() },
                onDataChange = { close() },
                onCancel = close
            )
        }
    }
}

/** The dialog an image or signature cell is edited in, with a close button. */
@Composable
private fun CellDialog(cellTag: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Dismissing the dialog and pressing the close button both call onClose, so the cell's blur
    // runs either way.
    Dialog(onDismissRequest = onClose, properties = TelrirenDialogProperty) {
        Surface(
            shape = MaterialTheme.shapes.large,
            modifier = Modifier.fillMaxWidth(0.9f)
        ) {
            Column(Modifier.padding(16.dp)) {
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.align(Alignment.End).testTag("$CLOSE-$cellTag")
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Close")
                }
                content()
            }
        }
    }
}

/** The title row of a table or collection dialog: title, required marker, [actions], close. */
@Composable
fun JoyTableHeader(
    title: String,
    fieldID: String,
    modifier: Modifier = Modifier,
    required: Boolean,
    isValid: Boolean,
    closeDialog: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The title shrinks only when space runs out; the spacer takes the rest, pushing the
        // actions and the close button to the end.
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false).testTag("$TABLE_TITLE-$fieldID")
        )
        // The required star turns to the error colour while the table is invalid.
        if (required) {
            Text(" *", color = if (isValid) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.weight(1f))
        actions()
        IconButton(onClick = closeDialog, modifier = Modifier.testTag(CLOSE)) {
            Icon(Icons.Default.Close, contentDescription = "Close")
        }
    }
}

/** A column title cell of a table header. */
@Composable
fun TableColumnCell(title: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.CenterStart) {
        Text(
            text = title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall
        )
    }
}
