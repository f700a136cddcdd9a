/*
 * Draws the form's page selector from a page collection's state, forwarding navigate, duplicate
 * and delete to the PageCollection.
 */
package telriren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import telriren.collections.PageCollection
import telriren.collections.PageCollectionState
import telriren.page.JoyPageSelector

/**
 * The default page selector of a form: shown only when there are pages; duplicate and delete are
 * disabled in readonly mode.
 */
@Composable
fun formNavigation(
    isPageDuplicateEnabled: Boolean,
    mode: Mode?,
    isPageDeleteEnabled: Boolean,
    navigator: PageCollection,
    state: PageCollectionState,
) {
    // A null mode counts as fillable here, so duplicate and delete are then governed by their
    // flags alone.
    if (state.pages.isNotEmpty()) {
        // Each callback is remembered per navigator, so recompositions reuse the same lambdas
        // until a different PageCollection is passed in. A duplicate keeps the source page's
        // name, and keepValues is passed through unchanged.
        JoyPageSelector(
            state,
            isDuplicateEnabled = (isPageDuplicateEnabled && mode != Mode.readonly),
            onDuplicate = remember(navigator) {
                { page, keepValues -> navigator.duplicate(page, page.name, keepValues) }
            },
            onNavigate = remember(navigator) { { page -> navigator.navigate(page) } },
            isDeleteEnabled = (isPageDeleteEnabled && mode != Mode.readonly),
            onDelete = remember(navigator) { { page -> navigator.delete(page) } },
        )
    }
}
