/*
 * Edits a collection field: a root table whose rows own child tables, flattened into one list of
 * header and row entries for display. Edits in any table come back through a private host that
 * rebuilds the entries and the validity before passing the change on, so the published state
 * follows the tables. Filters exist per table schema and are shared by every table of that schema.
 * Selection, goto and the row form work on these published entries, and the form state is mirrored
 * from whichever table last opened a form.
 */
package telriren.editors.collection

import cinematic.Live
import cinematic.MutableLive
import cinematic.Watcher
import kotlinx.serialization.json.JsonElement
import telriren.Field
import telriren.editors.collection.entries.LazyEntry
import telriren.editors.collection.entries.RowEntry
import telriren.editors.collection.entries.TableEntry
import telriren.editors.components.ComponentEditor
import telriren.editors.components.EditorHost
import telriren.editors.table.GotoRowTarget
import telriren.editors.table.Origin
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.tools.validation.ComponentValidity
import telriren.tools.validation.ComponentValidityState
import telriren.tools.validation.Invalid
import telriren.tools.validation.Valid
import telriren.tools.visibility.Visibility

/** A collection: its entries as drawn, and the row open in the row form. */
data class CollectionEditorState(
    val visibility: Visibility,
    override val validity: ComponentValidity,
    val entries: List<LazyEntry>,
    val form: RowManager?,
) : ComponentValidityState

/** A selected row entry. */
data class CollectionSelection(val entryId: String)

/**
 * The editor of a collection field: a root table whose rows hold child tables (the field's
 * `tables`, to any depth), drawn as one list of entries. Rows are selected, moved and inserted
 * within one table at a time.
 */
class CollectionEditor internal constructor(component: Field, host: EditorHost) : ComponentEditor(component, host) {
    /**
     * Reports changes with the collection itself as the editor, keeping the row and column ids
     * given by the table.
     */
    private val tableHost = object : EditorHost {
        override val identity get() = host.identity
        override fun onValueChange(editor: ComponentEditor, value: Any?, rowId: String?, columnId: String?) {
            updateCollection()
            host.onValueChange(this@CollectionEditor, value, rowId, columnId)
        }
    }

    /**
     * Keyed by schema id in registration order: the root schema first, then child schemas depth
     * first.
     */
    private val schemaFilters = LinkedHashMap<String, TableFilter>()

    private fun filterOf(schema: Field): TableFilter = schemaFilters.getOrPut(schema.id) {
        TableFilter(schema.id, schema.title, schema.columns, host.identity::generate) { updateCollection() }
    }

    /**
     * Must run before root and filters are built: the root table looks filters up through
     * filterOf, and Filters reads the root schema's entry with getValue.
     */
    init {
        fun register(schema: Field) {
            filterOf(schema)
            schema.tables.forEach(::register)
        }
        register(component)
    }

    internal val root = TableEditor(component, tableHost, TableEditor.rowsOf(component.value), null, ::filterOf)

    /** Whether the document counts this field's rules; off, the field is always valid. */
    internal var validationEnabled = false
        set(value) {
            field = value
            updateCollection()
        }

    private val expanded = mutableSetOf<String>()
    private var formTable: TableEditor? = null
    private var formWatcher: Watcher? = null

    /**
     * Starts Valid because validation stays off until validationEnabled is set.
     */
    private val live = MutableLive(CollectionEditorState(visibility, Valid, entries(), null))
    override val state: Live<CollectionEditorState> = live

    private val selectedLive = MutableLive(emptyList<CollectionSelection>())
    val selected: Live<List<CollectionSelection>> = selectedLive

    private val gotoLive = MutableLive<GotoRowTarget?>(null)
    val gotoRowTarget: Live<GotoRowTarget?> = gotoLive

    val filters = Filters()

    /** The filters of each table schema, and the one the filter view shows. */
    inner class Filters {
        val all: List<TableFilter> get() = schemaFilters.values.toList()
        // Starts on the root schema's filter.
        private val currentLive = MutableLive(schemaFilters.getValue(component.id))
        val current: Live<TableFilter> = currentLive

        fun select(filter: TableFilter) {
            currentLive.value = filter
        }
    }

    fun toggleExpanded(entryId: String) {
        // remove returns false when the id was absent, so one call opens a collapsed row and
        // closes an open one.
        if (!expanded.remove(entryId)) expanded += entryId
        updateCollection()
    }

    /** Selects or unselects a row; choosing a row of another table starts a new selection. */
    fun toggleSelection(entryId: String) {
        val entry = rowEntry(entryId) ?: return
        val current = selectedLive.value
        selectedLive.value = when {
            current.any { it.entryId == entryId } -> current.filterNot { it.entryId == entryId }
            // A selection stays within one table; an entry no longer listed fails this check and
            // also starts a new selection.
            current.all { rowEntry(it.entryId)?.table == entry.table } -> current + CollectionSelection(entryId)
            else -> listOf(CollectionSelection(entryId))
        }
    }

