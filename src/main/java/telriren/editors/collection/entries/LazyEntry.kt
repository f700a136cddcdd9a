/*
 * CollectionEditor produces these entries in display order: a table header, then its rows, then
 * the child tables of each expanded row under that row.
 */
package telriren.editors.collection.entries

import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor

/** One item of a collection's flattened list: a table's header or one of its rows. */
sealed class LazyEntry {
    /**
     * A row entry uses its row id; a table entry uses the table id, prefixed with the parent row
     * id for child tables.
     */
    abstract val id: String
    abstract val table: TableEditor
    /**
     * Nesting depth: 0 for the root table and its rows, and one more for each level of child
     * table.
     */
    abstract val level: Int
    abstract val hidden: Boolean
}

/** A row of [table], [number] counting from 1 among the rows shown. */
data class RowEntry(
    override val id: String,
    val manager: RowManager,
    override val table: TableEditor,
    override val level: Int,
    val number: Int,
    val expanded: Boolean,
    val isValid: Boolean,
    override val hidden: Boolean,
) : LazyEntry()

/** The header of [table]: the root table, or a child table under an expanded row. */
data class TableEntry(
    override val id: String,
    override val table: TableEditor,
    override val level: Int,
    val isValid: Boolean,
    override val hidden: Boolean,
) : LazyEntry()
