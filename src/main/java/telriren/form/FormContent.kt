/*
 * Draws full-screen field editors in place of the field list: an inline table or collection with
 * its row form and filter dialogs, and signature, image and chart editors. FormContext carries the
 * page, document and file ids, the mode and the caller's callbacks, and sent, cellUpload and
 * cellCapture derive from it what each view gets, withholding them in readonly mode. A goto row
 * target flows from an editor into a LaunchedEffect that scrolls, opens the row form and clears
 * the target. The caller owns the submission and the navigation, focus and column flags, and
 * receives every change to them through the paired callbacks.
 */
package telriren.form

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cinematic.watchAsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import telriren.ComponentEvent
import telriren.FieldPosition
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.Signal
import telriren.collection.TelrirenDialogProperty
import telriren.collection.buildParentPath
import telriren.collection.full.JoyCollectionDialogContent
import telriren.components.filter.TableFilterView
import telriren.disableCollectionFilter
import telriren.disableTableFilters
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.TableFilter
import telriren.editors.collection.entries.RowEntry
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.GotoRowTarget
import telriren.editors.table.Origin
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.events.Target
import telriren.image.JoyImageInput
import telriren.signature.SignatureCapture
import telriren.table.full.tabular.JoyTableDialogContent
import telriren.table.rowForm.RowForm
import telriren.tooling.JoyFieldLabel
import telriren.tooling.watchAsScopedState
import telriren.utils.ADD
import telriren.utils.CLOSE
import telriren.utils.DELETE_LINE
import telriren.utils.DELETE_POINT
import telriren.utils.INPUT
import telriren.utils.JoyButton
import telriren.utils.SELECT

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
) {
    /**
     * The dialog is composed only while asked for and when a table is given; watching the filter
     * state makes the view redraw as filters change.
     */
    if (showTableFilters && table != null) {
        val tableFilterState = table.filters.state.watchAsState()
        Dialog(onDismissRequest = onDismissTableFilters, properties = TelrirenDialogProperty) {
            TableFilterView(
                id = table.id,
                filter = table.filters,
                tableFilterState = tableFilterState,
                modifier = Modifier.fillMaxWidth(),
                onCapture = formContext.filterCapture(),
                onClear = { disableTableFilters(table) },
                onClosed = onDismissTableFilters
            )
        }
    }
    if (showCollectionFilters && collection != null) {
        // The view follows the table chosen in the selector.
        val filter = collection.filters.current.watchAsState()
        // Watches the state of whichever filter is current, so choosing another table in the
        // selector switches both the filter and the state shown.
        val tableFilterState = filter.state.watchAsState()
        Dialog(onDismissRequest = onDismissCollectionFilters, properties = TelrirenDialogProperty) {
            // Unlike the table dialog, this one gets a selector of the collection's tables.
            TableFilterView(
                id = collection.id,
                filter = filter,
                tableFilterState = tableFilterState,
                modifier = Modifier.fillMaxWidth(),
                onCapture = formContext.filterCapture(),
                tableSelector = { FilterTableSelector(collection, filter) },
                onClear = { disableCollectionFilter(collection) },
                onClosed = onDismissCollectionFilters
            )
        }
    }
}

/** The form's capture for a filter value: the event names only the document. */
private fun FormContext.filterCapture(): (suspend (AbstractCompStringEditor) -> String)? {
    // Without a capture callback, the filter view gets none.
    val capture = onCapture ?: return null
    // The event names only the page, document and file, not a field or row, and a null capture
    // becomes empty text.
    return { source -> capture(ComponentEvent(source, page, documentId, documentIdentifier, fileId)).orEmpty() }
}