    /** Opens the row form on the selected row, or a bulk form for several. */
    fun edit() {
        val rows = selectedRows()
        // With nothing selected, or with the selected rows no longer listed, no form opens.
        val table = rows.firstOrNull()?.table ?: return
        // The table's own selection is reset to exactly the chosen rows before its form opens, so
        // one row gets a single form and several get a bulk form.
        table.selectAll(false)
        rows.forEach { table.select(it.row.id, true) }
        openForm(table) { table.edit() }
    }

    fun edit(entry: RowEntry) = openForm(entry.table) { entry.table.edit(entry.manager) }

    fun close() {
        formTable?.close()
    }

    fun submit(): Submission = formTable?.submit() ?: Submission.Failed("No row form is open")

    fun delete() {
        // Each table deletes its own rows in one call, and the selection is cleared afterwards.
        selectedRows().groupBy { it.table }.forEach { (table, rows) -> table.rows.delete(rows.map { it.row.id }) }
        selectedLive.value = emptyList()
    }

    fun addAfter() {
        // Insert and both moves act only when exactly one row is selected.
        selectedRows().singleOrNull()?.let { it.table.rows.appendAfter(it.row.id) }
    }

    fun moveUp() {
        selectedRows().singleOrNull()?.let { it.table.rows.up(it.row.id) }
    }

    fun moveDown() {
        selectedRows().singleOrNull()?.let { it.table.rows.down(it.row.id) }
    }

    /** Publishes the entries and the validity again. */
    fun updateCollection() {
        // Visibility and the open form are kept; the entries are rebuilt from the tables' current
        // rows.
        live.value = live.value.copy(validity = validity(), entries = entries())
    }

    fun clearGotoRowTarget() {
        gotoLive.value = null
    }

    /** Expands the rows above [rowId] and asks the view to scroll to it. */
    internal fun goto(rowId: String, columnId: String?, focus: Boolean, animate: Boolean, openRowForm: Boolean) {
        val path = pathTo(root, rowId) ?: return
        // Every row on the path except the target is expanded, so the target appears in the
        // entries its index is read from.
        expanded += path.dropLast(1).map { it.row.id }
        updateCollection()
        val index = live.value.entries.indexOfFirst { it is RowEntry && it.id == rowId }
        gotoLive.value = GotoRowTarget(index, animate, path.last(), openRowForm, focus, columnId)
    }

    private fun pathTo(table: TableEditor, rowId: String): List<RowManager>? {
        // Searches all rows, not only the displayed ones, depth first through child tables, and
        // returns the chain of rows from the root down.
        for (row in table.rows.state.value.all) {
            if (row.row.id == rowId) return listOf(row)
            row.children.firstNotNullOfOrNull { pathTo(it, rowId) }?.let { return listOf(row) + it }
        }
        return null
    }

    private fun openForm(table: TableEditor, open: () -> Unit) {
        // Only one table feeds the form at a time: the previous watcher stops before the new one
        // starts.
        formWatcher?.stop()
        formTable = table
        formWatcher = table.state.watchLazily { live.value = live.value.copy(form = it.form) }
        open()
    }

    private fun selectedRows() = selectedLive.value.mapNotNull { rowEntry(it.entryId)?.manager }

    /**
     * Looks only at the published entries, so rows under collapsed rows are not found.
     */
    private fun rowEntry(id: String) = live.value.entries.firstOrNull { it is RowEntry && it.id == id } as RowEntry?

    private fun entries(): List<LazyEntry> = tableEntries(root, 0, null, component.hidden)

    private fun tableEntries(table: TableEditor, level: Int, parent: RowManager?, hidden: Boolean): List<LazyEntry> {
        // A child table's id is prefixed by its parent row's id, so row r1 with table t2 gives
        // r1/t2, and the same schema under different rows stays distinct; the root uses only its
        // table id.
        val id = listOfNotNull(parent?.row?.id, table.id).joinToString("/")
        val header = TableEntry(id, table, level, table.isValid(), hidden)
        return listOf(header) + table.rows.state.value.displaying().flatMapIndexed { index, row ->
            val open = row.row.id in expanded
            // number counts from 1 over the rows that displaying() returns.
            val entry = RowEntry(row.row.id, row, table, level, index + 1, open, row.allCellsValid(), hidden)
            val children = if (open) {
                // A child table is hidden when its parent is hidden or its own field is.
                row.children.flatMap { tableEntries(it, level + 1, row, hidden || it.component.hidden) }
            } else {
                emptyList()
            }
            listOf(entry) + children
        }
    }

    /**
     * Only the root table's validity is consulted, and only while validation is enabled.
     */
    private fun validity() = if (!validationEnabled || root.isValid()) Valid else Invalid("$title has missing values")

    override fun toJson(): JsonElement = root.toJson()

    override fun setJson(value: JsonElement?, origin: Origin) = root.setJson(value, origin)
}
