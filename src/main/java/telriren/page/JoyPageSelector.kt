/*
 * Renders a row for choosing and managing pages. A bordered surface names the current page and
 * opens a menu of all pages; picking one closes the menu and calls onNavigate. Optional duplicate
 * and delete buttons always act on the current page. Duplicate first opens its own menu asking
 * whether values are copied, then passes true or false to onDuplicate. Each menu keeps its own
 * open flag, which is reset by dismissal and by every choice.
 */
package telriren.page

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import telriren.Page
import telriren.collections.PageCollectionState
import telriren.utils.DELETE
import telriren.utils.DUPLICATE
import telriren.utils.OptionList
import telriren.utils.PAGE_POSITION
import telriren.utils.SELECT

/** Chooses the current page; duplicates (with or without values) and deletes pages when enabled. */
@Composable
fun JoyPageSelector(
    state: PageCollectionState,
    isDuplicateEnabled: Boolean,
    onDuplicate: (Page, Boolean) -> Unit,
    onNavigate: (Page) -> Unit,
    isDeleteEnabled: Boolean,
    onDelete: (Page) -> Unit,
) {
    // Without a current page the composable returns before drawing anything, so the duplicate and
    // delete buttons vanish too.
    val current = state.page ?: return
    var pagesShown by remember { mutableStateOf(false) }
    var duplicateShown by remember { mutableStateOf(false) }

    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the picker all the width the optional buttons leave, and the Box
        // anchors the page menu under it.
        Box(modifier = Modifier.weight(1f)) {
            Surface(
                onClick = { pagesShown = true },
                modifier = Modifier.fillMaxWidth().testTag("$SELECT-pages"),
                shape = MaterialTheme.shapes.extraSmall,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                Row(
                    modifier = Modifier.heightIn(min = 48.dp).padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Long names are cut to one line with an ellipsis so the arrow icon keeps its
                    // place.
                    Text(current.name, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Icon(Icons.Filled.ArrowDropDown, contentDescription = "Pages")
                }
            }
            DropdownMenu(expanded = pagesShown, onDismissRequest = { pagesShown = false }) {
                // The tick goes by id, so two pages with the same name are still told apart.
                state.pages.forEach { page ->
                    OptionList(
                        name = page.name,
                        selected = page.id == current.id,
                        innerContent = null,
                        modifier = Modifier.testTag("$PAGE_POSITION-${page.id}"),
                    ) {
                        // The menu is closed before onNavigate is called.
                        pagesShown = false
                        onNavigate(page)
                    }
                }
            }
        }
        if (isDuplicateEnabled) {
            Box {
                IconButton(onClick = { duplicateShown = true }, modifier = Modifier.testTag(DUPLICATE)) {
                    Icon(Icons.Filled.ContentCopy, contentDescription = "Duplicate page")
                }
                DropdownMenu(expanded = duplicateShown, onDismissRequest = { duplicateShown = false }) {
                    // The choice becomes the Boolean of onDuplicate: true here, false for the item
                    // below.
                    DropdownMenuItem(text = { Text("With values") }, onClick = {
                        duplicateShown = false
                        onDuplicate(current, true)
                    })
                    DropdownMenuItem(text = { Text("Without values") }, onClick = {
                        duplicateShown = false
                        onDuplicate(current, false)
                    })
                }
            }
        }
        if (isDeleteEnabled) {
            // Delete calls onDelete with the current page directly, with no menu in between.
            IconButton(onClick = { onDelete(current) }, modifier = Modifier.testTag("$DELETE-page")) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete page")
            }
        }
    }
}
