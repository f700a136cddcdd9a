/*
 * Manages one table row: a cell editor per column, seeded from the row's stored cells, plus one
 * child TableEditor per nested schema for a collection row. The manager is its cells' EditorHost,
 * so each edit updates row first and then goes to the owning table. watchCells keeps the validity
 * state current while it runs, and toRow assembles the row with its children.
 */
package telriren.editors.table

import cinematic.Live
import cinematic.MutableLive
import kotlinx.coroutines.awaitCancellation
import kotlinx.serialization.json.JsonElement
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.components.EditorHost
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.image.ImageEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.number.NumberEditor
import telriren.editors.signature.SignatureEditor
import telriren.table.Cell
import telriren.table.Column
import telriren.table.Row
import telriren.tools.validation.Valid

/** Whether every cell of a row passes its column's rules. */
data class RowManagerState(val allCellsValid: Boolean)

/** One row of a table: its cell editors, and for a collection row its child tables. */
class RowManager internal constructor(row: Row, val table: TableEditor) : EditorHost {
    /**
     * Reassigned with a copy on each cell edit, which keeps the cells current for toRow and for a
     * bulk submit.
     */
    var row: Row = row
        private set

    /**
     * Keyed by column id, the key that find and setCells look up.
     */
    private val cells: Map<String, ComponentEditor> = table.component.columns.associate { it.id to cellEditor(it) }

    /** One child table per schema of a collection table, in schema order. */
    internal val children: List<TableEditor> = table.component.tables.map { schema ->
        table.childTable(schema, row.children[schema.id].orEmpty(), this)
    }

    /**
     * Follows cell changes only while watchCells runs.
     */
    private val live = MutableLive(RowManagerState(allCellsValid()))
    val state: Live<RowManagerState> = live

    override val identity get() = table.host.identity

    /** The cell editor of [columnId], or null when the table has no such column. */
    fun find(columnId: String): ComponentEditor? = cells[columnId]

    /** Moves the open row form to the displayed row before this one. */
    fun prev() = step(-1)

    /** Moves the open row form to the displayed row after this one. */
    fun next() = step(1)

    private fun step(by: Int) {
        val rows = table.rows.state.value.displaying()
        // With a, b, c displayed, next from c asks for index 3 and does nothing. A row that is not
        // displayed has index -1, so next opens the first displayed row and prev does nothing.
        rows.getOrNull(rows.indexOfFirst { it.row.id == row.id } + by)?.let { table.edit(it) }
    }

    override fun onValueChange(editor: ComponentEditor, value: Any?, rowId: String?, columnId: String?) {
        // Updated before the table is told, so the table sees the new cell.
        row = row.copy(cells = row.cells + (editor.id to editor.toJson()))
        table.onCellChange(this, editor, value)
    }

    /** Keeps [state] in step with the cells' validity until cancelled. */
    internal suspend fun watchCells() {
        // Recomputed first, to catch changes made before watching began.
        live.value = RowManagerState(allCellsValid())
        val watchers = cells.values.map { cell ->
            cell.state.watchLazily { live.value = RowManagerState(allCellsValid()) }
        }
        try {
            awaitCancellation()
        } finally {
            // Also runs on cancellation, so no watcher outlives the coroutine.
            watchers.forEach { it.stop() }
        }
    }

    /**
     * Reads each cell's current state directly, so the result holds even while nobody watches; a
     * row without columns counts as valid.
     */
    internal fun allCellsValid() = cells.values.all { it.state.value.validity == Valid }

    /** The row as stored, its child tables' rows included. */
    internal fun toRow(): Row =
        row.copy(children = children.associate { child ->
            child.component.id to child.rows.state.value.all.map { it.toRow() }
        })

    internal fun setCells(values: Map<String, JsonElement>, origin: Origin) =
        values.forEach { (id, value) -> cells[id]?.setJson(value, origin) }

    private fun cellEditor(column: Column): ComponentEditor {
        // The cell starts from the row's JSON for its column; text and any unlisted type get the
        // plain string editor.
        val cell = Cell(column, row.cells[column.id])
        return when (column.type) {
            "number" -> NumberEditor(cell, this)
            "dropdown" -> DropdownEditor(cell, this)
            "multiSelect" -> MultiSelectEditor(cell, this)
            "image" -> ImageEditor(cell, this)
            "signature" -> SignatureEditor(cell, this)
            else -> AbstractCompStringEditor(cell, this)
        }
    }
}
