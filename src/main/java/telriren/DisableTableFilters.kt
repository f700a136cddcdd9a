/*
 * Disables the table editor's whole filter set rather than one selected filter.
 */
package telriren

import telriren.editors.table.TableEditor

internal fun disableTableFilters(
    table: TableEditor
) {
    table.filters.disable()
}
