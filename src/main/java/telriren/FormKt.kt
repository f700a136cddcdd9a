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
import telriren.form.FormContext
import telriren.form.FormFilterDialogs
import telriren.form.FormInlineCollectionContent
import telriren.form.FormInlineImageContent
import telriren.form.FormInlineSignatureContent
import telriren.form.FormInlineChartContent
import telriren.form.FormInlineTableContent
import telriren.table.tools.rememberScrollPositionListState
import telriren.tooling.LoadingIndicator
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
    // When the editor reports an error, only the error slot is drawn; the early return skips every
    // remember, effect and layout below.
    documentError?.run { error(this); return }
    // Built once per editor id; a different editor instance with the same id reuses this model.
    val documentModel = remember(editor.id) { editor.toDocument() }
    // Get the file ID from the document model
    val fileId = remember(documentModel.id) {
        // Only the first file's id is used; a document without files gives an empty string.
        documentModel.files.firstOrNull()?.id ?: ""
    }
    val pageCollection = editor.pages
    val livePageCollect = editor.pages.state.watchAsState()
    // Store the current page
    val page = livePageCollect.page
    // Check if there is a page to display or not
    if (page == null) {
        // With no current page, only this message is drawn and none of the effects below are set
        // up.
        Box(modifier = modifier) {
            Text("No page found in JoyDoc", modifier = Modifier.align(Alignment.Center))
        }
        return
    }
    // Hoisted list state for the current page. Keyed by page so the position
    // resets when the user navigates between pages — a new LazyListState starts
    // at firstVisibleItemIndex = 0.
    val listState = remember(page) { LazyListState() }
    val coroutineScope = rememberCoroutineScope { Dispatchers.Default }
    // Seeded from the editor, so an editor that is already initialised loads fields on the first
    // pass without waiting for init.
    var isEditorInitialized by remember { mutableStateOf(editor.isInitialized()) }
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
        if (!editor.isInitialized()) {
            // Set initial data
            editor.init()
            isEditorInitialized = true
        }
    }
    // Sync license state to editor — gates collection fields in validation.
    val isInitialized = licence.isValid() && licence.claims["collectionField"] == true
    LaunchedEffect(isInitialized) {
        editor.includeCollectionFieldsInValidation = isInitialized
    }
    // Load the fields of the current page
    LaunchedEffect(page, isEditorInitialized) {
        // Until init finishes, fields stays null and the loading indicator shows.
        if (!isEditorInitialized) return@LaunchedEffect
        // Emit a page blur on the previous page and a page focus on the
        // newly-active page whenever the navigation crosses a page boundary.
        // This uses page.id rather than the positional scroll index so focus
        // events only fire on real page changes, not on within-page moves.
        val prev = previousPage
        // On the first run prev is null, so only PageFocus fires. If a page object changes but
        // keeps its id, no blur or focus is sent and any open inline form stays open.
        if (prev?.id != page.id) {
            prev?.let { onBlur?.invoke(ComponentEvent.PageEvent.PageBlur(it)) }
            // Page boundary crossed — drop any open inline form.
            inlineOpenable = InlineOpenable.None
            onFocus?.invoke(ComponentEvent.PageEvent.PageFocus(page))
            previousPage = page
        }
        // Runs on the Default-dispatched form scope; the result lands in fields, which
        // remember(page) reset to null for the new page.
        coroutineScope.launch {
            fields = editor.fields.from(page.id)
        }
    }
    // Scroll the field list (and optionally focus into the field) for the pending
    // navigation target of the DocumentEditor.
    val gotoFieldRequest = editor.navigationTarget.watchAsState()
    LaunchedEffect(gotoFieldRequest) {
        val req = gotoFieldRequest ?: return@LaunchedEffect
        // Inline routing: if the target index resolves to a Table or Collection field
        // and inlineFields is on, swap into the inline table/collection-row UI in place
        // rather than scrolling to the field.
        val fieldList = editor.fields.from(page.id)
        // The same scrollIndex serves as an index into this page's field list and as the
        // LazyColumn item index, so the two must line up one to one. An out-of-range index yields
        // null, and no inline routing happens.
        val editorAtIndex = fieldList.getOrNull(req.scrollIndex)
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
        // Close the current inline entry before dropping it, so it can release what it holds
        // before the scroll runs.
        inlineOpenable.close()
        inlineOpenable = InlineOpenable.None
        // Let the just-closed inline form leave composition before scrolling.
        yield()
        if (req.animate) {
            listState.animateScrollToItem(req.scrollIndex)
        } else {
            listState.scrollToItem(req.scrollIndex)
        }
        // The 100 ms wait applies only when focus is requested; plain scroll requests finish
        // without delay.
        if (req.focus) {
            // Brief wait for the scroll to settle before issuing focus.
            delay(100)
        }
        if (req.focus) {
            fieldList.getOrNull(req.scrollIndex)?.focus()
        }
        // Cleared on every path. The request then turns null, the effect runs again, and it stops
        // at the null check instead of replaying the scroll.
        editor.clearNavigationTarget()
    }
    val visibleFieldPositions = remember(page) {
        // distinctBy keeps the first position of each field, so the map has one entry per field
        // even when a field is placed more than once.
        page.positions.distinctBy { it.field }.associateBy { it.field }
    }

    // Inline navigation state — whether an inline table or collection is open.
    val isInlineTable = inlineOpenable is InlineOpenable.Table
    val isInlineCollection = inlineOpenable is InlineOpenable.Collection

    // These row-form states are keyed on whether an inline table is open, so they reset when it
    // opens or closes. Going from one inline table straight to another keeps them, because the key
    // stays true.
    var inlineShowFiltersView by remember(isInlineTable) { mutableStateOf(false) }
    var inlineShowCollectionFiltersView by remember(isInlineCollection) { mutableStateOf(false) }
    // Not keyed, so the inline scroll positions survive the inline view closing and reopening.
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

    // Rebuilt whenever any listed input changes, so inline content always reads the current page,
    // mode and callbacks.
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

    Column(modifier = modifier, verticalArrangement = arrangement) {
        // NAVIGATION
        navigation?.invoke(pageCollection, livePageCollect)

        // The null check comes before the inline branches, so no inline view is drawn until the
        // page's fields have loaded.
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
                    // Closing also hides the filter dialog, so it does not stay up over the field
                    // list.
                    inlineShowFiltersView = false
                    inlineOpenable = InlineOpenable.None
                },
                { signal -> table.emit(page, editor, fileId, visibleFieldPositions, mode, onFieldChange, onFocus, onBlur, signal) },
                { inlineShowFiltersView = true }
            )
        } else if (inlineFields && inlineOpenable is InlineOpenable.Collection) {
            // INLINE COLLECTION ROW UI
            val collection = (inlineOpenable as InlineOpenable.Collection).editor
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
            FormInlineImageContent(
                formContext,
                imgEditor,
                Modifier.fillMaxWidth().weight(1f),
                { inlineOpenable = InlineOpenable.None },
                { values: List<*> -> imgEditor.emit(page, editor, fileId, visibleFieldPositions, mode, onFieldChange, onFocus, onBlur, Signal.Change(values)) },
            )
        } else if (inlineFields && inlineOpenable is InlineOpenable.Chart) {
            val chartEditor = (inlineOpenable as InlineOpenable.Chart).editor
            // Read-only if either the chart field is disabled or the whole form is in readonly
            // mode.
            val isReadonly = chartEditor.disabled || mode == Mode.readonly
            FormInlineChartContent(
                chartEditor,
                Modifier.fillMaxWidth().weight(1f),
                isReadonly,
                { inlineOpenable = InlineOpenable.None },
                { signal -> chartEditor.emit(page, editor, fileId, visibleFieldPositions, mode, onFieldChange, onFocus, onBlur, signal) },
            )
        } else {
            // Non-null here because the first branch handles the null case.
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
