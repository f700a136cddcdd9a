/*
 * Edits a table field, or one child table of a collection row, as a list of RowManagers with its
 * own selection, row form and goto requests, each published through a Live. Every row change
 * replaces the private list all, then changed or onCellChange republishes rows and validity and
 * reports to the host. The row form holds one of the rows, or, for a bulk edit, a blank RowManager
 * outside all whose filled cells submit copies into each selected row. rowsOf and rowJson convert
 * rows to and from JSON, children included.
 */
package telriren.editors.table

import cinematic.Live
import cinematic.MutableLive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import telriren.Decorator
import telriren.Field
import telriren.editors.collection.TableFilter
import telriren.editors.components.ComponentEditor
import telriren.editors.components.EditorHost
import telriren.editors.utils.Submission
import telriren.table.Column
import telriren.table.Row
import telriren.tools.validation.ComponentValidity
import telriren.tools.validation.ComponentValidityState
import telriren.tools.validation.Invalid
import telriren.tools.validation.Valid
import telriren.tools.visibility.Visibility

/** A table: its columns, its rows in document order, and the row open in the row form. */
data class TableEditorState(
    val visibility: Visibility,
    override val validity: ComponentValidity,
    val columns: List<Column>,
    val rows: List<RowManager>,
    val form: RowManager?,
) : ComponentValidityState

/** The rows of a table: [all] in document order, [displaying] as the applied filters and sort show them. */
class RowsState internal constructor(val all: List<RowManager>, private val filter: TableFilter) {
    fun displaying(): List<RowManager> = filter.arrange(all)
}

/** A pending goto into a table or collection: the row to scroll to, and whether to open its form. */
data class GotoRowTarget(
    val rowIndex: Int,
    val animate: Boolean,
    val rowManager: RowManager?,
    val openRowForm: Boolean,
    val focus: Boolean,
    val columnId: String?,
)

/**
 * The editor of a table field, or of one child table of a collection row ([parentRow]). A
 * collection's tables of one schema share their [filters] through [filterOf].
 */
