/*
 * Renders one page of a document editor as a form. It stops early on an editor error or a missing
 * page, initialises the editor once, loads the page's field editors on a Default-dispatched scope,
 * and then shows either the scrolling field list or one field opened inline in its place.
 * Navigation requests from the editor are handled by an effect that either opens a table or
 * collection inline, or scrolls to a field and can focus it, and then clears the request. A single
 * inlineOpenable state picks the inline view, and it is reset to None whenever the page id
 * changes. Edits, focus and blur from the inline views go through ComponentEditor.emit, which
 * builds a field event and drops it in read-only mode. The private on* helpers write the same
 * inline state through MutableState holders, and their reset variants also emit a blur event.
 */
package telriren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import io.telriren.compose.Secrets
import telriren.collections.PageCollection
import telriren.collections.PageCollectionState
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.document.DocumentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.events.Target
import telriren.form.FormContext
import telriren.form.FormFilterDialogs
import telriren.form.FormInlineCollectionContent
import telriren.form.FormInlineImageContent
import telriren.form.FormInlineSignatureContent
import telriren.form.FormInlineChartContent
import telriren.form.FormInlineTableContent
import telriren.table.tools.rememberScrollPositionListState
import telriren.tooling.LoadingIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

// Sets up the remembered editor state, the effects that keep the form in sync with the
// document and navigation, and draws the page, its fields, or an inline editor opened
// from a field.
@Composable
fun Form(
    editor: DocumentEditor,
    mode: Mode? = Mode.fill,
    maxAllowedSizeMB: Int? = null,
    onUpload: (suspend ComponentEvent<AbstractFileEditor?>.() -> List<String?>?)? = null,
    onCapture: (suspend ComponentEvent<AbstractCompStringEditor?>.() -> String?)? = null,
    onBlur: (ComponentEvent<*>.() -> Unit)? = null,
    onFocus: (ComponentEvent<*>.() -> Unit)? = null,
    license: String? = Secrets.LICENSE,
    isPageDuplicateEnabled: Boolean = false,
    isPageDeleteEnabled: Boolean = false,
    singleClickRowEdit: Boolean = false,
    navigation: (@Composable PageCollection.(PageCollectionState) -> Unit)? = {
        formNavigation(
            isPageDuplicateEnabled,
            mode,
            isPageDeleteEnabled,
            this,
            it
        )
    },
    error: @Composable (Error.() -> Unit) = {},
    onFieldChange: (ComponentEvent<*>.() -> Unit)? = null,
    showUnsupportedFields: Boolean = false,
    showUnsupportedColumns: Boolean = true,
    showRowNumbers: Boolean = true,
    modifier: Modifier = Modifier,
    arrangement: Arrangement.Vertical = Arrangement.spacedBy(16.dp),
    contentPadding: PaddingValues? = PaddingValues(0.dp),
    inlineFields: Boolean = false
) {
    val licence = rememberLicence(license)
    val documentError = editor.error.watchAsState()
    // When the editor reports an error, only the caller's error slot is composed, with the error
    // as receiver, and the early return skips all page state and effects below.
    documentError?.run { error(this); return }
    // Keyed on editor.id, so the document is converted again only when a different editor id
    // arrives, not on every recomposition.
    val documentModel = remember(editor.id) { editor.toDocument() }
    // Get the file ID from the document model
    val fileId = remember(documentModel.id) {
        // Takes the first file's id, or an empty string when the document has no files, and it is
        // recomputed only when the document id changes.
        documentModel.files.firstOrNull()?.id ?: ""
    }
    val pageCollection = editor.pages
    val pageCollectionState = editor.pages.state.watchAsState()
    // Store the current page
    val page = pageCollectionState.page
    // Check if there is a page to display or not
    if (page == null) {
        Box(modifier = modifier) {
            // Shown instead of the form when the page collection has no current page, and the
            // return keeps the list state and effects below from being set up.
            Text("No page found in JoyDoc", modifier = Modifier.align(Alignment.Center))
        }
        return
    }
    // Hoisted list state for the current page. Keyed by page so the position
    // resets when the user navigates between pages — a new LazyListState starts
    // at firstVisibleItemIndex = 0.
    val listState = remember(page) { LazyListState() }
    // The lambda supplies the scope's context, so coroutines launched here run on
    // Dispatchers.Default. The scope is cancelled when Form leaves composition.
    val coroutineScope = rememberCoroutineScope { Dispatchers.Default }
    // Seeded from the editor, and again for each new editor, so an editor that is already
    // initialised loads fields on the first pass without waiting for init.
    var isEditorInitialized by remember(editor) { mutableStateOf(editor.isInitialized()) }
    // Keyed by page, so a page switch resets this to null and the loading indicator shows until
    // the load launched below finishes.
    var fields by remember(page) { mutableStateOf<List<ComponentEditor>?>(null) }
    // Tracks the previously-rendered page so we can emit a blur event on
    // the old page before the focus event fires on the new page during a
    // page transition.
    var previousPage by remember { mutableStateOf<Page?>(null) }
    // Inline navigation state — when a goto targets a Table or Collection field
    // while inlineFields is on, we swap into the table or collection row inline UI inside
    // the same `Form`.
    var inlineOpenable by remember { mutableStateOf<InlineOpenable>(InlineOpenable.None) }
    // Setup editor
    LaunchedEffect(editor) {
        // Runs only when the seed above was false. Setting the flag afterwards restarts the
        // field-loading effect, which is keyed on it.
        if (!editor.isInitialized()) {
            // Set initial data
            editor.init()
            isEditorInitialized = true
        }
    }
    // Sync license state to editor — gates collection fields in validation.
    val isInitialized = licence.isValid() && licence.claims["collectionField"] == true
    // Keyed on the boolean, so the editor flag is written again only when the licence result
    // flips.
    LaunchedEffect(isInitialized) {
        editor.includeCollectionFieldsInValidation = isInitialized
    }
    // Load the fields of the current page
    LaunchedEffect(page, isEditorInitialized) {
        // Before initialisation nothing is loaded and no page events fire. The effect runs again
        // once isEditorInitialized turns true.
        if (!isEditorInitialized) return@LaunchedEffect
        // Emit a page blur on the previous page and a page focus on the
        // newly-active page whenever the navigation crosses a page boundary.
        // This uses page.id rather than the positional scroll index so focus
        // events only fire on real page changes, not on within-page moves.
        val prev = previousPage
        // On the first pass prev is null, so the ids differ. A focus event fires for the first
        // page with no blur before it.
        if (prev?.id != page.id) {
            // The blur carries the old page, so it is sent before previousPage is overwritten.
            prev?.let { onBlur?.invoke(ComponentEvent.PageEvent.PageBlur(it)) }
            // Page boundary crossed — drop any open inline form.
            inlineOpenable = InlineOpenable.None
            onFocus?.invoke(ComponentEvent.PageEvent.PageFocus(page))
            previousPage = page
        }
        // The load runs on the remembered Default scope rather than in the effect's own coroutine.
        // The assignment goes to the fields state remembered for this page.
        coroutineScope.launch {
            fields = editor.fields.from(page.id)
        }
    }
    // Scroll the field list (and optionally focus into the field) for the pending
    // navigation target of the DocumentEditor.
    val gotoFieldRequest = editor.navigationTarget.watchAsState()
    // Keyed on the request value, so each new request runs this effect once. A null value means
    // nothing is pending.
    LaunchedEffect(gotoFieldRequest) {
        val req = gotoFieldRequest ?: return@LaunchedEffect
        // Inline routing: if the target index resolves to a Table or Collection field
        // and inlineFields is on, swap into the inline table/collection-row UI in place
        // rather than scrolling to the field.
        val fieldList = editor.fields.from(page.id)
        // getOrNull turns an out-of-range scroll index into null, so neither inline branch matches
        // and the code falls through to scrolling.
        val editorAtIndex = fieldList.getOrNull(req.scrollIndex)
        // Both inline branches clear the request before returning. The scroll and focus steps
        // below never run for a table or collection while inlineFields is on.
        if (inlineFields && editorAtIndex is TableEditor) {
            inlineOpenable = InlineOpenable.Table(editorAtIndex)
            editor.clearNavigationTarget()
            return@LaunchedEffect
        }
        if (inlineFields && editorAtIndex is CollectionEditor) {
            inlineOpenable = InlineOpenable.Collection(editorAtIndex)
            editor.clearNavigationTarget()
            return@LaunchedEffect
        }
        // The target field is already open inline — nothing to reopen.
        if (editorAtIndex?.id == inlineOpenable.fieldId) {
            editor.clearNavigationTarget()
            return@LaunchedEffect
        }
        // Any other open inline view is closed and dropped before the list scrolls, because the
        // list is only composed when no inline view is showing.
        inlineOpenable.close()
        inlineOpenable = InlineOpenable.None
        // Let the just-closed inline form leave composition before scrolling.
        yield()
        // Animated or instant scroll is chosen per request. Both suspend until the scroll
        // completes or the effect is cancelled.
        if (req.animate) {
            listState.animateScrollToItem(req.scrollIndex)
        } else {
            listState.scrollToItem(req.scrollIndex)
        }
        if (req.focus) {
            // Brief wait for the scroll to settle before issuing focus.
            delay(100)
        }
        if (req.focus) {
            // Focuses the editor found at the same index in the list fetched at the start of this
            // effect. An out-of-range index focuses nothing.
            fieldList.getOrNull(req.scrollIndex)?.focus()
        }
        // Reached on every scroll path, so a handled request is cleared whether or not it asked
        // for focus or animation.
        editor.clearNavigationTarget()
    }
    val visibleFieldPositions = remember(page) {
        // Keeps the first position for each field, because associateBy alone would keep the last.
        // For positions A@p1, A@p2, B@p3 the map is {A→p1, B→p3}.
        page.positions.distinctBy { it.field }.associateBy { it.field }
    }

    // Inline navigation state — whether an inline table or collection is open.
    val isInlineTable = inlineOpenable is InlineOpenable.Table
    // These two flags are the keys for the per-kind inline state below.
    val isInlineCollection = inlineOpenable is InlineOpenable.Collection

    // Each of these states is keyed on a flag flip. Opening a table turns isInlineTable from false
    // to true, so its filters view, submission (back to Pending), navigation flag, column id and
    // focus all start fresh. Closing it resets them again.
    var inlineShowFiltersView by remember(isInlineTable) { mutableStateOf(false) }
    var inlineShowCollectionFiltersView by remember(isInlineCollection) { mutableStateOf(false) }
    // Not keyed on the inline flags, so the table and collection scroll positions are kept across
    // closing and reopening.
    val inlineScrollPositionState = rememberScrollPositionListState("table")
    val inlineCollectionScrollPositionState = rememberScrollPositionListState("collection")
    var inlineRowFormSubmission by remember(isInlineTable) { mutableStateOf<Submission>(Submission.Pending) }
    var inlineCollectionRowFormSubmission by remember(isInlineCollection) { mutableStateOf<Submission>(Submission.Pending) }
    var inlineOpenedViaNavigation by remember(isInlineTable) { mutableStateOf(false) }
    var inlineCollectionOpenedViaNavigation by remember(isInlineCollection) { mutableStateOf(false) }
    var inlineColumnIdToOpen by remember(isInlineTable) { mutableStateOf<String?>(null) }
    var inlineCollectionColumnIdToOpen by remember(isInlineCollection) { mutableStateOf<String?>(null) }
    var inlineRowFormFocus by remember(isInlineTable) { mutableStateOf(false) }
    var inlineCollectionRowFormFocus by remember(isInlineCollection) { mutableStateOf(false) }

    // The callbacks are keys too. A caller that passes new lambda instances on each recomposition
    // causes a new FormContext each time.
    val formContext = remember(
        page, fileId, visibleFieldPositions, coroutineScope, mode, maxAllowedSizeMB, showUnsupportedColumns,
        singleClickRowEdit, showRowNumbers, licence, onUpload, onCapture, onFieldChange, onBlur, onFocus
    ) {
        FormContext(
            page,
            editor.id,
            editor.identifier,
            fileId,
            visibleFieldPositions,
            coroutineScope,
            mode,
            maxAllowedSizeMB,
            showUnsupportedColumns,
            singleClickRowEdit,
            showRowNumbers,
            licence,
            onUpload,
            onCapture,
            onFieldChange,
            onBlur,
            onFocus
        )
    }

    // Navigation is composed first, and each body branch takes weight(1f), so the body fills
    // whatever height is left below it.
    Column(modifier = modifier, verticalArrangement = arrangement) {
        // NAVIGATION
        navigation?.invoke(pageCollection, pageCollectionState)

        // Checked before any inline branch, so nothing inline is drawn while the page's fields are
        // still loading.
        if (fields == null) {
            LoadingIndicator(
                "Loading fields at ${page.name}",
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
        } else if (inlineFields && inlineOpenable is InlineOpenable.Table) {
            // INLINE TABLE ROW UI
            val table = (inlineOpenable as InlineOpenable.Table).editor
            // The close lambda hides the table filters and returns to the field list. Signals from
            // the inline rows are reported as events of the table field itself.
            FormInlineTableContent(
                formContext,
                table,
                Modifier.fillMaxWidth().weight(1f),
                inlineScrollPositionState,
                inlineRowFormSubmission,
                { inlineRowFormSubmission = it },
                inlineOpenedViaNavigation,
                { inlineOpenedViaNavigation = it },
                inlineColumnIdToOpen,
                { inlineColumnIdToOpen = it },
                inlineRowFormFocus,
                { inlineRowFormFocus = it },
                {
                    inlineShowFiltersView = false
                    inlineOpenable = InlineOpenable.None
                },
                { signal -> table.emit(page, editor, fileId, visibleFieldPositions, mode, onFieldChange, onFocus, onBlur, signal) },
                { inlineShowFiltersView = true }
            )
        } else if (inlineFields && inlineOpenable is InlineOpenable.Collection) {
            // INLINE COLLECTION ROW UI
            val collection = (inlineOpenable as InlineOpenable.Collection).editor
            // Same shape as the table call, except that the filter-opening callback comes before
            // the signal callback here.
            FormInlineCollectionContent(
                formContext,
                collection,
                Modifier.fillMaxWidth().weight(1f),
                inlineCollectionScrollPositionState,
                inlineCollectionRowFormSubmission,
                { inlineCollectionRowFormSubmission = it },
                inlineCollectionOpenedViaNavigation,
                { inlineCollectionOpenedViaNavigation = it },
                inlineCollectionColumnIdToOpen,
                { inlineCollectionColumnIdToOpen = it },
                inlineCollectionRowFormFocus,
                { inlineCollectionRowFormFocus = it },
                {
                    inlineShowCollectionFiltersView = false
                    inlineOpenable = InlineOpenable.None
                },
                { inlineShowCollectionFiltersView = true },
                { signal -> collection.emit(page, editor, fileId, visibleFieldPositions, mode, onFieldChange, onFocus, onBlur, signal) }
            )
        } else if (inlineFields && inlineOpenable is InlineOpenable.Signature) {
            // INLINE SIGNATURE UI
            val sigEditor = (inlineOpenable as InlineOpenable.Signature).editor
            // Unlike the table, collection and image views, it receives no FormContext, only the
            // size limit and its two callbacks.
            FormInlineSignatureContent(
                sigEditor,
                Modifier.fillMaxWidth().weight(1f),
                maxAllowedSizeMB,
                { inlineOpenable = InlineOpenable.None },
                { signal -> sigEditor.emit(page, editor, fileId, visibleFieldPositions, mode, onFieldChange, onFocus, onBlur, signal) },
            )
        } else if (inlineFields && inlineOpenable is InlineOpenable.Image) {
            // INLINE IMAGE UI
            val imgEditor = (inlineOpenable as InlineOpenable.Image).editor
            // The image view reports only new value lists, and each one is sent as a Change signal
            // on the image field.
            FormInlineImageContent(
                formContext,
                imgEditor,
                Modifier.fillMaxWidth().weight(1f),
                { inlineOpenable = InlineOpenable.None },
                { values: List<*> -> imgEditor.emit(page, editor, fileId, visibleFieldPositions, mode, onFieldChange, onFocus, onBlur, Signal.Change(values)) },
            )
        } else if (inlineFields && inlineOpenable is InlineOpenable.Chart) {
            val chartEditor = (inlineOpenable as InlineOpenable.Chart).editor
            // The chart is read-only when its editor is disabled or when the whole form is in
            // readonly mode.
            val isReadonly = chartEditor.disabled || mode == Mode.readonly
            FormInlineChartContent(
                chartEditor,
                Modifier.fillMaxWidth().weight(1f),
                isReadonly,
                { inlineOpenable = InlineOpenable.None },
                { signal -> chartEditor.emit(page, editor, fileId, visibleFieldPositions, mode, onFieldChange, onFocus, onBlur, signal) },
            )
        } else {
            // The null case was handled by the first branch. fields is a delegated var, so it
            // cannot be smart-cast, hence the assertion. The five inline-open callbacks passed to
            // Components are null when inlineFields is false.
            val resolvedFields = fields!!
            // Components for a Page
            Components(
                resolvedFields,
                mode,
                page,
                5,
                editor.id,
                editor.identifier,
                fileId,
                "",
                true,
                Origin.User,
                arrangement,
                showUnsupportedFields,
                showUnsupportedColumns,
                true,
                showRowNumbers,
                licence,
                Modifier.fillMaxWidth().weight(1f),
                contentPadding,
                listState,
                maxAllowedSizeMB,
                singleClickRowEdit,
                onUpload,
                null,
                onCapture,
                onFieldChange,
                onBlur,
                onFocus,
                if (inlineFields) { { table: TableEditor -> inlineOpenable = InlineOpenable.Table(table) } } else null,
                if (inlineFields) { { collection: CollectionEditor -> inlineOpenable = InlineOpenable.Collection(collection) } } else null,
                if (inlineFields) { { signature: SignatureEditor -> inlineOpenable = InlineOpenable.Signature(signature) } } else null,
                if (inlineFields) { { image: ImageEditor -> inlineOpenable = InlineOpenable.Image(image) } } else null,
                if (inlineFields) { { chart: ChartEditor -> inlineOpenable = InlineOpenable.Chart(chart) } } else null
            )
        }

        // Filter dialogs for the inline table and collection editors.
        if (inlineFields) {
            // Composed only in inline mode. Each dialog gets its editor only while that kind is
            // the open inline view, and null otherwise.
            FormFilterDialogs(
                formContext,
                (inlineOpenable as? InlineOpenable.Table)?.editor,
                inlineShowFiltersView,
                { inlineShowFiltersView = false },
                (inlineOpenable as? InlineOpenable.Collection)?.editor,
                inlineShowCollectionFiltersView,
                { inlineShowCollectionFiltersView = false },
            )
        }
    }
}

/** Builds the field event for [signal] and hands it to the matching callback, unless the form is read-only. */
internal fun <T> ComponentEditor.emit(
    page: Page,
    documentEditor: DocumentEditor,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    signal: Signal<T>
): Unit? = emit(
    page,
    documentEditor.id,
    documentEditor.identifier,
    fileId,
    fieldPositionMap,
    mode,
    onFieldChange,
    onFocus,
    onBlur,
    signal
)

/** The same for a form that knows only the document's ids. */
internal fun <T> ComponentEditor.emit(
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    signal: Signal<T>
): Unit? {
    // A field with no entry in the position map gets an empty position id.
    val fieldPositionId = fieldPositionMap[component.id]?.id ?: ""
    // The target is chosen from the signal kind before the mode check, so the event is built even
    // when it is then dropped.
    val target = when (signal) {
        is Signal.Change -> Target.FieldUpdate.value
        is Signal.Focus -> Target.FieldFocus.value
        is Signal.Blur -> Target.FieldBlur.value
    }
    val event = ComponentEvent.FieldEvent(
        this, page, documentId, documentIdentifier, fileId = fileId, fieldPositionId = fieldPositionId, target = target
    )
    // In readonly mode no callback is invoked and null is returned.
    if (mode == Mode.readonly) return null
    // Returns the callback's Unit, or null when the matching callback is missing.
    return when (signal) {
        is Signal.Change -> onFieldChange?.invoke(event)
        is Signal.Focus -> onFocus?.invoke(event)
        is Signal.Blur -> onBlur?.invoke(event)
    }
}

// ---- Inline Table Callbacks ----

private fun onInlineTableOpen(inlineOpenable: MutableState<InlineOpenable>, table: TableEditor) {
    // Opening a table replaces whatever inline view was open, because inlineOpenable holds one
    // value.
    inlineOpenable.value = InlineOpenable.Table(table)
}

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
    // The inline view and its filters are closed first.
    inlineOpenable.value = InlineOpenable.None
    inlineShowFiltersView.value = false
    // The table update runs on Dispatchers.Default in the given scope. The blur below is emitted
    // without waiting for it.
    scope.launch(Dispatchers.Default) { table.updateTable() }
    // The blur is reported for the table field as a whole, and it is dropped in readonly mode like
    // any other emit.
    table.emit(page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

private fun onInlineTableSubmission(inlineRowFormSubmission: MutableState<Submission>, submission: Submission) {
    // Stores the submission state that the inline row form reads.
    inlineRowFormSubmission.value = submission
}

private fun onInlineTableFocus(inlineRowFormFocus: MutableState<Boolean>, focused: Boolean) {
    // Stores whether the inline row form should take focus.
    inlineRowFormFocus.value = focused
}

private fun onInlineTableColumnIdToOpen(inlineColumnIdToOpen: MutableState<String>, id: String) {
    // Stores the column id the inline table should open.
    inlineColumnIdToOpen.value = id
}

private fun onInlineTableOpenedViaNavigation(inlineOpenedViaNavigation: MutableState<Boolean>, opened: Boolean) {
    // Records whether the inline table was opened by a navigation request.
    inlineOpenedViaNavigation.value = opened
}

// ---- Inline Collection Callbacks ----

private fun onInlineCollectionOpen(inlineOpenable: MutableState<InlineOpenable>, collection: CollectionEditor) {
    // Replaces any open inline view with this collection.
    inlineOpenable.value = InlineOpenable.Collection(collection)
}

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
    // Mirrors the table reset. The view and filters close, the update runs on Dispatchers.Default,
    // and the blur is emitted without waiting.
    inlineOpenable.value = InlineOpenable.None
    inlineShowCollectionFiltersView.value = false
    // updateCollection is launched rather than awaited, so it can still be running after this
    // function returns.
    scope.launch(Dispatchers.Default) { collection.updateCollection() }
    collection.emit(page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

private fun onInlineCollectionSubmission(
    inlineCollectionRowFormSubmission: MutableState<Submission>,
    submission: Submission
) {
    // Stores the collection row form's submission state.
    inlineCollectionRowFormSubmission.value = submission
}

private fun onInlineCollectionFocus(inlineCollectionRowFormFocus: MutableState<Boolean>, focused: Boolean) {
    // Stores whether the collection row form should take focus.
    inlineCollectionRowFormFocus.value = focused
}

private fun onInlineCollectionColumnIdToOpen(inlineCollectionColumnIdToOpen: MutableState<String>, id: String) {
    // Stores the column id the inline collection should open.
    inlineCollectionColumnIdToOpen.value = id
}

private fun onInlineCollectionOpenedViaNavigation(
    inlineCollectionOpenedViaNavigation: MutableState<Boolean>,
    opened: Boolean
) {
    // Records whether the inline collection was opened by a navigation request.
    inlineCollectionOpenedViaNavigation.value = opened
}

// ---- Inline Signature Callbacks ----

private fun onInlineSignatureOpen(inlineOpenable: MutableState<InlineOpenable>, signature: SignatureEditor) {
    // Replaces any open inline view with this signature.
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
    // Closes the signature view and then reports a blur for the field. There are no filters or
    // update step here.
    inlineOpenable.value = InlineOpenable.None
    signature.emit(page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

// ---- Inline Image Callbacks ----

private fun onInlineImageOpen(inlineOpenable: MutableState<InlineOpenable>, image: ImageEditor) {
    // Replaces any open inline view with this image.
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
    // Wraps the new value list in a Change signal. In readonly mode the change is dropped.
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
    // Closes the image view and reports a blur for the image field.
    inlineOpenable.value = InlineOpenable.None
    image.emit(page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

// ---- Inline Chart Callbacks ----

private fun onInlineChartOpen(inlineOpenable: MutableState<InlineOpenable>, chart: ChartEditor) {
    // Replaces any open inline view with this chart.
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
    // Closes the chart view and reports a blur for the chart field, which is dropped in readonly
    // mode.
    inlineOpenable.value = InlineOpenable.None
    chart.emit(page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}
