package telriren.page

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.Page
import telriren.collections.PageCollectionState

/** Chooses the current page; duplicates (with or without values) and deletes pages when enabled. */
@Composable
fun JoyPageSelector(
    state: PageCollectionState,
    isDuplicateEnabled: Boolean,
    onDuplicate: (Page, Boolean) -> Unit,
    onNavigate: (Page) -> Unit,
    isDeleteEnabled: Boolean,
    onDelete: (Page) -> Unit,
    modifier: Modifier = Modifier,
): Unit = TODO()