class TableEditor internal constructor(
    component: Field,
    host: EditorHost,
    rows: List<Row>,
    internal val parentRow: RowManager?,
    private val filterOf: ((Field) -> TableFilter)?,
) : ComponentEditor(component, host) {
    /**
     * A top-level table reads its rows from the field's value and has no parent row and no shared
     * filter.
     */
    internal constructor(component: Field, host: EditorHost) :
        this(component, host, rowsOf(component.value), null, null)

    /**
     * Without a shared filter the table makes its own, whose change callback republishes the rows.
     */
    val filters: TableFilter = filterOf?.invoke(component)
        ?: TableFilter(component.id, component.title, component.columns, host.identity::generate) { updateTable() }

    val rowDecorators: List<Decorator> get() = component.rowDecorators

    /**
     * Always replaced by a new list and never mutated in place, so published states keep the list
     * they were given.
     */
    private var all: List<RowManager> = rows.map { RowManager(it, this) }

    private val live = MutableLive(TableEditorState(visibility, validity(), component.columns, all, null))
    override val state: Live<TableEditorState> = live

    private val rowsLive = MutableLive(RowsState(all, filters))
    private val selectedLive = MutableLive(emptyList<String>())
    private val gotoLive = MutableLive<GotoRowTarget?>(null)

    val rows = Rows()
    val selectedRowIds: Live<List<String>> = selectedLive
    val gotoRowTarget: Live<GotoRowTarget?> = gotoLive

    /** Row operations; moving is off while filters or a sort are on. */
    inner class Rows {
        val state: Live<RowsState> = rowsLive

        fun append(): RowManager = insert(all.size)

        /** Adds a row below [id]; null when no row has that id. */
        fun appendAfter(id: String): RowManager? =
            all.indexOfFirst { it.row.id == id }.takeIf { it >= 0 }?.let { insert(it + 1) }

        fun delete(ids: List<String>) {
            val gone = ids.toSet()
            all = all.filterNot { it.row.id in gone }
            selectedLive.value = selectedLive.value.filterNot { it in gone }
            // A null form has a null id, which is never in gone, so only a form open on a deleted
            // row closes.
            if (live.value.form?.row?.id in gone) close()
            changed(ids, null)
        }

        fun up(id: String) = move(id, -1)

        fun down(id: String) = move(id, 1)

        private fun move(id: String, by: Int) {
            // While filters or a sort are on, the displayed order is not all's order, so moves are
            // refused.
            if (filters.state.value.isActive) return
            val from = all.indexOfFirst { it.row.id == id }
            val to = from + by
            if (from < 0 || to !in all.indices) return
            // Removes the row, then inserts it at the target: down(a) on a, b, c gives b, a, c,
            // while up(a) is refused because -1 is outside the list.
            all = all.toMutableList().apply { add(to, removeAt(from)) }
            // The row now at the target is the moved one.
            changed(id, all[to].row.id)
        }

        private fun insert(index: Int): RowManager {
            // A new row gets a fresh id from the host's identity.
            val manager = RowManager(Row(host.identity.generate()), this@TableEditor)
            all = all.toMutableList().apply { add(index, manager) }
            changed(manager.row, manager.row.id)
            return manager
        }
    }

    fun select(rowId: String, selected: Boolean) {
        // Removing first keeps an id from being listed twice.
        val ids = selectedLive.value - rowId
        selectedLive.value = if (selected) ids + rowId else ids
    }

    /** Selects every displayed row, or none. */
    fun selectAll(selected: Boolean) {
        // Rows hidden by a filter are not selected.
        selectedLive.value = if (selected) rowsLive.value.displaying().map { it.row.id } else emptyList()
    }

    /** Opens the row form on [row]. */
    fun edit(row: RowManager) {
        live.value = live.value.copy(form = row)
    }

    /** Opens the row form on the selected row, or a blank form for a bulk edit of several. */
    fun edit() {
        val ids = selectedLive.value
        // One selected id opens that row if it still exists. Several open a blank RowManager
        // outside all, which submit treats as a bulk edit. None does nothing.
        when {
            ids.size == 1 -> all.firstOrNull { it.row.id == ids[0] }?.let(::edit)
            ids.size > 1 -> edit(RowManager(Row(host.identity.generate()), this))
        }
    }

    fun close() {
        live.value = live.value.copy(form = null)
    }

    /**
     * Ends the row form. A row's edits are already in it; a bulk edit writes every cell that was
     * given a value into each selected row.
     */
    fun submit(): Submission {
        val form = live.value.form ?: return Submission.Failed("No row form is open")
        // Membership in all tells a row's form from the bulk form; a row's own edits already
        // reached the table through onCellChange.
        val submission = if (form in all) {
            Submission.Submitted(1)
        } else {
            // Only filled cells are written. With three rows selected and a form holding number 5
            // and a blank text cell, each row gets 5, keeps its text, and the result is
            // Submitted(3).
            val values = form.row.cells.filterValues { !isEmpty(it) }
            val targets = all.filter { it.row.id in selectedLive.value }
            targets.forEach { it.setCells(values, Origin.Bulk) }
            Submission.Submitted(targets.size)
        }
        close()
        return submission
    }

    /** Publishes the rows and the validity again. */
    fun updateTable() {
        // A new RowsState is published even when all is unchanged, so a filter change alone
        // reaches the views.
        rowsLive.value = RowsState(all, filters)
        live.value = live.value.copy(validity = validity(), rows = all)
    }

    fun clearGotoRowTarget() {
        gotoLive.value = null
    }

    /** Asks the table's view to scroll to [rowId], and to open its form when [openRowForm]. */
    internal fun goto(rowId: String, columnId: String?, focus: Boolean, animate: Boolean, openRowForm: Boolean) {
        val displayed = rowsLive.value.displaying()
        // The index counts displayed rows only. A hidden or absent row gives -1 and no RowManager,
        // which the view turns into a scroll to the top.
        val index = displayed.indexOfFirst { it.row.id == rowId }
        gotoLive.value = GotoRowTarget(index, animate, displayed.getOrNull(index), openRowForm, focus, columnId)
    }

    /**
     * Child tables inherit filterOf, so a collection's tables of one schema share one filter.
     */
    internal fun childTable(schema: Field, rows: List<Row>, parent: RowManager) =
        TableEditor(schema, host, rows, parent, filterOf)

    internal fun onCellChange(row: RowManager, cell: ComponentEditor, value: Any?) {
        // Edits in a form row outside all, such as the bulk form, are neither republished nor
        // reported; they reach the rows only on submit.
        if (row !in all) return
        updateTable()
        host.onValueChange(this, value, row.row.id, cell.id)
    }

    private fun changed(value: Any?, rowId: String?) {
        updateTable()
        host.onValueChange(this, value, rowId)
    }

    /**
     * Invalid when the table is required and has no rows, or when any row has an invalid cell or
     * an invalid child table at any depth.
     */
    internal fun isValid(): Boolean =
        !(required && all.isEmpty()) && all.all { row -> row.allCellsValid() && row.children.all { it.isValid() } }

    private fun validity() = if (isValid()) Valid else Invalid("$title has missing values")

    override fun toJson(): JsonElement = JsonArray(all.map { rowJson(it.toRow()) })

    override fun setJson(value: JsonElement?, origin: Origin) {
        // Every RowManager is rebuilt, so cell editors and child tables start over from the new
        // JSON.
        all = rowsOf(value).map { RowManager(it, this) }
        changed(value, null)
    }

    internal companion object {
        /**
         * Skips items that are not objects or that lack an id: [{"id":"r1"}, 3, {"cells":{}}]
         * gives only row r1. Children are read by this same function.
         */
        fun rowsOf(json: JsonElement?): List<Row> = (json as? JsonArray).orEmpty().mapNotNull { item ->
            val o = item as? JsonObject ?: return@mapNotNull null
            Row(
                (o["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
                (o["timeZone"] as? JsonPrimitive)?.contentOrNull,
                (o["cells"] as? JsonObject).orEmpty(),
                (o["children"] as? JsonObject).orEmpty().mapValues { rowsOf(it.value) }
            )
        }

        /**
         * cells is always written; timeZone and children are left out when null or empty.
         */
        fun rowJson(row: Row): JsonElement = JsonObject(listOfNotNull(
            "id" to JsonPrimitive(row.id),
            row.timeZone?.let { "timeZone" to JsonPrimitive(it) },
            "cells" to JsonObject(row.cells),
            row.children.takeIf { it.isNotEmpty() }?.let { c ->
                "children" to JsonObject(c.mapValues { JsonArray(it.value.map(::rowJson)) })
            }
        ).toMap())

        /**
         * JSON null, an empty array and blank text count as empty; 0, false and other text count
         * as values.
         */
        fun isEmpty(value: JsonElement) = value is JsonNull || (value is JsonArray && value.isEmpty()) ||
            (value is JsonPrimitive && value.isString && value.content.isBlank())
    }
}
