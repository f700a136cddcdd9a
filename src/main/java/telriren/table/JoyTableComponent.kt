/*
 * Shows a table field as a labelled, clickable preview and, when no inline handler is given, opens
 * it in full-screen dialogs: the table view, a filter panel and a form for one or more rows.
 * Opening goes to onOpenInline when it is set, and none of the dialogs is composed then. Local
 * flags (opened, showFiltersView, openedViaNavigation, gotoRowFocus, columnIdToOpen) are shared
 * between the click handlers, the go-to-row effect and the row form. The row form follows
 * state.form from the editor, and its events are rewrapped as cell events that carry the affected
 * row ids and document context before they reach the caller's callbacks.
 */
package telriren.table

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import cinematic.watchAsState

import telriren.ComponentEvent
import telriren.Decorator
import telriren.FieldPosition
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.Signal
import telriren.disableTableFilters
import telriren.rememberFocusManager
import telriren.collection.TelrirenDialogProperty
import telriren.components.filter.TableFilterView
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.table.full.tabular.JoyTableDialogContent
import telriren.table.preview.JoyTablePreview
import telriren.table.rowForm.RowForm
import telriren.table.tools.rememberScrollPositionListState
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tooling.watchAsScopedState
import telriren.utils.FormDialog
import telriren.utils.previewFocusBorderModifier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
public fun JoyTableComponent(
    editor: TableEditor,
    mode: Mode,
    preview: Int,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    position: FieldPosition?,
    page: Page,
    showUnsupportedColumns: Boolean,
    maxAllowedSizeMB: Int? = null,
    showRowNumbers: Boolean,
    license: License,
    singleClickRowEdit: Boolean,
    onUpload: (suspend (ComponentEvent<AbstractFileEditor>) -> List<String>)? = null,
    onDelete: ((ComponentEvent.CellEvent<AbstractFileEditor>) -> Unit)? = null,
    onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String)? = null,
    onFieldChange: ((ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onBlur: ((ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onFocus: ((ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    modifier: Modifier,
    onSignal: (Signal<Any?>) -> Unit,
    onOpenInline: ((TableEditor) -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    // Watching these as state makes the component recompose when the editor's state or its rows
    // change, including when state.form opens or closes the row form.
    val state by editor.state.watchAsScopedState()
    val rows by editor.rows.state.watchAsScopedState()
    // A disabled table can still be opened for viewing; this flag only stops focusManager.focus()
    // and is passed on as readonly or disabledTable.
    val disabled = editor.disabled || mode == Mode.readonly

    var opened by remember { mutableStateOf(false) }
    var showFiltersView by remember { mutableStateOf(false) }

    val focusManager = rememberFocusManager(disabled, onSignal = onSignal)
    JoyComponent(
        isVisible = state.visibility.isVisible,
        modifier = modifier
    ) {
        // A validity result is shown only for required tables; optional ones always pass null.
        JoyFieldLabel(
            id = editor.id,
            title = editor.title,
            validity = if (!editor.required) null else state.validity,
            readonly = disabled,
            decorators = editor.decorators,
            onDecoratorClick = onDecoratorClick,
            content = {
                editor.tip?.let {
                    JoyTip(it, editor.id)
                }
                val source = remember { MutableInteractionSource() }
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = "View more",
                    modifier = Modifier.clickable(source, indication = null, onClick = {
                        if (!disabled) {
                            // Focus is requested only when editable, but the open step below runs
                            // in both cases.
                            focusManager.focus()
                        }
                        if (onOpenInline != null) {
                            // With an inline handler, opened is never set, so the table dialog
                            // below is never shown.
                            onOpenInline.invoke(editor)
                        } else {
                            // Only the icon path calls editor.focus(); the preview click below
                            // just sets opened.
                            editor.focus()
                            opened = true
                        }
                    })
                )
            }
        )
        val shape = MaterialTheme.shapes.medium
        // The preview uses the same open logic as the icon. It receives opened so its focus border
        // can reflect an open dialog, and focusManager::blur as its blur callback.
        JoyTablePreview(
            table = editor,
            preview = preview,
            showUnsupportedColumns = showUnsupportedColumns,
            modifier = Modifier
                .previewFocusBorderModifier(
                    editor,
                    {
                        if (!disabled) {
                            focusManager.focus()
                        }
                        if (onOpenInline != null) {
                            onOpenInline.invoke(editor)
                        } else {
                            opened = true
                        }
                    },
                    opened,
                    disabled,
                    shape,
                    focusManager::blur
                )
                .onFocusChanged(focusManager.handler),
        )
    }

    /* START - Handler: Go to row target */
    val rowsValue = rows.displaying()
    // One list state keyed by "table" and the editor id serves three users: the dialog's table,
    // the go-to-row scrolling and the scroll-back after the row form closes.
    val scrollState = rememberScrollPositionListState(key = "table", params = editor.id)
    val gotoRowTarget = editor.gotoRowTarget.watchAsState()
    var openedViaNavigation by remember { mutableStateOf(false) }
    var columnIdToOpen by remember { mutableStateOf<String?>(null) }
    var gotoRowFocus by remember { mutableStateOf(false) }
    // Runs again each time the watched target changes; a null target does nothing.
    LaunchedEffect(gotoRowTarget) {
        val target = gotoRowTarget ?: return@LaunchedEffect
        if (onOpenInline != null) {
            onOpenInline.invoke(editor)
            // Returns before clearGotoRowTarget is reached, so this path leaves the target as it
            // is.
            return@LaunchedEffect
        }

        opened = true
        // A negative rowIndex scrolls to the top. For example, rowIndex 5 scrolls to item 5
        // (animated if requested), while -1 scrolls to item 0.
        if (target.rowIndex >= 0) {
            if (target.animate) {
                scrollState.animateScrollToItem(target.rowIndex)
            } else {
                scrollState.scrollToItem(target.rowIndex)
            }
        } else {
            scrollState.scrollToItem(index = 0)
        }
        val manager = target.rowManager
        // The row form opens only when asked for and a row manager exists. The navigation flags
        // are set before editor.edit so the form can read them as soon as it appears.
        if (target.openRowForm && manager != null) {
            openedViaNavigation = true
            gotoRowFocus = target.focus
            columnIdToOpen = target.columnId
            editor.edit(manager)
        }
        // Clearing after handling lets a later target, even one equal to this one, trigger the
        // effect again.
        editor.clearGotoRowTarget()
    }
    /* END - Handler: Go to row target */

    if (onOpenInline == null && opened) {
        // Dismissing and onClose do the same three things: hide the dialog, drop focus, and run
        // editor.close() on a background dispatcher.
        Dialog(
            onDismissRequest = {
                opened = false
                focusManager.blur()
                scope.launch(Dispatchers.Default) {
                    editor.close()
                }
            },
            properties = TelrirenDialogProperty
        ) {
            JoyTableDialogContent(
                editor = editor,
                modifier = Modifier.imePadding()
                    .fillMaxSize(0.95f)
                    .clip(shape = MaterialTheme.shapes.large)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(8.dp),
                position = position,
                scrollState = scrollState,
                showUnsupportedColumns = showUnsupportedColumns,
                showRowNumbers = showRowNumbers,
                readonly = disabled,
                maxAllowedSizeMB = maxAllowedSizeMB,
                page = page,
                documentId = documentId,
                documentIdentifier = documentIdentifier,
                fileId = fileId,
                singleClickRowEdit = singleClickRowEdit,
                onFilter = { showFiltersView = true },
                onUpload = onUpload,
                onDelete = onDelete,
                onCapture = onCapture,
                onFieldChange = onFieldChange,
                onBlur = onBlur,
                onFocus = onFocus,
                onClose = {
                    opened = false
                    focusManager.blur()
                    scope.launch(Dispatchers.Default) {
                        editor.close()
                    }
                },
                onSignal = onSignal
            )
        }
    }

    // Watched outside the if so the filter state is already current when the panel opens.
    val tableFilterState = editor.filters.state.watchAsState()
    if (showFiltersView) {
        Dialog(
            onDismissRequest = {
                showFiltersView = false
            },
            properties = TelrirenDialogProperty
        ) {
            // onCapture is adapted only when the caller supplied one; otherwise null is passed.
            // The adapter adds page and document ids to the bare source.
            TableFilterView(id = editor.id,
                filter = editor.filters,
                tableFilterState = tableFilterState,
                modifier = Modifier.fillMaxWidth(),
                onCapture = if (onCapture != null) {
                    { source ->
                        onCapture(
                            ComponentEvent(
                                source = source,
                                page = page,
                                documentId = documentId,
                                documentIdentifier = documentIdentifier,
                                fileId = fileId
                            )
                        )
                    }
                } else null,
                onClear = { disableTableFilters(editor) },
                onClosed = { showFiltersView = false })
        }
    }

    /* START -  RowForm */
    val manager = state.form
    // Keyed on the form manager, so each newly opened form starts as Pending and does not inherit
    // the last submission result.
    var submission by remember(manager) { mutableStateOf<Submission>(Submission.Pending) }
    // One-based position of the form's row among the displayed rows. A row at index 2 gives 3. A
    // missing row, or no open form, gives -1 + 1 = 0.
    val rowPosition = remember(rowsValue, manager?.row?.id) {
        rowsValue.indexOfFirst { it.row.id == manager?.row?.id } + 1
    }

    // Scrolls to item rowPosition in the shared list state, so a row at index 2 scrolls to item 3,
    // and 0 scrolls to the top.
    val scrollToClosedRow: () -> Unit = {
        scope.launch {
            scrollState.scrollToItem(rowPosition)
        }
    }
    // With an inline handler, no row form dialog is composed here, even when state.form is set.
    if (onOpenInline == null) {
        FormDialog(
            formManager = manager,
            onDismiss = {
                if (submission !is Submission.Submitting) {
                    // Dismissal is ignored while a submission is running, so the form cannot close
                    // mid-submit. Otherwise the navigation flags are reset so the next form opens
                    // as a plain user edit.
                    scrollToClosedRow()
                    openedViaNavigation = false
                    gotoRowFocus = false
                    columnIdToOpen = null
                    editor.close()
                }
            }
        ) { safeManager ->
            val formScope = rememberCoroutineScope()
            val selectedRowIds by editor.selectedRowIds.watchAsScopedState()
            // More than one selected row puts the form in bulk mode, which changes its title, its
            // origin and the row ids in events.
            val isMultiSelected by remember { derivedStateOf { selectedRowIds.size > 1 } }
            val rowFormTitle = remember(safeManager) {
                // Remembered per manager, so the title does not follow later selection changes.
                // For a table titled Orders, 3 selected rows give "Edit Orders 3  Rows", and a
                // single row at position 4 gives "Edit Orders Row 4".
                if (isMultiSelected) "Edit ${editor.title} ${selectedRowIds.size}  Rows" else "Edit ${editor.title} Row $rowPosition"
            }

            val origin = remember(isMultiSelected, openedViaNavigation) {
                // Bulk takes priority over Navigation, and Navigation over User, when both flags
                // are set.
                when {
                    isMultiSelected -> Origin.Bulk
                    openedViaNavigation -> Origin.Navigation
                    else -> Origin.User
                }
            }

            // Wraps a plain component event into a cell event for the open row (or all selected rows)
            fun <T : ComponentEditor> ComponentEvent<T>.toCellEvent(): ComponentEvent.CellEvent<T> =
                if (this is ComponentEvent.CellEvent<T>) {
                    // Events that are already cell events pass through unchanged, keeping their
                    // own row ids.
                    this
                } else {
                    // The event targets every selected row in bulk mode and only the open row
                    // otherwise. A missing position becomes an empty fieldPositionId.
                    ComponentEvent.CellEvent(
                        source,
                        page,
                        if (isMultiSelected) selectedRowIds.toList() else listOf(safeManager.row.id),
                        null,
                        null,
                        documentId,
                        documentIdentifier,
                        editor.id,
                        editor.identifier,
                        fileId = fileId,
                        fieldPositionId = position?.id ?: "",
                        target = target,
                        value = value
                    )
                }

            // Upload, delete, capture and field-change stay null when the caller gave none. Blur
            // and focus are always passed and do nothing when unset.
            RowForm(
                title = rowFormTitle,
                manager = safeManager,
                mode = mode,
                documentId = documentId,
                documentIdentifier = documentIdentifier,
                fileId = fileId,
                fieldPositionId = position?.id ?: "",
                page = page,
                submission = submission,
                origin = origin,
                maxAllowedSizeMB = maxAllowedSizeMB,
                totalRows = rowsValue.size,
                license = license,
                disabledTable = disabled,
                formCellFocus = gotoRowFocus,
                columnIdToOpen = columnIdToOpen,
                onUpload = if (onUpload != null) {
                    { event -> onUpload(event.toCellEvent()) }
                } else null,
                onDelete = if (onDelete != null) {
                    { event -> onDelete(event.toCellEvent()) }
                } else null,
                onCapture = if (onCapture != null) {
                    { event -> onCapture(event.toCellEvent()) }
                } else null,
                onFieldChange = if (onFieldChange != null) {
                    { event -> onFieldChange(event.toCellEvent()) }
                } else null,
                onBlur = { event -> onBlur?.invoke(event.toCellEvent()) },
                onFocus = { event -> onFocus?.invoke(event.toCellEvent()) },
                rowPosition = rowPosition,
                preview = preview,
                showUnsupportedColumns = showUnsupportedColumns,
                modifier = Modifier.fillMaxSize(0.95f),
                onClosed = {
                    /* Only scroll back to closed row if it isn't a multiselected row */
                    if (!isMultiSelected) {
                        // In bulk mode there is no single row to return to, so the scroll-back is
                        // skipped. The flags are reset and editor.close() runs in both modes.
                        scrollToClosedRow()
                    }
                    openedViaNavigation = false
                    gotoRowFocus = false
                    columnIdToOpen = null
                    editor.close()
                },
                onSubmit = {
                    formScope.launch(Dispatchers.Default) {
                        // The result replaces Submitting or Pending. This is the value the dismiss
                        // handler checks before allowing the form to close.
                        submission = editor.submit()
                    }
                },
                onClickPrevious = { safeManager.prev() },
                onClickNext = { safeManager.next() },
                onClickAdd = {
                    val newRow = editor.rows.appendAfter(safeManager.row.id)
                    onSignal(Signal.Change(newRow?.row))
                    safeManager.next()
                }
            )
        }
    }
    /* END -  RowForm */
}
