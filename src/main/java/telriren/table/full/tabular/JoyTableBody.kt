package telriren.table.full.tabular

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import telriren.ComponentEvent
import telriren.FieldPosition
import telriren.Page
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.events.Target
import telriren.table.Column
import telriren.utils.Attachment

/**
 * The grid of a table dialog: a header row (select-all checkbox, indicators, column titles from
 * ComposableSingletonsJoyTableBody), then one JoyTableBodyRowContent per row.
 */
@Composable
internal fun JoyTableBody(
    rows: List<RowManager>,
    editor: TableEditor,
    scrollState: LazyListState,
    position: FieldPosition?,
    columns: List<Column>,
    showRowNumbers: Boolean,
    maxAllowedSizeMB: Int?,
    onUpload: (suspend (ComponentEvent.CellEvent<AbstractFileEditor>) -> List<String>)?,
    onDelete: ((ComponentEvent.CellEvent<AbstractFileEditor>) -> Unit)?,
    onCapture: (suspend (ComponentEvent.CellEvent<AbstractCompStringEditor>) -> String?)?,
    onFieldChange: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    modifier: Modifier,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    readOnly: Boolean,
    singleClickRowEdit: Boolean,
): Unit = TODO()

/** The modifier of a header cell. */
internal val headerModifier: Modifier get() = TODO()

/** The modifier of a body cell. */
internal val cellModifier: Modifier get() = TODO()

/** The content type of a body cell: its editor's type. */
internal val CellContentType: (ComponentEditor) -> Any? = { it.type }

/** The event of [cell] in [row]; it names that row. */
internal fun <T : ComponentEditor> eventOf(
    row: RowManager,
    editor: TableEditor,
    position: FieldPosition?,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String?,
    selectedRowIds: State<List<String>>,
    cell: T,
    target: String = Target.FieldUpdate.value,
): ComponentEvent.CellEvent<T> = TODO()

internal fun ComponentEditor.cellUploadHandler(
    onUpload: suspend (ComponentEvent.CellEvent<AbstractFileEditor>) -> List<String>,
    row: RowManager, editor: TableEditor, position: FieldPosition?, page: Page, documentId: String,
    documentIdentifier: String, fileId: String, selectedRowIds: State<List<String>>,
): suspend () -> List<String> = TODO()

internal fun ComponentEditor.cellDeleteHandler(
    onDelete: (ComponentEvent.CellEvent<AbstractFileEditor>) -> Unit,
    row: RowManager, editor: TableEditor, position: FieldPosition?, page: Page, documentId: String,
    documentIdentifier: String, fileId: String, selectedRowIds: State<List<String>>,
): (List<Attachment>) -> Unit = TODO()

internal fun ComponentEditor.cellCaptureHandler(
    onCapture: suspend (ComponentEvent.CellEvent<AbstractCompStringEditor>) -> String,
    row: RowManager, editor: TableEditor, position: FieldPosition?, page: Page, documentId: String,
    documentIdentifier: String, fileId: String, selectedRowIds: State<List<String>>,
): suspend () -> String = TODO()

internal fun ComponentEditor.cellFieldChangeHandler(
    onFieldChange: (ComponentEvent.CellEvent<Any>) -> Unit,
    row: RowManager, editor: TableEditor, position: FieldPosition?, page: Page, documentId: String,
    documentIdentifier: String, fileId: String, selectedRowIds: State<List<String>>,
): () -> Unit = TODO()

internal fun ComponentEditor.cellBlurHandler(
    onBlur: (ComponentEvent.CellEvent<Any>) -> Unit,
    row: RowManager, editor: TableEditor, position: FieldPosition?, page: Page, documentId: String,
    documentIdentifier: String, fileId: String, selectedRowIds: State<List<String>>,
): () -> Unit = TODO()

internal fun ComponentEditor.cellFocusHandler(
    onFocus: (ComponentEvent.CellEvent<Any>) -> Unit,
    row: RowManager, editor: TableEditor, position: FieldPosition?, page: Page, documentId: String,
    documentIdentifier: String, fileId: String, selectedRowIds: State<List<String>>,
): () -> Unit = TODO()

/** Selects or unselects [row] in [editor]. */
internal class JoyTableBodyCheckboxChange(private val editor: TableEditor, private val row: RowManager) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = editor.select(row.row.id, checked)
}

/** Opens the row form on [row]. */
internal class JoyTableBodyEditAction(private val editor: TableEditor, private val row: RowManager) : () -> Unit {
    override fun invoke() = editor.edit(row)
}

/** Runs while a row is shown: keeps its invalid marker in step with its cells. */
internal suspend fun rowEffect(rowManager: RowManager) = rowManager.watchCells()

internal fun rowIsSelected(rowManager: RowManager, selectedRowIds: State<List<String>>): Boolean =
    rowManager.row.id in selectedRowIds.value
