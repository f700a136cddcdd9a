/*
 * Renders a page's fields as a lazy list and routes each field's signals back to the form's
 * callbacks. Components builds one item per editor, keyed by its id, and picks a field composable
 * by the editor's type. Each field gets an emit lambda that goes through send to editor.emit,
 * using the page, ids, positions and callbacks current at that moment. Collections and charts are
 * not drawn in the list. CollectionField and ChartField show only a FieldLabel with an open icon,
 * then open the field through the caller's inline handler or in a Dialog framed by
 * dialogContentModifier. Readonly mode strips the table's change, focus and blur callbacks and
 * silences decorator taps.
 */
package telriren

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cinematic.watchAsState
import telriren.collection.TelrirenDialogProperty
import telriren.dropdown.JoyDropComponent
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.image.ImageEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.number.NumberEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.events.Target
import telriren.form.FormContext
import telriren.form.FormFilterDialogs
import telriren.form.FormInlineChartContent
import telriren.form.FormInlineCollectionContent
import telriren.image.JoyImageComponent
import telriren.multi_select.JoyMultiSelectComponent
import telriren.number.JoyNumberComponent
import telriren.signature.JoySignatureComponent
import telriren.table.JoyTableComponent
import telriren.table.tools.rememberScrollPositionListState
import telriren.text.JoyTextComponent
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tooling.watchAsScopedState
import telriren.tools.validation.ComponentValidity
import telriren.utils.EXPAND

/**
 * Draws [fields] as a list, one item per field, each by its type; every field signal goes out
 * through [emit]. A field without a place on [page] reports [fieldPositionId].
 */
