/*
 * Draws a more-actions icon button, badged with the number of selected rows, that opens a dropdown
 * of row actions. Only actions whose flag is true are listed, always in the same order: edit,
 * delete, insert below, move up, move down. Whether the menu is open lives in remembered local
 * state, so the caller supplies only the flags and the callbacks.
 */
package telriren.dropdown

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import telriren.utils.COUNT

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
) {
    // Survives recomposition; it starts closed and changes only through the button, a dismissal or
    // a pick.
    var expanded by remember { mutableStateOf(false) }
    // Each action shows only when allowed; a pick runs it and closes the menu.
    val actions = listOfNotNull(
        ("Edit" to onEdit).takeIf { canEdit },
        ("Delete" to onDelete).takeIf { canDelete },
        ("Insert Below" to onInsert).takeIf { canInsert },
        ("Move Up" to onMoveUp).takeIf { canMoveUp },
        ("Move Down" to onMoveDown).takeIf { canMoveDown },
    )
    Box {
        // The caller's modifier goes on the button, not on the surrounding Box that anchors the
        // menu.
        IconButton(onClick = { expanded = true }, modifier = modifier) {
            // The badge shows the count as given, zero included; the COUNT test tag lets tests
            // read it.
            BadgedBox(badge = { Badge { Text("$selectedRowsCount", modifier = Modifier.testTag(COUNT)) } }) {
                Icon(Icons.Filled.MoreVert, contentDescription = "Row actions")
            }
        }
        // A dismissal closes the menu without running any action.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The menu is closed before the action runs; with every flag false the list is empty
            // and the menu opens with no items.
            actions.forEach { (name, action) ->
                DropdownMenuItem(text = { Text(name) }, onClick = {
                    expanded = false
                    action()
                })
            }
        }
    }
}
