package telriren.dropdown

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The menu of the selected rows: edit, delete, insert below, move up and down, each when allowed. */
@Composable
fun RowMoreDropDown(
    modifier: Modifier = Modifier,
    selectedRowsCount: Int,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    canInsert: Boolean,
    canDelete: Boolean = true,
    canEdit: Boolean = true,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onInsert: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
): Unit = TODO()
