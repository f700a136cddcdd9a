/*
 * Card and menu composables for the filter view's sort and filter rows. Both public cards hand
 * everything to TransformerCard, which puts a ChoiceMenu of columns and a delete button above the
 * caller's content. The cards hold no column state: a pick only goes out through onColumnSelected,
 * and the menu keeps showing column.title until the caller recomposes with the new column.
 * ChoiceMenu keeps only its own open/closed flag. OpenFiltersButton switches its look on
 * isFilterActive, and both looks call the same onFilter.
 */
package telriren.collection.filter

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FilterAlt
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import telriren.table.Column
import telriren.utils.COLUMN
import telriren.utils.DELETE

/** A filter card: the column chooser, a delete button and the value [content]. */
@Composable
fun JoyFilterCard(
    column: Column,
    onColumnSelected: (Column) -> Unit,
    columns: List<Column>,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = TransformerCard(column, onColumnSelected, columns, onDeleteClick, modifier, content)

/** The sort card: the column chooser, a delete button and the order [content]. */
@Composable
fun JoySortCard(
    column: Column,
    onColumnSelected: (Column) -> Unit,
    columns: List<Column>,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = TransformerCard(column, onColumnSelected, columns, onDeleteClick, modifier, content)

/**
 * Both public cards render through this one body, so a layout change here reaches filter and sort
 * cards alike.
 */
@Composable
private fun TransformerCard(
    column: Column,
    onColumnSelected: (Column) -> Unit,
    columns: List<Column>,
    onDeleteClick: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // fillMaxWidth is added to the caller's modifier, so every card spans the list's width
    // whatever modifier it was given.
    Card(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the chooser all the width the delete button leaves. Its button
                // is tagged COLUMN, and with the default itemTag each item is tagged COLUMN plus
                // the column id.
                ChoiceMenu(
                    selected = column.title,
                    choices = columns,
                    id = { it.id },
                    label = { it.title },
                    modifier = Modifier.weight(1f).testTag(COLUMN),
                    onChoose = onColumnSelected
                )
                // Deleting is left wholly to the caller; the card removes nothing itself.
                IconButton(onClick = onDeleteClick, modifier = Modifier.testTag(DELETE)) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Delete")
                }
            }
            // The caller's value editor sits under the chooser row, at full card width minus the
            // 8dp padding.
            content()
        }
    }
}

/**
 * A button showing [selected] that opens a menu of [choices]; each item is tagged with the
 * button's tag and the choice's [id], and picking one calls [onChoose].
 */
@Composable
internal fun <T> ChoiceMenu(
    selected: String,
    choices: List<T>,
    id: (T) -> String,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    itemTag: String = COLUMN,
    onChoose: (T) -> Unit,
) {
    // Remembered per ChoiceMenu call site, so each card's menu opens and closes on its own and
    // starts closed.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // The weighted label ellipsizes on one line, so the arrow stays visible for long
            // titles.
            Text(selected, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
        }
        // A tap outside the menu or a back press closes it without calling onChoose.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // An empty choices list opens an empty menu. Each item closes the menu before onChoose
            // runs; for example, itemTag SELECT and id "o2" give the tag "$SELECT-o2".
            choices.forEach { choice ->
                DropdownMenuItem(
                    text = { Text(label(choice)) },
                    onClick = {
                        expanded = false
                        onChoose(choice)
                    },
                    modifier = Modifier.testTag("$itemTag-${id(choice)}")
                )
            }
        }
    }
}

/** Opens the filter view; marked while filters or a sort are on. */
@Composable
fun OpenFiltersButton(isFilterActive: Boolean, onFilter: () -> Unit, modifier: Modifier = Modifier) {
    // Active shows a filled tonal button with a filled icon, inactive a plain one; both call the
    // same onFilter.
    if (isFilterActive) {
        FilledTonalIconButton(onClick = onFilter, modifier = modifier) {
            Icon(Icons.Filled.FilterAlt, contentDescription = "Filters on")
        }
    } else {
        IconButton(onClick = onFilter, modifier = modifier) {
            Icon(Icons.Outlined.FilterAlt, contentDescription = "Filters")
        }
    }
}
