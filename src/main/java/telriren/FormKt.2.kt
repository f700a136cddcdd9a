package telriren

import androidx.compose.runtime.MutableState
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.document.DocumentEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.events.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Builds the field event for [signal] and hands it to the matching callback, unless the form is read-only. */
private fun <T> ComponentEditor.emit(
    page: Page,
    documentEditor: DocumentEditor,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    signal: Signal<T>
): Unit? {
    // The component and value ids come from the document editor, not from the component itself.
    val componentId = documentEditor.id
    val valueId = documentEditor.identifier
    // An empty string stands for a component that has no entry in fieldPositionMap.
    val itemId = fieldPositionMap[component.id]?.id ?: ""
    val target = when (signal) {
        is Signal.Change -> Target.FieldUpdate.value
        is Signal.Focus -> Target.FieldFocus.value
        is Signal.Blur -> Target.FieldBlur.value
    }
    val event = ComponentEvent.FieldEvent(
        this, page, componentId, valueId, fileId = fileId, fieldPositionId = itemId, target = target
    )
    // The event is built first, but in read-only mode no callback runs and the function returns
    // null.
    if (mode == Mode.readonly) return null
    // A missing callback also yields null, so the result alone does not show whether the form was
    // read-only.
    return when (signal) {
        is Signal.Change -> onFieldChange?.invoke(event)
        is Signal.Focus -> onFocus?.invoke(event)
        is Signal.Blur -> onBlur?.invoke(event)
    }
}

// ---- Inline Table Callbacks ----

private fun onInlineTableOpen(inlineOpenable: MutableState<InlineOpenable>, table: TableEditor) {
    inlineOpenable.value = InlineOpenable.Table(table)
}

/**
 * Closes the inline table, hides its filters, refreshes the table in the background and reports a
 * blur for it.
 */
private fun onInlineTableReset(
    scope: CoroutineScope,
    table: TableEditor,
    inlineOpenable: MutableState<InlineOpenable>,
    inlineShowFiltersView: MutableState<Boolean>,
    page: Page,
    editor: DocumentEditor,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?
) {
    // The inline view and its filters are cleared before the blur goes out, so a blur handler
    // already sees the form with nothing open.
    inlineOpenable.value = InlineOpenable.None
    inlineShowFiltersView.value = false
    // The update is launched on Dispatchers.Default and not awaited, so the blur event below can
    // reach onBlur before the table update finishes.
    scope.launch(Dispatchers.Default) { table.updateTable() }
    // A blur carries no value, so Unit is passed.
    table.emit(page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

private fun onInlineTableSubmission(inlineRowFormSubmission: MutableState<Submission>, submission: Submission) {
    inlineRowFormSubmission.value = submission
}

private fun onInlineTableFocus(inlineRowFormFocus: MutableState<Boolean>, focused: Boolean) {
    inlineRowFormFocus.value = focused
}

private fun onInlineTableColumnIdToOpen(inlineColumnIdToOpen: MutableState<String>, id: String) {
    inlineColumnIdToOpen.value = id
}

private fun onInlineTableOpenedViaNavigation(inlineOpenedViaNavigation: MutableState<Boolean>, opened: Boolean) {
    inlineOpenedViaNavigation.value = opened
}

// ---- Inline Collection Callbacks ----

private fun onInlineCollectionOpen(inlineOpenable: MutableState<InlineOpenable>, collection: CollectionEditor) {
    inlineOpenable.value = InlineOpenable.Collection(collection)
}

/**
 * Closes the inline collection, hides its filters, refreshes the collection in the background and
 * reports a blur for it.
 */
private fun onInlineCollectionReset(
    scope: CoroutineScope,
    collection: CollectionEditor,
    inlineOpenable: MutableState<InlineOpenable>,
    inlineShowCollectionFiltersView: MutableState<Boolean>,
    page: Page,
    editor: DocumentEditor,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?
) {
    inlineOpenable.value = InlineOpenable.None
    inlineShowCollectionFiltersView.value = false
    // The update is launched on Dispatchers.Default and not awaited, so the blur event below can
    // reach onBlur before the collection update finishes.
    scope.launch(Dispatchers.Default) { collection.updateCollection() }
    collection.emit(page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

private fun onInlineCollectionSubmission(
    inlineCollectionRowFormSubmission: MutableState<Submission>,
    submission: Submission
) {
    inlineCollectionRowFormSubmission.value = submission
}

private fun onInlineCollectionFocus(inlineCollectionRowFormFocus: MutableState<Boolean>, focused: Boolean) {
    inlineCollectionRowFormFocus.value = focused
}

private fun onInlineCollectionColumnIdToOpen(inlineCollectionColumnIdToOpen: MutableState<String>, id: String) {
    inlineCollectionColumnIdToOpen.value = id
}

private fun onInlineCollectionOpenedViaNavigation(
    inlineCollectionOpenedViaNavigation: MutableState<Boolean>,
    opened: Boolean
) {
    inlineCollectionOpenedViaNavigation.value = opened
}

// ---- Inline Signature Callbacks ----

private fun onInlineSignatureOpen(inlineOpenable: MutableState<InlineOpenable>, signature: SignatureEditor) {
    inlineOpenable.value = InlineOpenable.Signature(signature)
}

private fun onInlineSignatureReset(
    signature: SignatureEditor,
    inlineOpenable: MutableState<InlineOpenable>,
    page: Page,
    editor: DocumentEditor,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?
) {
    // Unlike the table and collection resets, this launches no update; it only closes the view and
    // reports a blur.
    inlineOpenable.value = InlineOpenable.None
    signature.emit(page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

// ---- Inline Image Callbacks ----

private fun onInlineImageOpen(inlineOpenable: MutableState<InlineOpenable>, image: ImageEditor) {
    inlineOpenable.value = InlineOpenable.Image(image)
}

private fun onInlineImageChange(
    image: ImageEditor,
    page: Page,
    editor: DocumentEditor,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    value: List<*>
) {
    // The new image list goes out as a Change signal; in read-only mode no callback receives it.
    image.emit(page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Change(value))
}

private fun onInlineImageReset(
    image: ImageEditor,
    inlineOpenable: MutableState<InlineOpenable>,
    page: Page,
    editor: DocumentEditor,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?
) {
    // The view is closed before the blur goes out, so a blur handler already sees nothing open.
    inlineOpenable.value = InlineOpenable.None
    image.emit(page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

// ---- Inline Chart Callbacks ----

private fun onInlineChartOpen(inlineOpenable: MutableState<InlineOpenable>, chart: ChartEditor) {
    inlineOpenable.value = InlineOpenable.Chart(chart)
}

private fun onInlineChartReset(
    chart: ChartEditor,
    inlineOpenable: MutableState<InlineOpenable>,
    page: Page,
    editor: DocumentEditor,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?
) {
    inlineOpenable.value = InlineOpenable.None
    chart.emit(page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}
