package telriren.components.filter

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.editors.collection.TableFilter
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.table.ColumnFilter
import telriren.editors.table.ColumnSorter
import telriren.editors.table.Sort
import telriren.editors.table.TableFilterState

/**
 * JoyFiltersContent over [filter]: apply, Clear (disableTableFilters), add, change and remove the
 * sort and filters. [tableSelector] sits above the cards.
 */
@Composable
fun TableFilterView(
    _id: String,
    filter: TableFilter,
    tableFilterState: TableFilterState,
    modifier: Modifier = Modifier,
    onCapture: (suspend (AbstractCompStringEditor) -> String)?,
    tableSelector: @Composable () -> Unit = {},
    onClear: () -> Unit,
    onClosed: () -> Unit,
): Unit = TODO()

/** The top bar of the filter view: cancel, [hasActiveFilters] (the Clear button), apply. */
@Composable
fun JoyFilterHeader(id: String, modifier: Modifier, onApply: () -> Unit, onCancel: () -> Unit, hasActiveFilters: @Composable () -> Unit): Unit = TODO()

/** The sort card, then one card per filter. */
@Composable
fun JoyFilterList(
    sorter: ColumnSorter?,
    filters: List<ColumnFilter<*>>,
    modifier: Modifier,
    sorterCard: @Composable (ColumnSorter) -> Unit,
    filterCard: @Composable (Int, ColumnFilter<*>) -> Unit,
): Unit = TODO()

/** Switches a sort between ascending and descending. */
@Composable
fun JoySortButton(sort: Sort, onSortChange: (Sort) -> Unit, modifier: Modifier): Unit = TODO()

/**
 * The value of a filter by its column type: text (with capture through [onImageCapture]), number,
 * or an option of a dropdown or multi-select.
 */
@Composable
fun JoyFilterComponent(transformer: ColumnFilter<*>, modifier: Modifier, onImageCapture: (suspend () -> String)?, onChange: (Any) -> Unit): Unit = TODO()
