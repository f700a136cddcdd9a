package telriren.editors.table

import telriren.table.Column

/** How a sorter orders rows. */
enum class Sort { Ascending, Descending }

/** A sorter or a filter of one column. */
sealed class ColumnTransformer(val id: String, val column: Column)

/** Orders rows by [column]. */
class ColumnSorter(id: String, column: Column, var sort: Sort = Sort.Ascending) : ColumnTransformer(id, column)

/** Keeps the rows whose [column] matches [value]; a null value keeps every row. */
class ColumnFilter<T>(id: String, column: Column, val value: T? = null) : ColumnTransformer(id, column)

/** What a table's filter view shows, and whether applied filters or a sort are on. */
data class TableFilterState(
    val isActive: Boolean,
    val sorter: ColumnSorter?,
    val filters: List<ColumnFilter<*>>,
    val sortColumns: List<Column>,
    val filterColumns: List<Column>,
    val canAddSorter: Boolean,
    val canAddFilter: Boolean,
)