/** A dropdown of the collection's tables by title; choosing one shows its filters. */
@Composable
private fun FilterTableSelector(collection: CollectionEditor, current: TableFilter) {
    // Whether the menu is open; it is remembered across recompositions and belongs to this
    // selector alone.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // Shows the current table's title and opens the menu.
        TextButton(onClick = { expanded = true }, modifier = Modifier.testTag("$SELECT-table-${collection.id}")) {
            Text(current.title)
            Icon(Icons.Rounded.ArrowDropDown, contentDescription = "Choose table")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Choosing an entry makes it the collection's current filter, which recomposes the
            // dialog with that table's filters, then closes the menu.
            collection.filters.all.forEach { filter ->
                DropdownMenuItem(
                    text = { Text(filter.title) },
                    onClick = {
                        collection.filters.select(filter)
                        expanded = false
                    }
                )
            }
        }
    }
}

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
) {
    // Recomposes on every change to the table's state, including the row form opening and closing.
    val state by table.state.watchAsScopedState()
    // Readonly when the field is disabled or the whole form is readonly.
    val readonly = table.disabled || formContext.mode == Mode.readonly
    // Null when the table has no position on this page.
    val position = formContext.fieldPositions[table.id]

    val gotoRowTarget = table.gotoRowTarget.watchAsState()
    // Keyed on the target, so each new goto runs once; clearing the target at the end changes the
    // key, so an equal goto later runs again.
    LaunchedEffect(gotoRowTarget) {
        val target = gotoRowTarget ?: return@LaunchedEffect
        // The list is drawn only while no row form is open; an open form stays as it is.
        if (table.state.value.form == null) scrollState.scrollTo(target)
        val manager = target.rowManager
        // A form opens only when the goto asks for one and the row was displayed, since goto gives
        // no RowManager for a hidden row.
        if (target.openRowForm && manager != null) {
            // The flags are set before edit, so the row form sees the navigation origin, the focus
            // and the column to open when it first appears.
            onOpenedViaNavigation(true)
            onRowFormFocus(target.focus)
            onColumnIdToOpen(target.columnId)
            table.edit(manager)
        }
        table.clearGotoRowTarget()
    }

    // An open row form replaces the table body entirely.
    val manager = state.form
    if (manager == null) {
        // Upload and the field callbacks are withheld in readonly mode. onClose closes any row
        // form, reports a blur with no value, then lets the caller close the view, in that order.
        JoyTableDialogContent(
            editor = table,
            modifier = modifier,
            position = position,
            scrollState = scrollState,
            showUnsupportedColumns = formContext.showUnsupportedColumns,
            showRowNumbers = formContext.showRowNumbers,
            readonly = readonly,
            maxAllowedSizeMB = formContext.maxAllowedSizeMB,
            page = formContext.page,
            documentId = formContext.documentId,
            documentIdentifier = formContext.documentIdentifier,
            fileId = formContext.fileId,
            singleClickRowEdit = formContext.singleClickRowEdit,
            onFilter = onShowFilters,
            onUpload = formContext.cellUpload(),
            onCapture = formContext.sent(formContext.onCapture),
            onFieldChange = formContext.sent(formContext.onFieldChange),
            onBlur = formContext.sent(formContext.onBlur),
            onFocus = formContext.sent(formContext.onFocus),
            onClose = {
                table.close()
                onSignal(Signal.Blur(null))
                onClose()
            },
            onSignal = onSignal
        )
    } else {
        val selectedRowIds by table.selectedRowIds.watchAsScopedState()
        // A top-level table's row has no parent row, so parentRowId is null.
        InlineRowForm(
            formContext, manager, table,
            // More than one selected row means a bulk edit of every selected row.
            isMultiSelected = selectedRowIds.size > 1,
            parentRowId = null,
            submission, onSubmission, openedViaNavigation, onOpenedViaNavigation, onColumnIdToOpen,
            readonly, rowFormFocus, onRowFormFocus, columnIdToOpen, modifier, onSignal,
            submit = table::submit,
            close = table::close,
        )
    }
}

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
) {
    // Mirrors the table version; the collection's state also lists the row entries used below to
    // open a goto's form.
    val state by collection.state.watchAsScopedState()
    val readonly = collection.disabled || formContext.mode == Mode.readonly
    val position = formContext.fieldPositions[collection.id]

    val gotoRowTarget = collection.gotoRowTarget.watchAsState()
    LaunchedEffect(gotoRowTarget) {
        val target = gotoRowTarget ?: return@LaunchedEffect
        // The list is drawn only while no row form is open; an open form stays as it is.
        if (collection.state.value.form == null) scrollState.scrollTo(target)
        // Matched by identity, so only the exact RowManager the goto named can open.
        val manager = target.rowManager
        // The goto expanded the rows above the target, so its entry is in the list.
        val entry = collection.state.value.entries.firstOrNull { it is RowEntry && it.manager === manager } as RowEntry?
        if (target.openRowForm && entry != null) {
            onOpenedViaNavigation(true)
            onRowFormFocus(target.focus)
            onColumnIdToOpen(target.columnId)
            collection.edit(entry)
        }
        // Cleared in every case, as for a table.
        collection.clearGotoRowTarget()
    }

    // The rows below are read from the form row's own table, manager.table.
    val manager = state.form
    if (manager == null) {
        // Capture here goes through cellCapture, so a null capture reaches the view as empty text.
        JoyCollectionDialogContent(
            editor = collection,
            state = state,
            scrollState = scrollState,
            showUnsupportedColumns = formContext.showUnsupportedColumns,
            modifier = modifier,
            readonly = readonly,
            page = formContext.page,
            documentId = formContext.documentId,
            documentIdentifier = formContext.documentIdentifier,
            fileId = formContext.fileId,
            fieldPositionId = position?.id ?: "",
            maxAllowedSizeMB = formContext.maxAllowedSizeMB,
            showRowNumbers = formContext.showRowNumbers,
            singleClickRowEdit = formContext.singleClickRowEdit,
            onFilter = onShowFilters,
            onUpload = formContext.cellUpload(),
            onCapture = formContext.cellCapture(),
            onFieldChange = formContext.sent(formContext.onFieldChange),
            onBlur = formContext.sent(formContext.onBlur),
            onFocus = formContext.sent(formContext.onFocus),
            onClose = {
                collection.close()
                onSignal(Signal.Blur(null))
                onClose()
            },
            onSignal = { onSignal(it) }
        )
    } else {
        // Watched so the bulk check re-runs when that table's rows change.
        val rows by manager.table.rows.state.watchAsScopedState()
        InlineRowForm(
            formContext, manager, collection,
            // A bulk edit's form is a blank row of its own, outside the table's rows.
            isMultiSelected = rows.all.none { it === manager },
            parentRowId = manager.buildParentPath(collection),
            submission, onSubmission, openedViaNavigation, onOpenedViaNavigation, onColumnIdToOpen,
            readonly, rowFormFocus, onRowFormFocus, columnIdToOpen, modifier, onSignal,
            submit = collection::submit,
            close = collection::close,
        )
    }
}

