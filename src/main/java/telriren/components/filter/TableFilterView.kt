/*
 * Builds the table filter screen. TableFilterView wires TableFilterState's values and
 * TableFilter's methods into JoyFiltersContent, so each card edit goes straight to filter and
 * Apply only calls filter.apply before closing. The other composables here draw a header bar, a
 * scrolling card list, a sort toggle and a value editor per column type. A capture passed in as
 * onCapture is handed a scratch text editor whose host ignores every value change.
 */
package telriren.components.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import telriren.Field
import telriren.IdentityGenerator
import telriren.collection.filter.ChoiceMenu
import telriren.editors.collection.TableFilter
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.components.EditorHost
import telriren.editors.table.ColumnFilter
import telriren.editors.table.ColumnSorter
import telriren.editors.table.Sort
import telriren.editors.table.TableFilterState
import telriren.utils.CANCEL
import telriren.utils.CAPTURE
import telriren.utils.JoyButton
import telriren.utils.SELECT

/**
 * JoyFiltersContent over [filter]: apply, Clear (disableTableFilters), add, change and remove the
 * sort and filters. [tableSelector] sits above the cards.
 */
@Composable
fun TableFilterView(
    id: String,
    filter: TableFilter,
    tableFilterState: TableFilterState,
    modifier: Modifier = Modifier,
    onCapture: (suspend (AbstractCompStringEditor) -> String)?,
    tableSelector: @Composable () -> Unit = {},
    onClear: () -> Unit,
    onClosed: () -> Unit,
) {
    // The editor a capture is asked for: a scratch text editor that belongs to no document.
    val source = remember(id) { AbstractCompStringEditor(Field("$id-filter", "text", "Filter"), ScratchHost) }
    // onApply applies first and only then calls done, so the view closes with the new filters in
    // place. A null onCapture stays null; otherwise it is wrapped to hand the capture the
    // remembered source.
    JoyFiltersContent(
        id = id,
        modifier = modifier,
        isActive = tableFilterState.isActive,
        onApply = { done ->
            filter.apply()
            done()
        },
        onClear = onClear,
        canAddSorter = tableFilterState.canAddSorter,
        canAddFilter = tableFilterState.canAddFilter,
        onAddSorter = filter::addSorter,
        onAddFilter = filter::addFilter,
        sorter = tableFilterState.sorter,
        filters = tableFilterState.filters,
        sortColumns = tableFilterState.sortColumns,
        filterColumns = tableFilterState.filterColumns,
        onSelectColumn = { transformer, column -> filter.selectColumn(transformer, column) },
        onRemoveSorter = filter::removeSorter,
        onRemoveFilter = filter::removeFilter,
        onUpdateFilterValue = filter::updateFilterValue,
        onCapture = onCapture?.let { capture -> suspend { capture(source) } },
        tableSelector = tableSelector,
        onClose = onClosed
    )
}

/** The host of the filter's scratch editor: its value goes nowhere. */
private object ScratchHost : EditorHost {
    override val identity = IdentityGenerator.default
    /**
     * Every value change is dropped, for any row or column.
     */
    override fun onValueChange(editor: ComponentEditor, value: Any?, rowId: String?, columnId: String?) = Unit
}

/** The top bar of the filter view: cancel, [clearButton], apply. */
@Composable
fun JoyFilterHeader(
    id: String,
    modifier: Modifier,
    onApply: () -> Unit,
    onCancel: () -> Unit,
    clearButton: @Composable () -> Unit,
) {
    // The caller's modifier gets 8dp padding, with 8dp between items.
    Row(
        modifier = modifier.padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tags include id, for example "$id-$CANCEL" and "$id-apply", so two filter views on one
        // screen stay apart.
        IconButton(onClick = onCancel, modifier = Modifier.testTag("$id-$CANCEL")) {
            Icon(Icons.Default.Close, contentDescription = "Cancel")
        }
        Text("Filters", style = MaterialTheme.typography.titleMedium)
        // The weighted spacer pushes clearButton and Apply to the end of the bar.
        Spacer(Modifier.weight(1f))
        clearButton()
        JoyButton(onClick = onApply, modifier = Modifier.testTag("$id-apply")) {
            Text("Apply")
        }
    }
}

