package telriren.table.rowForm

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.ComponentEvent
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.Origin
import telriren.editors.table.RowManager
import telriren.editors.utils.Submission

/**
 * The form of one row (or of a bulk edit): RowFormHeader, the row's cells as fields through
 * Components, and a submit button.
 */
@Composable
fun RowForm(
    title: String,
    manager: RowManager,
    mode: Mode?,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldId: String,
    page: Page,
    submission: Submission,
    origin: Origin,
    maxAllowedSizeMB: Int?,
    totalRows: Int,
    license: License,
    disabledTable: Boolean,
    formCellFocus: Boolean,
    columnIdToOpen: String?,
    onUpload: (suspend (ComponentEvent<AbstractFileEditor>) -> List<String>)?,
    onDelete: ((ComponentEvent<AbstractFileEditor>) -> Unit)?,
    onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String)?,
    onFieldChange: ((ComponentEvent<ComponentEditor>) -> Unit)?,
    onBlur: (ComponentEvent<ComponentEditor>) -> Unit,
    onFocus: (ComponentEvent<ComponentEditor>) -> Unit,
    rowPosition: Int,
    preview: Int,
    showUnsupportedColumns: Boolean,
    modifier: Modifier = Modifier,
    onClosed: () -> Unit,
    onSubmit: () -> Unit,
    onClickPrevious: () -> Unit,
    onClickNext: () -> Unit,
    onClickAdd: () -> Unit,
): Unit = TODO()