/** Scrolls to a goto's row; a negative row index means there is no row to reach, so the list goes to the top. */
private suspend fun LazyListState.scrollTo(target: GotoRowTarget) = when {
    target.rowIndex < 0 -> scrollToItem(0)
    // rowIndex 7 with animate scrolls smoothly to item 7; without animate, the branch below jumps
    // there.
    target.animate -> animateScrollToItem(target.rowIndex)
    else -> scrollToItem(target.rowIndex)
}

/** Bulk wins over navigation, and navigation wins over a plain user open. */
private fun originOf(isMultiSelected: Boolean, openedViaNavigation: Boolean) = when {
    // With both a bulk edit and a goto, the origin is Bulk.
    isMultiSelected -> Origin.Bulk
    openedViaNavigation -> Origin.Navigation
    else -> Origin.User
}

/**
 * The row form of an inline table or collection ([field]) on [manager]; its events go out as cell
 * events of the open row (every selected row in a bulk edit). Previous and next move the form on
 * [manager]; [submit] and [close] end it.
 */
@Composable
private fun InlineRowForm(
    formContext: FormContext,
    manager: RowManager,
    field: ComponentEditor,
    isMultiSelected: Boolean,
    parentRowId: String?,
    submission: Submission,
    onSubmission: (Submission) -> Unit,
    openedViaNavigation: Boolean,
    onOpenedViaNavigation: (Boolean) -> Unit,
    onColumnIdToOpen: (String?) -> Unit,
    readonly: Boolean,
    rowFormFocus: Boolean,
    onRowFormFocus: (Boolean) -> Unit,
    columnIdToOpen: String?,
    modifier: Modifier,
    onSignal: (Signal<Any?>) -> Unit,
    submit: () -> Submission,
    close: () -> Unit,
) {
    // A new form starts from Pending, as the table's own row form does.
    LaunchedEffect(manager) { onSubmission(Submission.Pending) }
    // The form row's own table, whose rows and selection drive the position, the title, and
    // previous and next.
    val table = manager.table
    val rows by table.rows.state.watchAsScopedState()
    // Uses displayed order, so positions and totals match what the list shows under filters and
    // sort.
    val rowsValue = rows.displaying()
    val selectedRowIds by table.selectedRowIds.watchAsScopedState()
    // The row's one-based place among displayed rows: the third displayed row gives 3, and a bulk
    // form row, which is not displayed, gives 0.
    val rowPosition = remember(rowsValue, manager.row.id) {
        rowsValue.indexOfFirst { it.row.id == manager.row.id } + 1
    }
    // Cell events name every selected row in a bulk edit, and otherwise just the open row.
    val rowIds = if (isMultiSelected) selectedRowIds else listOf(manager.row.id)
    // Empty when the field has no position on the page.
    val fieldPositionId = formContext.fieldPositions[field.id]?.id ?: ""

    // Wraps a plain component event into a cell event for the open row (or all selected rows)
    fun <T> ComponentEvent<T>.toCellEvent(): ComponentEvent.CellEvent<T> =
        this as? ComponentEvent.CellEvent<T> ?: ComponentEvent.CellEvent(
            source,
            formContext.page,
            rowIds,
            null,
            parentRowId,
            formContext.documentId,
            formContext.documentIdentifier,
            field.id,
            field.identifier,
            fileId = formContext.fileId,
            fieldPositionId = fieldPositionId,
            target = target
        )

    // These are withheld in readonly mode, and each is wrapped below so the row form's events
    // carry this row's ids.
    val upload = formContext.cellUpload()
    val capture = formContext.cellCapture()
    val fieldChange = formContext.sent(formContext.onFieldChange)
    val blur = formContext.sent(formContext.onBlur)
    val focus = formContext.sent(formContext.onFocus)
    // The title counts the selected rows in a bulk edit and otherwise gives the row's place. Blur
    // and focus are always passed but send nothing when their callbacks are withheld. Closing
    // clears the navigation, focus and column flags before closing the form. Adding inserts a row
    // after this one and reports it, or reports null when this row is not in the table; it then
    // moves to the next displayed row, which is the new one when displayed order follows document
    // order.
    RowForm(
        title = if (isMultiSelected) {
            "Edit ${table.title} ${selectedRowIds.size} Rows"
        } else {
            "Edit ${table.title} Row $rowPosition"
        },
        manager = manager,
        mode = formContext.mode,
        documentId = formContext.documentId,
        documentIdentifier = formContext.documentIdentifier,
        fileId = formContext.fileId,
        fieldPositionId = fieldPositionId,
        page = formContext.page,
        submission = submission,
        origin = originOf(isMultiSelected, openedViaNavigation),
        maxAllowedSizeMB = formContext.maxAllowedSizeMB,
        totalRows = rowsValue.size,
        license = formContext.license,
        disabledTable = readonly,
        formCellFocus = rowFormFocus,
        columnIdToOpen = columnIdToOpen,
        onUpload = if (upload != null) {
            { event -> upload(event.toCellEvent()) }
        } else null,
        onDelete = null,
        onCapture = if (capture != null) {
            { event -> capture(event.toCellEvent()) }
        } else null,
        onFieldChange = if (fieldChange != null) {
            { event -> fieldChange(event.toCellEvent()) }
        } else null,
        onBlur = { event -> blur?.invoke(event.toCellEvent()) },
        onFocus = { event -> focus?.invoke(event.toCellEvent()) },
        rowPosition = rowPosition,
        preview = 5,
        showUnsupportedColumns = formContext.showUnsupportedColumns,
        modifier = modifier,
        onClosed = {
            onOpenedViaNavigation(false)
            onRowFormFocus(false)
            onColumnIdToOpen(null)
            close()
        },
        onSubmit = {
            formContext.scope.launch {
                // Submitting is published before submit runs, so the form can show progress;
                // submit's result then replaces it.
                onSubmission(Submission.Submitting)
                onSubmission(submit())
            }
        },
        onClickPrevious = { manager.prev() },
        onClickNext = { manager.next() },
        onClickAdd = {
            val newRow = table.rows.appendAfter(manager.row.id)
            onSignal(Signal.Change(newRow?.row))
            manager.next()
        }
    )
}

