/*
 * Renders a panel for editing a table's sorter and filters: a header with apply and cancel actions
 * and an optional clear button, centred buttons for adding a sorter or a filter, and a list of
 * cards, one for the sorter and one for each filter. The caller owns all of this state, and every
 * edit is handed back through the callbacks, with one exception: a sort-direction change is
 * written straight onto the sorter transformer. Applying sets a local loading flag, which shows a
 * dimmed overlay with a spinner. The flag stays set until the caller invokes the completion lambda
 * it was given, which then clears the flag and closes the panel.
 */
package telriren.components.filter

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FabPosition
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.collection.filter.JoyFilterCard
import telriren.collection.filter.JoySortCard
import telriren.editors.table.ColumnFilter
import telriren.editors.table.ColumnSorter
import telriren.editors.table.ColumnTransformer
import telriren.table.Column
import telriren.utils.JoyButton

/**
 * onApply receives a completion lambda and must call it once the apply work ends. If it never
 * does, the loading overlay stays up and onClose is never reached. The index passed to each filter
 * card is used only to build its test tags.
 */
@Composable
fun JoyFiltersContent(
    id: String,
    modifier: Modifier,
    isActive: Boolean,
    onApply: (onComplete: () -> Unit) -> Unit,
    onClear: () -> Unit,
    canAddSorter: Boolean,
    canAddFilter: Boolean,
    onAddSorter: () -> Unit,
    onAddFilter: () -> Unit,
    sorter: ColumnSorter?,
    filters: List<ColumnFilter<*>>,
    sortColumns: List<Column>,
    filterColumns: List<Column>,
    onSelectColumn: (sorter: ColumnTransformer, column: Column) -> Unit,
    onRemoveSorter: () -> Unit,
    onRemoveFilter: (id: String) -> Unit,
    onUpdateFilterValue: (ColumnFilter<*>, Any) -> Unit,
    onCapture: (suspend () -> String)? = null,
    tableSelector: @Composable () -> Unit = {},
    onClose: () -> Unit,
) {
    // This is remembered state, so it survives recomposition. It is true only from the moment
    // apply starts until the caller invokes the completion lambda.
    val isLoading = remember { mutableStateOf(false) }

    // The 90% size and the large-shape clip come before then(modifier), so the caller's modifier
    // is applied on top of them rather than replacing them.
    Box(
        modifier = Modifier
            .fillMaxSize(0.9f)
            .clip(MaterialTheme.shapes.large)
            .then(modifier),
        contentAlignment = Alignment.TopStart
    ) {
        // The Scaffold lays out the header at the top, the add buttons centred as a floating
        // action area, and the card column in the remaining space.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                val onApplyAction = remember(onApply, onClose) {
                    {
                        // The flag is raised before onApply is called, so the overlay appears even
                        // when the caller finishes its work asynchronously. If the caller calls
                        // back synchronously, the flag goes true and then false within the same
                        // call.
                        isLoading.value = true
                        // The completion lambda clears the loading flag first and then closes the
                        // panel, so onClose runs only after the overlay is switched off.
                        onApply {
                            isLoading.value = false
                            onClose()
                        }
                    }
                }
                JoyFilterHeader(
                    id = id,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("filters-$id"),
                    onApply = onApplyAction,
                    onCancel = onClose,
                    clearButton = {
                        if (isActive) {
                            // Clear is composed only while isActive is true. When no filter state
                            // is active, the header gets an empty slot.
                            JoyButton(
                                onClick = onClear,
                                shape = CircleShape,
                                modifier = Modifier.testTag("filter-clear-$id")
                            ) {
                                Text("Clear")
                            }
                        }
                    }
                )
            },
            floatingActionButton = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // canAddSorter drives both visibility and enabled. This means that while the
                    // button animates out, it is already disabled and cannot be clicked.
                    AnimatedVisibility(visible = canAddSorter) {
                        JoyButton(
                            onClick = onAddSorter,
                            enabled = canAddSorter,
                            shape = CircleShape,
                            modifier = Modifier.testTag("$id-sorter-add")
                        ) {
                            Text("+ Sort")
                        }
                    }
                    // Unlike the sorter button, this one stays on screen at all times and is only
                    // disabled when canAddFilter is false.
                    JoyButton(
                        onClick = onAddFilter,
                        enabled = canAddFilter,
                        shape = CircleShape,
                        modifier = Modifier.testTag("$id-filter-add")
                    ) {
                        Text("+ Filter")
                    }
                }
            },
            floatingActionButtonPosition = FabPosition.Center,
            content = { innerPadding ->
                Column(
                    modifier = Modifier.padding(innerPadding),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {

                    // The caller's table selector slot is drawn above the sorter and filter cards
                    // and shares the column's 4dp spacing.
                    tableSelector()

                    // The 72dp bottom padding leaves room below the last card, so the centred
                    // floating buttons do not sit over it.
                    JoyFilterList(
                        sorter = sorter,
                        filters = filters,
                        modifier = Modifier.padding(bottom = 72.dp),
                        sorterCard = { transformer ->
                            val sortingOption =
                                remember(transformer.sort) { mutableStateOf(transformer.sort) }
                            JoySortCard(
                                column = transformer.column,
                                onColumnSelected = remember(onSelectColumn, transformer) {
                                    { onSelectColumn(transformer, it) }
                                },
                                columns = sortColumns,
                                onDeleteClick = onRemoveSorter,
                                modifier = Modifier
                                    .padding(6.dp)
                                    .testTag("$id-sorter-card"),
                                content = {
                                    JoySortButton(
                                        sort = sortingOption.value,
                                        onSortChange = remember(
                                            sortingOption,
                                            transformer
                                        ) {
                                            {
                                                // The local state is updated so the sort button
                                                // redraws at once. It is keyed on transformer.sort,
                                                // so a change to sort made elsewhere resets it on
                                                // the next recomposition.
                                                sortingOption.value = it
                                                // The new direction is written straight onto the
                                                // transformer instead of going through a callback,
                                                // so the caller learns of it only by reading the
                                                // transformer later, for example when applying.
                                                transformer.sort = it
                                            }
                                        },
                                        modifier = Modifier.testTag("$id-sort-button")
                                    )
                                }
                            )
                        },
                        filterCard = { index, transformer ->
                            JoyFilterCard(
                                column = transformer.column,
                                onColumnSelected = remember(onSelectColumn, transformer) {
                                    { onSelectColumn(transformer, it) }
                                },
                                columns = filterColumns,
                                onDeleteClick = remember(onRemoveFilter, transformer) {
                                    { onRemoveFilter(transformer.id) }
                                },
                                modifier = Modifier.testTag("$id-filter-card-$index"),
                                content = {
                                    JoyFilterComponent(
                                        transformer = transformer,
                                        modifier = Modifier.testTag("$id-filter-component-$index"),
                                        onImageCapture = onCapture,
                                        remember(onUpdateFilterValue, transformer) {
                                            { onUpdateFilterValue(transformer, it) }
                                        }
                                    )

                                }
                            )
                        }
                    )

                }

            }
        )

        // The overlay is declared after the Scaffold inside the same Box, so it is drawn over the
        // whole panel. Its surface colour at 0.8 alpha leaves the content faintly visible
        // underneath.
        if (isLoading.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)),
                contentAlignment = Alignment.Center
            ) {
                // The spinner is fixed at 48dp and centred by the overlay Box. It shows for
                // exactly as long as isLoading is true.
                CircularProgressIndicator(
                    modifier = Modifier.size(48.dp)
                )
            }
        }
    }
}