@Composable
fun Components(
    fields: List<ComponentEditor>,
    mode: Mode?,
    page: Page,
    preview: Int,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    borders: Boolean,
    origin: Origin,
    arrangement: Arrangement.Vertical,
    showUnsupportedFields: Boolean,
    showUnsupportedColumns: Boolean,
    hideLegalVerbiage: Boolean,
    showRowNumbers: Boolean,
    license: License,
    modifier: Modifier,
    contentPadding: PaddingValues?,
    listState: LazyListState,
    maxAllowedSizeMB: Int?,
    singleClickRowEdit: Boolean,
    onUpload: (suspend (ComponentEvent<AbstractFileEditor>) -> List<String?>?)?,
    onDelete: ((ComponentEvent<AbstractFileEditor>) -> Unit)?,
    onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String?)?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onOpenInlineTable: ((TableEditor) -> Unit)?,
    onOpenInlineCollection: ((CollectionEditor) -> Unit)?,
    onOpenInlineSignature: ((SignatureEditor) -> Unit)?,
    onOpenInlineImage: ((ImageEditor) -> Unit)?,
    onOpenInlineChart: ((ChartEditor) -> Unit)?,
) {
    // The map is keyed on page, so it is rebuilt only when the page changes. distinctBy keeps the
    // first position of each field, so a field placed twice on a page uses its first place;
    // associateBy then maps each field id to that position.
    val positions = remember(page) { page.positions.distinctBy { it.field }.associateBy { it.field } }
    // A null mode draws fields as fillable, while readonly below is true only for an explicit
    // Mode.readonly; editor.emit still receives the raw mode, which may be null.
    val fieldMode = mode ?: Mode.fill
    val readonly = mode == Mode.readonly
    // Read when a signal goes out, so the field lambdas below stay the same while the callers' change.
    val send by rememberUpdatedState { editor: ComponentEditor, signal: Signal<Any?> ->
        editor.emit(
            page,
            documentId,
            documentIdentifier,
            fileId,
            positions,
            mode,
            onFieldChange,
            onFocus,
            onBlur,
            signal
        )
        // The explicit Unit makes the lambda's type end in Unit whatever editor.emit returns.
        Unit
    }
    // This scope lives as long as the composable and is handed to FormContext, so work launched in
    // it is cancelled when the list leaves the composition.
    val scope = rememberCoroutineScope()
    // Every input of FormContext is also a key, callbacks included, so a change to any of them
    // builds a new context; a caller that passes fresh lambdas on each recomposition gets a new
    // context each time.
    val formContext = remember(
        page, documentId, documentIdentifier, fileId, positions, scope, mode, maxAllowedSizeMB, showUnsupportedColumns,
        singleClickRowEdit, showRowNumbers, license, onUpload, onCapture, onFieldChange, onBlur, onFocus
    ) {
        FormContext(
            page, documentId, documentIdentifier, fileId, positions, scope, mode, maxAllowedSizeMB,
            showUnsupportedColumns, singleClickRowEdit, showRowNumbers, license, onUpload, onCapture, onFieldChange,
            onBlur, onFocus
        )
    }
    // Adapts the caller's nullable result for the image and table fields: a null list becomes
    // empty and null entries are dropped, so [a, null, b] reaches them as [a, b]. Without onUpload
    // the adapter is null as well.
    val upload: (suspend (ComponentEvent<AbstractFileEditor>) -> List<String>)? =
        if (onUpload != null) { { event -> onUpload(event)?.filterNotNull().orEmpty() } } else null

    // A null contentPadding means no padding at all.
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = contentPadding ?: PaddingValues(0.dp),
        verticalArrangement = arrangement,
    ) {
        // One item per field, hidden ones included: a goto takes a field's index as the item index.
        items(fields, key = { it.id }) { editor ->
            val emit: (Signal<Any?>) -> Unit = remember(editor) { { signal -> send(editor, signal) } }
            // Null when the field has no place on this page; tables and signatures receive that
            // null as it is.
            val position = positions[editor.id]
            // Image fields and decorator focus events use this id, so a field with no place on the
            // page reports the caller's fieldPositionId.
            val positionId = position?.id ?: fieldPositionId
            // A decorator tap reports a focus event whose target is the decorator's action.
            val onDecoratorClick: (Decorator) -> Unit = { decorator ->
                if (!readonly) {
                    // The target is the decorator's action when that action is non-empty; a null
                    // or empty action falls back to Target.FieldFocus.
                    onFocus?.invoke(
                        ComponentEvent.FieldEvent(
                            editor, page, documentId, documentIdentifier, fileId, positionId,
                            target = decorator.action?.takeIf { it.isNotEmpty() } ?: Target.FieldFocus.value
                        )
                    )
                }
            }
            // The first matching branch wins, and the when has no else, so an editor of an
            // unlisted type takes a list item but draws nothing. For tables, a capture that
            // returns null is passed on as an empty string.
            when (editor) {
                is TableEditor -> JoyTableComponent(
                    editor = editor,
                    mode = fieldMode,
                    preview = preview,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    position = position,
                    page = page,
                    showUnsupportedColumns = showUnsupportedColumns,
                    maxAllowedSizeMB = maxAllowedSizeMB,
                    showRowNumbers = showRowNumbers,
                    license = license,
                    singleClickRowEdit = singleClickRowEdit,
                    onUpload = upload,
                    onDelete = onDelete,
                    onCapture = if (onCapture != null) { { event -> onCapture(event).orEmpty() } } else null,
                    onFieldChange = onFieldChange.takeIf { !readonly },
                    onBlur = onBlur.takeIf { !readonly },
                    onFocus = onFocus.takeIf { !readonly },
                    onDecoratorClick = onDecoratorClick,
                    modifier = Modifier,
                    onSignal = emit,
                    onOpenInline = onOpenInlineTable,
                )

                is CollectionEditor -> CollectionField(
                    editor, readonly, formContext, emit, onDecoratorClick, onOpenInlineCollection
                )

                is ChartEditor -> ChartField(editor, readonly, emit, onDecoratorClick, onOpenInlineChart)

                is ImageEditor -> JoyImageComponent(
                    editor = editor,
                    mode = fieldMode,
                    origin = origin,
                    page = page,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fileId = fileId,
                    fieldPositionId = positionId,
                    maxAllowedSizeMB = maxAllowedSizeMB,
                    onUpload = upload,
                    onDelete = onDelete,
                    onSignal = emit,
                    onDecoratorClick = onDecoratorClick,
                    onOpenInline = onOpenInlineImage,
                )

                is SignatureEditor -> JoySignatureComponent(
                    editor = editor,
                    mode = fieldMode,
                    hideLegalVerbiage = hideLegalVerbiage,
                    origin = origin,
                    maxAllowedSizeMB = maxAllowedSizeMB,
                    position = position,
                    onSignal = emit,
                    onOpenInline = onOpenInlineSignature,
                    onDecoratorClick = onDecoratorClick,
                )

                is NumberEditor -> JoyNumberComponent(
                    editor = editor,
                    borders = borders,
                    maxLines = 1,
                    minLines = 1,
                    origin = origin,
                    mode = fieldMode,
                    onSignal = emit,
                    onDecoratorClick = onDecoratorClick,
                )

                is DropdownEditor -> JoyDropComponent(
                    editor = editor,
                    mode = fieldMode,
                    origin = origin,
                    borders = borders,
                    onSignal = emit,
                    onDecoratorClick = onDecoratorClick,
                )

                is MultiSelectEditor -> JoyMultiSelectComponent(
                    editor = editor,
                    mode = fieldMode,
                    origin = origin,
                    onSignal = emit,
                    onDecoratorClick = onDecoratorClick,
                )

                // A field of another type is kept as a disabled text editor, shown only when asked.
                is AbstractCompStringEditor -> if (editor.type == "text" || showUnsupportedFields) {
                    // Text fields are drawn with up to five lines, where numbers keep exactly one.
                    // With showUnsupportedFields off, a field of another type leaves its list item
                    // empty.
                    JoyTextComponent(
                        editor = editor,
                        borders = borders,
                        maxLines = 5,
                        origin = origin,
                        minLines = 1,
                        mode = fieldMode,
                        onSignal = emit,
                        onDecoratorClick = onDecoratorClick,
                    )
                }
            }
        }
    }
}