/** [callback], or null in readonly mode, when no event goes out. */
private fun <F> FormContext.sent(callback: F?): F? = callback.takeIf { mode != Mode.readonly }

/** The form's upload for cells: the URLs it returns without the nulls; none in readonly mode. */
private fun FormContext.cellUpload(): (suspend (ComponentEvent<AbstractFileEditor>) -> List<String>)? {
    // Null entries are dropped and a null list becomes empty: [a, null] gives [a].
    val upload = sent(onUpload) ?: return null
    return { event -> upload(event).orEmpty().filterNotNull() }
}

/** The form's capture for cells, nothing captured giving empty text; none in readonly mode. */
private fun FormContext.cellCapture(): (suspend (ComponentEvent<AbstractCompStringEditor>) -> String)? {
    // A null capture becomes empty text.
    val capture = sent(onCapture) ?: return null
    return { event -> capture(event).orEmpty() }
}

/** A signature pad in place of the field list; saving or cancelling reports a blur and closes. */
@Composable
fun FormInlineSignatureContent(
    editor: SignatureEditor,
    modifier: Modifier,
    maxAllowedSizeMB: Int?,
    onClose: () -> Unit,
    onSignal: (Signal<String>) -> Unit,
) {
    // Read on each composition and passed in as the pad's starting value.
    val current = editor.state.watchAsState().data
    // Saving reports a blur carrying the new data before closing.
    SignatureCapture(
        editor,
        false,
        maxAllowedSizeMB,
        current,
        Origin.User,
        onSignal,
        onDataChange = {
            onSignal(Signal.Blur(it))
            onClose()
        },
        onCancel = {
            // Cancelling leaves the earlier signature, and the blur carries it.
            onSignal(Signal.Blur(current))
            onClose()
        },
        modifier = modifier
    )
}

