package telriren.table.full

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.FieldPosition
import telriren.editors.components.ComponentEditor
import telriren.utils.Attachment
import java.util.TimeZone

/**
 * One cell of a table or collection body, edited by its column type; each callback runs after the
 * matching change, focus or blur of the cell.
 */
@Composable
fun JoyTableCell(
    cell: ComponentEditor,
    columnId: String,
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
): Unit = TODO()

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
): Unit = TODO()

/** A column title cell of a table header. */
@Composable
fun TableColumnCell(title: String, modifier: Modifier = Modifier): Unit = TODO()