/**
 * A collection field: its label and row count; opening it (or a goto to one of its rows) sends
 * Focus and opens it inline through [onOpenInline], or in a dialog with its filters.
 */
@Composable
private fun CollectionField(
    editor: CollectionEditor,
    readonly: Boolean,
    formContext: FormContext,
    emit: (Signal<Any?>) -> Unit,
    onDecoratorClick: (Decorator) -> Unit,
    onOpenInline: ((CollectionEditor) -> Unit)?,
) {
    // Collected as state, so the label's visibility and validity redraw whenever the editor's
    // state changes.
    val state by editor.state.watchAsScopedState()
    // The dialog path alone sets this flag; with an inline handler it stays false.
    var opened by remember { mutableStateOf(false) }
    var showFilters by remember { mutableStateOf(false) }
    // Focus is sent before the field opens and only for an enabled editor, so a disabled
    // collection still opens but reports no focus.
    val open = {
        if (!editor.disabled) emit(Signal.Focus)
        if (onOpenInline != null) onOpenInline(editor) else opened = true
    }
    val gotoRowTarget = editor.gotoRowTarget.watchAsState()
    // The effect runs again whenever gotoRowTarget differs from its value in the previous
    // composition. With an inline handler opened never becomes true, so every new target calls
    // onOpenInline again.
    LaunchedEffect(gotoRowTarget) {
        if (gotoRowTarget != null && !opened) open()
    }

    // The dialog below sits outside JoyComponent, so hiding the field hides its label but not an
    // open dialog.
    JoyComponent(isVisible = state.visibility.isVisible) {
        // Validity is passed only for required collections, so an optional one shows no validity
        // state.
        FieldLabel(editor, if (editor.required) state.validity else null, readonly, onDecoratorClick, open)
    }

    // The row form's states, held here as a form holds them for an inline collection.
    val scrollState = rememberScrollPositionListState("collection-${editor.id}")
    // These states are keyed on opened, so each open or close starts the row form with a pending
    // submission, no navigation flag, no column to open and no row focus.
    var submission by remember(opened) { mutableStateOf<Submission>(Submission.Pending) }
    var openedViaNavigation by remember(opened) { mutableStateOf(false) }
    var columnIdToOpen by remember(opened) { mutableStateOf<String?>(null) }
    var rowFormFocus by remember(opened) { mutableStateOf(false) }
    // With an inline handler the dialog is never shown, and the caller draws the content.
    if (onOpenInline == null && opened) {
        // Dismissing the dialog closes the editor and sends a blur with no data, while the
        // content's own onClose below only resets the two flags.
        Dialog(
            onDismissRequest = {
                opened = false
                showFilters = false
                editor.close()
                emit(Signal.Blur(null))
            },
            properties = TelrirenDialogProperty,
        ) {
            FormInlineCollectionContent(
                formContext,
                editor,
                dialogContentModifier(),
                scrollState,
                submission,
                { submission = it },
                openedViaNavigation,
                { openedViaNavigation = it },
                columnIdToOpen,
                { columnIdToOpen = it },
                rowFormFocus,
                { rowFormFocus = it },
                onClose = {
                    opened = false
                    showFilters = false
                },
                onShowFilters = { showFilters = true },
                onSignal = emit,
            )
        }
        // The filter dialogs are composed beside the Dialog, not inside it, and are given
        // showFilters along with a callback that clears it; the content raises the flag through
        // onShowFilters.
        FormFilterDialogs(formContext, null, false, {}, editor, showFilters, { showFilters = false })
    }
}

