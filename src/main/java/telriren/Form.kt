package telriren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import telriren.collections.PageCollection
import telriren.collections.PageCollectionState
import telriren.editors.components.ComponentEditor
import telriren.editors.document.DocumentEditor
import telriren.editors.utils.Submission
import telriren.page.JoyPageSelector

/**
 * The default callbacks answer at once. onUpload hands back an empty string and onCapture hands
 * back null, so a request still completes when the caller supplies neither.
 */
@Composable
fun Form(
    editor: DocumentEditor,
    mode: Mode = Mode.fill,
    maxAllowedSizeMB: Int? = null,
    onUpload: (List<Component.FileAttachment>, Function1<String, Unit>) -> Unit = { _, update -> update("") },
    onCapture: (Component.Field, (File?) -> Unit) -> Unit = { _, update -> update(null) },
    onBlur: (Component.Field?) -> Unit = { },
    onFocus: (Component.Field?) -> Unit = { },
    license: String = "com.telriren.sdk",
    isPageDuplicateEnabled: Boolean = false,
    isPageDeleteEnabled: Boolean = false,
    singleClickRowEdit: Boolean = false,
    navigation: ((ViewMode, String?, String?, JoyRowFormIntent?) -> Unit)? = null,
    error: ((ViewMode, String, String?) -> Unit)? = null,
    onFieldChange: ((Component.Field?) -> Unit)? = null,
    showUnsupportedFields: Boolean = false,
    showUnsupportedColumns: Boolean = false,
    showRowNumbers: Boolean = true,
    modifier: Modifier = Modifier,
    arrangement: Arrangement.Vertical = Arrangement.Top,
    contentPadding: PaddingValues = PaddingValues(),
    inlineFields: Boolean = false,
) {

    // This state survives recomposition but resets when Form leaves the composition. The table and
    // collection variants below are held in separate variables, one set per kind.
    var isEditorInitialized by remember { mutableStateOf(false) }
    var fields by remember { mutableStateOf<List<ComponentEditor>>(emptyList()) }
    var previousPage by remember { mutableStateOf<Page?>(null) }
    var inlineOpenable by remember { mutableStateOf<InlineOpenable?>(null) }
    var inlineShowFiltersView by remember { mutableStateOf(false) }
    var inlineShowCollectionFiltersView by remember { mutableStateOf(false) }
    var inlineRowFormSubmission by remember { mutableStateOf<Submission?>(null) }
    var inlineCollectionRowFormSubmission by remember { mutableStateOf<Submission?>(null) }
    var inlineOpenedViaNavigation by remember { mutableStateOf(false) }
    var inlineCollectionOpenedViaNavigation by remember { mutableStateOf(false) }
    var inlineColumnIdToOpen by remember { mutableStateOf<String?>(null) }
    var inlineCollectionColumnIdToOpen by remember { mutableStateOf<String?>(null) }

    // Page selector is only shown when there are pages; duplicate and delete are disabled in readonly mode.
    val pageSelector: @Composable (PageCollection, PageCollectionState) -> Unit = { navigator, state ->
        if (state.pages.isNotEmpty()) {
            // Each callback is remembered per navigator, so recompositions reuse the same lambdas
            // until a different PageCollection is passed in. A duplicate keeps the source page's
            // name, and keepValues is passed through unchanged.
            JoyPageSelector(
                state,
                isDuplicateEnabled = (isPageDuplicateEnabled && mode != Mode.readonly),
                onDuplicate = remember(navigator) { { page, keepValues -> navigator.duplicate(page, page.name, keepValues) } },
                onNavigate = remember(navigator) { { page -> navigator.navigate(page) } },
                isDeleteEnabled = (isPageDeleteEnabled && mode != Mode.readonly),
                onDelete = remember(navigator) { { page -> navigator.delete(page) } },
            )
        }
    }
}