/** The sort card, then one card per filter. */
@Composable
fun JoyFilterList(
    sorter: ColumnSorter?,
    filters: List<ColumnFilter<*>>,
    modifier: Modifier,
    sorterCard: @Composable (ColumnSorter) -> Unit,
    filterCard: @Composable (Int, ColumnFilter<*>) -> Unit,
) {
    // The card list scrolls on its own remembered scroll state.
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Without a sorter no sort card is drawn; the filters follow in list order.
        sorter?.let { sorterCard(it) }
        filters.forEachIndexed { index, filter ->
            key(filter.id) {
                filterCard(index, filter)
            }
        }
    }
}

/** Switches a sort between ascending and descending. */
@Composable
fun JoySortButton(sort: Sort, onSortChange: (Sort) -> Unit, modifier: Modifier) {
    // Any value other than Ascending shows and acts as descending.
    val ascending = sort == Sort.Ascending
    TextButton(
        onClick = { onSortChange(if (ascending) Sort.Descending else Sort.Ascending) },
        modifier = modifier
    ) {
        Icon(if (ascending) Icons.Default.ArrowUpward else Icons.Default.ArrowDownward, contentDescription = null)
        Text(if (ascending) "Ascending" else "Descending")
    }
}

/**
 * The value of a filter by its column type: text (with capture through [onImageCapture]), number,
 * or an option of a dropdown or multi-select.
 */
@Composable
fun JoyFilterComponent(
    transformer: ColumnFilter<*>,
    modifier: Modifier,
    onImageCapture: (suspend () -> String)?,
    onChange: (Any) -> Unit,
) {
    val column = transformer.column
    // Types other than text, number, dropdown and multiSelect draw nothing.
    when (column.type) {
        "text" -> {
            // Launched captures are cancelled when the field leaves composition.
            val scope = rememberCoroutineScope()
            // Kept per filter and column: a filter moved to another column starts empty.
            var text by remember(transformer.id, column.id) { mutableStateOf(transformer.value?.toString().orEmpty()) }
            // Every keystroke is sent on, so the filter value follows the text exactly.
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    onChange(it)
                },
                singleLine = true,
                placeholder = { Text("Value") },
                trailingIcon = onImageCapture?.let { capture ->
                    {
                        IconButton(
                            onClick = {
                                scope.launch {
                                    // The captured text replaces what was typed and is sent as the
                                    // new value.
                                    text = capture()
                                    onChange(text)
                                }
                            },
                            modifier = Modifier.testTag("$CAPTURE-${transformer.id}")
                        ) {
                            Icon(Icons.Outlined.CameraAlt, contentDescription = "Capture")
                        }
                    }
                },
                modifier = modifier.fillMaxWidth()
            )
        }
        "number" -> {
            var text by remember(transformer.id, column.id) {
                // A value that is not a Double starts the field empty.
                val number = transformer.value as? Double
                // Whole values drop the fraction: 3.0 shows "3", while 2.5 shows "2.5".
                mutableStateOf(number?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }.orEmpty())
            }
            OutlinedTextField(
                value = text,
                onValueChange = { value ->
                    // Only text that reads as a number, or is on its way to one, is taken.
                    if (value.matches(Regex("-?\\d*\\.?\\d*"))) {
                        // For example, "-" and "1." pass the pattern and are shown. "-" sends
                        // nothing because it does not parse, "1." sends 1.0, and "1a" is refused,
                        // leaving the text unchanged.
                        text = value
                        value.toDoubleOrNull()?.let(onChange)
                    }
                },
                singleLine = true,
                placeholder = { Text("Value") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = modifier.fillMaxWidth()
            )
        }
        "dropdown", "multiSelect" -> {
            // Deleted options are neither listed nor shown as the selected label.
            val options = column.options.filterNot { it.deleted }
            // The button shows the label of the option whose id equals the filter value, or
            // "Select". Items are tagged SELECT plus the option id, and a pick sends the option
            // id, not its label.
            ChoiceMenu(
                selected = options.firstOrNull { it.id == transformer.value }?.value ?: "Select",
                choices = options,
                id = { it.id },
                label = { it.value },
                modifier = modifier.fillMaxWidth(),
                itemTag = SELECT,
                onChoose = { onChange(it.id) }
            )
        }
    }
}