/** A chart field: its label with an open button; the chart opens inline or in a dialog. */
@Composable
private fun ChartField(
    editor: ChartEditor,
    readonly: Boolean,
    emit: (Signal<Any?>) -> Unit,
    onDecoratorClick: (Decorator) -> Unit,
    onOpenInline: ((ChartEditor) -> Unit)?,
) {
    // Read as state, so the label follows changes in visibility and validity.
    val state by editor.state.watchAsScopedState()
    var opened by remember { mutableStateOf(false) }
    val open = {
        if (!editor.disabled) emit(Signal.Focus)
        if (onOpenInline != null) onOpenInline(editor) else opened = true
    }
    // Dismissing the dialog sends a blur carrying the chart's data read from the editor at that
    // moment, not the state snapshot collected above.
    val close = {
        opened = false
        emit(Signal.Blur(editor.state.value.data))
    }

    JoyComponent(isVisible = state.visibility.isVisible) {
        FieldLabel(editor, if (editor.required) state.validity else null, readonly, onDecoratorClick, open)
    }

    if (onOpenInline == null && opened) {
        Dialog(onDismissRequest = close, properties = TelrirenDialogProperty) {
            // Editing is off when the field is disabled or the form is readonly.
            FormInlineChartContent(
                editor,
                dialogContentModifier(),
                editor.disabled || readonly,
                // The chart's own close has already sent the blur.
                onClose = { opened = false },
                onSignal = emit,
            )
        }
    }
}

/** The label of a field that opens elsewhere: title, tip, decorators and an open icon. */
@Composable
private fun FieldLabel(
    editor: ComponentEditor,
    validity: ComponentValidity?,
    readonly: Boolean,
    onDecoratorClick: (Decorator) -> Unit,
    onOpen: () -> Unit,
) {
    // The label is marked readonly when the field is disabled, even in a fillable form.
    JoyFieldLabel(
        id = editor.id,
        title = editor.title,
        validity = validity,
        readonly = editor.disabled || readonly,
        decorators = editor.decorators,
        onDecoratorClick = onDecoratorClick,
    ) {
        // A tip is drawn only when the field has one.
        editor.tip?.let { JoyTip(it, editor.id) }
        // Only the icon takes the click, not the whole label; its test tag joins EXPAND and the
        // field id with a dash.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = "Open",
            modifier = Modifier.testTag("$EXPAND-${editor.id}").clickable(onClick = onOpen),
        )
    }
}

/** The frame of a field's content shown in a dialog. */
@Composable
private fun dialogContentModifier(): Modifier = Modifier
    .imePadding()
    .fillMaxSize(0.95f)
    .clip(MaterialTheme.shapes.large)
    .background(MaterialTheme.colorScheme.surface)
    .padding(8.dp)