/** An image field's images in place of the field list; each change goes to [onChange]. */
@Composable
fun FormInlineImageContent(
    formContext: FormContext,
    editor: ImageEditor,
    modifier: Modifier,
    onClose: () -> Unit,
    onChange: (List<*>) -> Unit,
) {
    val state by editor.state.watchAsScopedState()
    // False in readonly mode, in which no event is sent and the input is readonly.
    val sends = formContext.mode != Mode.readonly
    val readonly = editor.disabled || !sends
    val fieldPositionId = formContext.fieldPositions[editor.id]?.id ?: ""

    // Builds a field event for this image field with the given target, such as field.blur or
    // field.update.
    fun event(target: String) = ComponentEvent.FieldEvent(
        editor,
        formContext.page,
        formContext.documentId,
        formContext.documentIdentifier,
        fileId = formContext.fileId,
        fieldPositionId = fieldPositionId,
        target = target
    )

    // The raw upload callback; sends below decides whether it is used.
    val upload = formContext.onUpload
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        JoyFieldLabel(
            id = editor.id,
            title = editor.title,
            validity = state.validity.takeIf { editor.required },
            readonly = readonly
        ) {
            // Closing reports a blur only when events are sent, then closes.
            IconButton(
                onClick = {
                    if (sends) formContext.onBlur?.invoke(event(Target.FieldBlur.value))
                    onClose()
                },
                modifier = Modifier.testTag(CLOSE)
            ) {
                Icon(Icons.Rounded.Close, contentDescription = "Close")
            }
        }
        // Upload is offered only when a callback exists and the form is not readonly; it reports
        // as a field update and drops null URLs. Only Change signals reach onChange, and a null
        // value arrives as an empty list.
        JoyImageInput(
            editor,
            readonly,
            Origin.User,
            editor.canSelectMultiple(),
            if (upload != null && sends) {
                { upload(event(Target.FieldUpdate.value)).orEmpty().filterNotNull() }
            } else null,
            null,
            true,
            formContext.maxAllowedSizeMB,
            onSignal = { if (it is Signal.Change) onChange(it.value.orEmpty()) },
            null
        )
    }
}

