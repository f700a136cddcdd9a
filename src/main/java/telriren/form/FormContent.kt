package telriren.form

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import telriren.ComponentEvent
import telriren.FieldPosition
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.Signal
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission

/** What a form's inline views and dialogs share: where they are and the caller's callbacks. */
class FormContext(
    val page: Page,
    val documentId: String,
    val documentIdentifier: String,
    val fileId: String,
    val fieldPositions: Map<String, FieldPosition>,
    val scope: CoroutineScope,
    val mode: Mode?,
    val maxAllowedSizeMB: Int?,
    val showUnsupportedColumns: Boolean,
    val singleClickRowEdit: Boolean,
    val showRowNumbers: Boolean,
    val license: License,
    val onUpload: (suspend (ComponentEvent<AbstractFileEditor>) -> List<String?>?)?,
    val onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String?)?,
    val onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    val onBlur: ((ComponentEvent<*>) -> Unit)?,
    val onFocus: ((ComponentEvent<*>) -> Unit)?,
)

/** The filter dialogs of an inline table and an inline collection. */
@Composable
fun FormFilterDialogs(
    formContext: FormContext,
    table: TableEditor?,
    showTableFilters: Boolean,
    onDismissTableFilters: () -> Unit,
    collection: CollectionEditor?,
    showCollectionFilters: Boolean,
    onDismissCollectionFilters: () -> Unit,
): Unit = TODO()

/**
 * A table in place of the field list: its body, or the open row form; a goto row target scrolls
 * and opens the row. Closing reports a blur through [onSignal], then calls [onClose].
 */
@Composable
fun FormInlineTableContent(
    formContext: FormContext,
    table: TableEditor,
    modifier: Modifier,
    scrollState: LazyListState,
    submission: Submission,
    onSubmission: (Submission) -> Unit,
    openedViaNavigation: Boolean,
    onOpenedViaNavigation: (Boolean) -> Unit,
    columnIdToOpen: String?,
    onColumnIdToOpen: (String?) -> Unit,
    rowFormFocus: Boolean,
    onRowFormFocus: (Boolean) -> Unit,
    onClose: () -> Unit,
    onSignal: (Signal<Any?>) -> Unit,
    onShowFilters: () -> Unit,
): Unit = TODO()

/** A collection in place of the field list, as [FormInlineTableContent] does for a table. */
@Composable
fun FormInlineCollectionContent(
    formContext: FormContext,
    collection: CollectionEditor,
    modifier: Modifier,
    scrollState: LazyListState,
    submission: Submission,
    onSubmission: (Submission) -> Unit,
    openedViaNavigation: Boolean,
    onOpenedViaNavigation: (Boolean) -> Unit,
    columnIdToOpen: String?,
    onColumnIdToOpen: (String?) -> Unit,
    rowFormFocus: Boolean,
    onRowFormFocus: (Boolean) -> Unit,
    onClose: () -> Unit,
    onShowFilters: () -> Unit,
    onSignal: (Signal<Any?>) -> Unit,
): Unit = TODO()

/** A signature pad in place of the field list; saving or cancelling reports a blur and closes. */
@Composable
fun FormInlineSignatureContent(
    editor: SignatureEditor,
    modifier: Modifier,
    maxAllowedSizeMB: Int?,
    onClose: () -> Unit,
    onSignal: (Signal<String>) -> Unit,
): Unit = TODO()

/** An image field's images in place of the field list; each change goes to [onChange]. */
@Composable
fun FormInlineImageContent(
    formContext: FormContext,
    editor: ImageEditor,
    modifier: Modifier,
    onClose: () -> Unit,
    onChange: (List<*>) -> Unit,
): Unit = TODO()

/** A chart's lines and points, drawn and (unless [readonly]) edited. */
@Composable
fun FormInlineChartContent(
    editor: ChartEditor,
    modifier: Modifier,
    readonly: Boolean,
    onClose: () -> Unit,
    onSignal: (Signal<List<ChartEditor.Line>>) -> Unit,
): Unit = TODO()
