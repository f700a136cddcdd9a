/*
 * Keeps a draft sort and draft filters in published state, while a separate applied pair decides
 * how rows are arranged. Edits replace the draft through draft. apply copies the draft into
 * applied, disable clears both, and each then calls onApplied so the owner redraws. arrange is
 * where applied acts on rows: filters first, then the single sort.
 */
package telriren.editors.collection

import cinematic.Live
import cinematic.MutableLive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import telriren.editors.table.ColumnFilter
import telriren.editors.table.ColumnSorter
import telriren.editors.table.ColumnTransformer
import telriren.editors.table.RowManager
import telriren.editors.table.Sort
import telriren.editors.table.TableFilterState
import telriren.table.Column

/**
 * The sort and filters of one table (in a collection, of one table schema). Sorters and filters
 * are edited as a draft; [apply] puts the draft on the displayed rows, [disable] clears both.
 */
class TableFilter internal constructor(
    val id: String,
    val title: String,
    columns: List<Column>,
    private val newId: () -> String,
    private val onApplied: () -> Unit,
) {
    /**
     * Only text, number and dropdown columns can be sorted; multiSelect columns can also be
     * filtered.
     */
    private val sortColumns = columns.filter { it.type in sortable }
    private val filterColumns = columns.filter { it.type in filterable }
    /**
     * The sort and filters in force, kept apart from the draft so that edits take effect only on
     * apply.
     */
    private var applied: Pair<Pair<Column, Sort>?, List<ColumnFilter<*>>> = null to emptyList()

    /**
     * Declared after applied and the column lists, which stateOf reads.
     */
    private val live = MutableLive(stateOf(null, emptyList()))
    val state: Live<TableFilterState> = live

    private fun stateOf(sorter: ColumnSorter?, filters: List<ColumnFilter<*>>) = TableFilterState(
        isActive = applied.first != null || applied.second.isNotEmpty(),
        sorter = sorter,
        filters = filters,
        sortColumns = sortColumns,
        filterColumns = filterColumns,
        canAddSorter = sorter == null && sortColumns.isNotEmpty(),
        canAddFilter = filters.size < filterColumns.size,
    )

    /**
     * Each parameter defaults to the current draft, so a bare call republishes it with isActive
     * recomputed from applied.
     */
    private fun draft(sorter: ColumnSorter? = live.value.sorter, filters: List<ColumnFilter<*>> = live.value.filters) {
        live.value = stateOf(sorter, filters)
    }

    fun addSorter() {
        // Starts on the first sortable column, and does nothing when there is none.
        sortColumns.firstOrNull()?.let { draft(sorter = ColumnSorter(newId(), it)) }
    }

    /** Adds a filter on the first column that has none yet. */
    fun addFilter() {
        // Each filterable column takes at most one filter, and nothing is added once all are used.
        val used = live.value.filters.map { it.column.id }.toSet()
        filterColumns.firstOrNull { it.id !in used }?.let {
            draft(filters = live.value.filters + ColumnFilter<Any>(newId(), it))
        }
    }

    /** Points [transformer] at [column]; a filter that changes column loses its value. */
    fun selectColumn(transformer: ColumnTransformer, column: Column) = when (transformer) {
        is ColumnSorter -> draft(sorter = ColumnSorter(transformer.id, column, transformer.sort))
        is ColumnFilter<*> -> draft(filters = live.value.filters.map {
            // The replacement keeps the filter's id but starts with no value.
            if (it.id == transformer.id) ColumnFilter<Any>(it.id, column) else it
        })
    }

    fun removeSorter() = draft(sorter = null)

    fun removeFilter(id: String) = draft(filters = live.value.filters.filterNot { it.id == id })

    fun updateFilterValue(filter: ColumnFilter<*>, value: Any) = draft(filters = live.value.filters.map {
        if (it.id == filter.id) ColumnFilter(it.id, it.column, value) else it
    })

    /** Puts the draft on the rows: filters without a value are left out. */
    fun apply() {
        val sorter = live.value.sorter
        // Filters with a null or blank value are left out of applied, so an empty filter never
        // hides rows; they stay in the draft.
        applied = sorter?.let { it.column to it.sort } to live.value.filters.filter { !isBlank(it.value) }
        draft()
        onApplied()
    }

    /** Clears the draft and the applied sort and filters. */
    fun disable() {
        applied = null to emptyList()
        draft(null, emptyList())
        onApplied()
    }

    /** [rows] as the applied filters and sort show them. */
    internal fun arrange(rows: List<RowManager>): List<RowManager> {
        // With a descending number sort and keys 3, none and 1, the valued rows sort to 1, 3,
        // reverse to 3, 1, and the row without a key goes last.
        val (sort, filters) = applied
        // A row must match every filter; with no filters, all rows stay.
        val kept = rows.filter { row -> filters.all { matches(row, it) } }
        val (column, order) = sort ?: return kept
        // Rows without a value go last in either order.
        val (valued, empty) = kept.partition { sortKey(it, column) != null }
        val sorted = valued.sortedWith { a, b -> compareValues(sortKey(a, column), sortKey(b, column)) }
        return (if (order == Sort.Descending) sorted.reversed() else sorted) + empty
    }

    private fun isBlank(value: Any?) = value == null || value.toString().isBlank()

    private fun matches(row: RowManager, filter: ColumnFilter<*>): Boolean {
        val cell = row.row.cells[filter.column.id]
        val wanted = filter.value.toString()
        // Numbers compare as doubles, so filter 2 matches a cell of 2.0; multiSelect needs the
        // value among the cell's items; dropdown needs an exact match; other types match a
        // case-insensitive substring, so ab matches CAB.
        return when (filter.column.type) {
            "number" -> (cell as? JsonPrimitive)?.doubleOrNull == wanted.toDoubleOrNull()
            "multiSelect" -> (cell as? JsonArray).orEmpty().any { (it as? JsonPrimitive)?.contentOrNull == wanted }
            "dropdown" -> (cell as? JsonPrimitive)?.contentOrNull == wanted
            else -> (cell as? JsonPrimitive)?.contentOrNull.orEmpty().contains(wanted, ignoreCase = true)
        }
    }

    private fun sortKey(row: RowManager, column: Column): Comparable<*>? {
        // A missing or non-primitive cell has no key and sorts last.
        val cell = row.row.cells[column.id] as? JsonPrimitive ?: return null
        return when (column.type) {
            "number" -> cell.doubleOrNull
            "dropdown" -> column.options.firstOrNull { it.id == cell.contentOrNull }?.value?.lowercase()
            else -> cell.contentOrNull?.lowercase()
        }
    }

    private companion object {
        val sortable = setOf("text", "number", "dropdown")
        val filterable = setOf("text", "number", "dropdown", "multiSelect")
    }
}