/** A chart's lines and points, drawn and (unless [readonly]) edited. */
@Composable
fun FormInlineChartContent(
    editor: ChartEditor,
    modifier: Modifier,
    readonly: Boolean,
    onClose: () -> Unit,
    onSignal: (Signal<List<ChartEditor.Line>>) -> Unit,
) {
    val state by editor.state.watchAsScopedState()
    // With no data, nothing is drawn and no lines are listed.
    val lines = state.data.orEmpty()
    // Every edit goes to the editor, then out as a Change with the lines it left.
    val edit: (ChartEditor.() -> Unit) -> Unit = remember(editor, onSignal) {
        { change ->
            editor.change()
            // Reads the state after the change rather than lines, which still holds the values
            // from this composition.
            onSignal(Signal.Change(editor.state.value.data))
        }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        JoyFieldLabel(
            id = editor.id,
            title = editor.title,
            validity = state.validity.takeIf { editor.required },
            readonly = readonly
        ) {
            // Closing reports a blur carrying the current lines, then closes.
            IconButton(
                onClick = {
                    onSignal(Signal.Blur(editor.state.value.data))
                    onClose()
                },
                modifier = Modifier.testTag(CLOSE)
            ) {
                Icon(Icons.Rounded.Close, contentDescription = "Close")
            }
        }
        ChartCanvas(lines, Modifier.fillMaxWidth().height(200.dp))
        // The weight gives the list the height left under the label and canvas, so the list
        // scrolls inside the column.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by line id, so each line's remembered field text stays with it when lines are
            // deleted. Colours wrap after six lines, so the seventh line shares the first one's
            // colour.
            itemsIndexed(lines, key = { _, line -> line.id }) { index, line ->
                ChartLineEditor(line, lineColors[index % lineColors.size], readonly, edit)
            }
            // Adding lines is offered only when the chart is editable.
            if (!readonly) {
                item {
                    JoyButton(onClick = { edit { addLine() } }, modifier = Modifier.testTag("$ADD-line")) {
                        Icon(Icons.Rounded.Add, contentDescription = null)
                        Text("Add line")
                    }
                }
            }
        }
    }
}

/** The colours of a chart's lines, by their place in the chart. */
private val lineColors = listOf(
    Color(0xFF1E88E5), Color(0xFFE53935), Color(0xFF43A047), Color(0xFFFB8C00), Color(0xFF8E24AA), Color(0xFF00897B)
)

/** Every line through its points, each in its own colour, scaled to fill the box. */
@Composable
private fun ChartCanvas(lines: List<ChartEditor.Line>, modifier: Modifier) {
    val frame = LocalContentColor.current.copy(alpha = 0.4f)
    Canvas(modifier.border(1.dp, frame, MaterialTheme.shapes.medium).padding(12.dp)) {
        // Bounds are taken over all lines' points together, so every line shares one scale.
        val points = lines.flatMap { it.points }
        // Nothing is drawn without points, which also keeps minOf and maxOf from throwing on an
        // empty list.
        if (points.isEmpty()) return@Canvas
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        // A flat range puts its points in the middle.
        fun fraction(value: Double, min: Double, max: Double) = if (max > min) (value - min) / (max - min) else 0.5
        // y is flipped because canvas y grows downward. With x from 0 to 10, y from 0 to 4 and a
        // 200 by 100 box, point (5, 1) lands at (100, 75).
        fun place(point: ChartEditor.Point) = Offset(
            (fraction(point.x, minX, maxX) * size.width).toFloat(),
            ((1 - fraction(point.y, minY, maxY)) * size.height).toFloat()
        )
        lines.forEachIndexed { index, line ->
            val color = lineColors[index % lineColors.size]
            val offsets = line.points.map(::place)
            // Consecutive points are joined in list order; a line of one point draws only its dot.
            offsets.zipWithNext { from, to -> drawLine(color, from, to, strokeWidth = 2.dp.toPx()) }
            // Dots are drawn after the segments, so they sit on top of them.
            offsets.forEach { drawCircle(color, radius = 4.dp.toPx(), center = it) }
        }
    }
}

