package telriren.collection.filter

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.table.Column

/** A filter card: the column chooser, a delete button and the value [content]. */
@Composable
fun JoyFilterCard(
    column: Column,
    onColumnSelected: (Column) -> Unit,
    columns: List<Column>,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
): Unit = TODO()

/** The sort card: the column chooser, a delete button and the order [content]. */
@Composable
fun JoySortCard(
    column: Column,
    onColumnSelected: (Column) -> Unit,
    columns: List<Column>,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
): Unit = TODO()

/** Opens the filter view; marked while filters or a sort are on. */
@Composable
fun OpenFiltersButton(isFilterActive: Boolean, onFilter: () -> Unit, modifier: Modifier = Modifier): Unit = TODO()