/** One line: its title, its points as label, x and y, and unless [readonly] the add and delete buttons. */
@Composable
private fun ChartLineEditor(
    line: ChartEditor.Line,
    color: Color,
    readonly: Boolean,
    edit: (ChartEditor.() -> Unit) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, LocalContentColor.current.copy(alpha = 0.4f), MaterialTheme.shapes.medium)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(12.dp).background(color, CircleShape))
            // Every keystroke renames the line through edit, which also sends a Change.
            OutlinedTextField(
                value = line.title,
                onValueChange = { edit { renameLine(line.id, it) } },
                label = { Text("Title") },
                readOnly = readonly,
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("$INPUT-${line.id}")
            )
            // Delete buttons appear only when the chart is editable; in readonly mode the fields
            // turn readOnly instead.
            if (!readonly) {
                IconButton(
                    onClick = { edit { deleteLine(line.id) } },
                    modifier = Modifier.testTag("$DELETE_LINE-${line.id}")
                ) {
                    Icon(Icons.Rounded.Delete, contentDescription = "Delete line")
                }
            }
        }
        // key keeps each point's remembered number text with that point when an earlier point is
        // deleted.
        line.points.forEach { point ->
            key(point.id) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each edit copies the point as composed here with one value changed, then
                    // hands the copy to setPoint.
                    OutlinedTextField(
                        value = point.label,
                        onValueChange = { edit { setPoint(line.id, point.copy(label = it)) } },
                        label = { Text("Label") },
                        readOnly = readonly,
                        singleLine = true,
                        modifier = Modifier.weight(1f).testTag("$INPUT-label-${point.id}")
                    )
                    ChartNumberField(point.x, "X", readonly, Modifier.weight(1f).testTag("$INPUT-x-${point.id}")) {
                        edit { setPoint(line.id, point.copy(x = it)) }
                    }
                    ChartNumberField(point.y, "Y", readonly, Modifier.weight(1f).testTag("$INPUT-y-${point.id}")) {
                        edit { setPoint(line.id, point.copy(y = it)) }
                    }
                    if (!readonly) {
                        IconButton(
                            onClick = { edit { deletePoint(line.id, point.id) } },
                            modifier = Modifier.testTag("$DELETE_POINT-${point.id}")
                        ) {
                            Icon(Icons.Rounded.Delete, contentDescription = "Delete point")
                        }
                    }
                }
            }
        }
        if (!readonly) {
            TextButton(onClick = { edit { addPoint(line.id) } }, modifier = Modifier.testTag("$ADD-${line.id}")) {
                Icon(Icons.Rounded.Add, contentDescription = null)
                Text("Add point")
            }
        }
    }
}

/** A number of a point; text that is not a number stays in the field and does not reach [onValue]. */
@Composable
private fun ChartNumberField(
    value: Double,
    label: String,
    readonly: Boolean,
    modifier: Modifier,
    onValue: (Double) -> Unit,
) {
    // Seeded from value once; later values arrive through the effect below.
    var text by remember { mutableStateOf(value.toString()) }
    // A value set elsewhere replaces the text, unless the text already reads as it.
    LaunchedEffect(value) {
        // Typing "2" for a value of 2.0 keeps "2" instead of resetting the text to "2.0".
        if (text.toDoubleOrNull() != value) text = value.toString()
    }
    // The text follows every keystroke, but only a parsed number that differs from value is sent.
    // Typing "-" stays in the field and sends nothing, and changing "2.0" to "2" sends nothing
    // because the number is the same.
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed
            typed.toDoubleOrNull()?.takeIf { it != value }?.let(onValue)
        },
        label = { Text(label) },
        readOnly = readonly,
        singleLine = true,
        modifier = modifier
    )
}
