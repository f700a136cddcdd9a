/*
 * Drives a collection field through its inline content and filter dialog: nested expansion, row
 * actions, the row edit form, filters that follow the chosen table, and validity without a
 * licence. show() loads three root rows, where r1 has item i1 and i1 has part q1. All of the
 * content's UI state lives in remembered variables that the content updates through its setters,
 * so tests steer it only by clicking. Events and signals from the callbacks collect in
 * per-instance lists, and tests read the latest entries after each action. unsupportedColumns is
 * Compose state read while building FormContext, so flipping it redraws the columns.
 */
package telriren.collection

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent
import telriren.Form
import telriren.License
import telriren.Mode
import telriren.Signal
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.entries.RowEntry
import telriren.editors.document.editorOf
import telriren.editors.utils.Submission
import telriren.form.FormContext
import telriren.form.FormFilterDialogs
import telriren.form.FormInlineCollectionContent
import telriren.tools.validation.Valid
import telriren.utils.ADD
import telriren.utils.APPEND
import telriren.utils.EDIT
import telriren.utils.EXPAND
import telriren.utils.LABEL
import telriren.utils.NEXT
import telriren.utils.SELECT
import telriren.utils.SUBMIT
import telriren.utils.TABLE_TITLE

class CollectionTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * events gathers whatever the three event callbacks in FormContext receive; JUnit makes a new
     * instance per test, so neither list carries over between tests.
     */
    private val events = mutableListOf<ComponentEvent<*>>()
    private val signals = mutableListOf<Signal<Any?>>()
    private var unsupportedColumns by mutableStateOf(false)

    /**
     * A required collection "coll" with root columns name (text) and due (date), a child table
     * items (sku), and a grandchild table parts (pn): three levels. value is inserted as-is, so it
     * must be a JSON array of rows.
     */
    private fun doc(value: String) = """{"id":"doc","files":[{"id":"file","pages":[{"id":"pg","name":"Page 1",
        "positions":[{"id":"pos1","field":"coll"}]}]}],"fields":[{"id":"coll","type":"collection","title":"Orders",
        "required":true,"columns":[{"id":"name","title":"Name","type":"text"},{"id":"due","title":"Due","type":"date"}],
        "tables":[{"id":"items","title":"Items",
        "columns":[{"id":"sku","title":"SKU","type":"text"}],"tables":[{"id":"parts","title":"Parts",
        "columns":[{"id":"pn","title":"Part","type":"text"}]}]}],"value":$value}]}"""

    /** The collection in place of a form's fields, with its filter dialog. */
    private fun show(): CollectionEditor {
        val editor = editorOf(json = doc("""[{"id":"r1","cells":{"name":"A","due":"soon"},
            "children":{"items":[{"id":"i1","cells":{"sku":"S1"},"children":{"parts":[{"id":"q1","cells":{"pn":"P1"}}]}}]}},
            {"id":"r2","cells":{"name":"B"}},{"id":"r3","cells":{"name":"C"}}]"""))
        val collection = editor.fields.from("pg").single() as CollectionEditor
        // page!! needs the document to have loaded its page before content is set.
        val page = editor.pages.state.value.page!!
        rule.setContent {
            // unsupportedColumns is read inside setContent, so changing it later rebuilds the
            // context with the new setting.
            val context = FormContext(
                page, "doc", "doc", "file", mapOf("coll" to page.positions[0]), CoroutineScope(Dispatchers.Default),
                Mode.fill, null, unsupportedColumns, true, true, License(null), null, null,
                { events += it }, { events += it }, { events += it }
            )
            // Submission starts Pending, and every piece of UI state flows back through the setter
            // lambdas passed next to it.
            var submission by remember { mutableStateOf<Submission>(Submission.Pending) }
            var viaNavigation by remember { mutableStateOf(false) }
            var columnId by remember { mutableStateOf<String?>(null) }
            var focus by remember { mutableStateOf(false) }
            var filters by remember { mutableStateOf(false) }
            Column {
                FormInlineCollectionContent(
                    context, collection, Modifier.fillMaxSize(), rememberLazyListState(),
                    submission, { submission = it },
                    viaNavigation, { viaNavigation = it },
                    columnId, { columnId = it },
                    focus, { focus = it },
                    {}, { filters = true }, { signals += it }
                )
                // The dialog shows while filters is true; the content's open-filter callback sets
                // it true and the trailing lambda closes it.
                FormFilterDialogs(context, null, false, {}, collection, filters) { filters = false }
            }
        }
        return collection
    }

    /**
     * Row ids at one depth in displayed order: level 0 holds root rows, 1 holds items rows, 2
     * holds parts rows.
     */
    private fun CollectionEditor.rows(level: Int) =
        state.value.entries.filter { it is RowEntry && it.level == level }.map { it.id }

    @Test
    fun childTablesExpandAtAnyDepthTakeRowsAndSendCellEvents() {
        val collection = show()
        // Expanding r1 and then i1 shows the parts table, tagged by its parent row id and table id
        // ("i1/parts"). q1 has no expand control because parts has no child tables.
        rule.onNodeWithTag("$EXPAND-r1").performClick()
        rule.onNodeWithTag("$EXPAND-i1").performClick()
        rule.onNodeWithTag("$TABLE_TITLE-i1/parts").assertTextEquals("Parts")
        rule.onNodeWithTag("$EXPAND-q1").assertDoesNotExist()

        // Appending to i1's parts leaves two level-2 rows, q1 and the new one, and emits a Change
        // signal.
        rule.onNodeWithTag("$APPEND-i1/parts").performClick()
        assertEquals(2, collection.rows(2).size)
        assertTrue(signals.last() is Signal.Change)

        // Rows here are numbered from 1, so "cell-pn-1" is q1's pn cell. The event's parent path
        // alternates row and table ids from the root down to parts.
        rule.onNodeWithTag("cell-pn-1").performTextReplacement("P9")
        val event = events.filterIsInstance<ComponentEvent.CellEvent<*>>().last()
        assertEquals(listOf("q1"), event.rowIdentifiers)
        assertEquals("r1/items/i1/parts", event.parentRowId)
        assertEquals("coll", event.fieldId)
        // Editing the pn cell gave focus then update; clicking r1's name cell then blurs pn and
        // focuses name, giving the four targets in order.
        rule.onNodeWithTag("cell-name-1").performClick()
        val targets = events.filterIsInstance<ComponentEvent.CellEvent<*>>().map { it.target }
        assertEquals(listOf("field.focus", "field.update", "field.blur", "field.focus"), targets)

        // Collapsing r1 again also hides its nested items table.
        rule.onNodeWithTag("$EXPAND-r1").performClick()
        rule.onNodeWithTag("$TABLE_TITLE-r1/items").assertDoesNotExist()
        // Columns of unsupported types show when the setting is turned on.
        rule.onNodeWithText("soon").assertDoesNotExist()
        // due is a date column, and its value "soon" appears only once the setting is on.
        unsupportedColumns = true
        rule.onNodeWithText("soon").assertExists()
    }

    @Test
    fun selectedRowsMoveInsertAndDeleteWithinTheirLevelNotWhileFiltered() {
        val collection = show()
        // Opens the row actions menu for the current selection and picks the named action.
        fun act(name: String) {
            rule.onNodeWithContentDescription("Row actions").performClick()
            rule.onNodeWithText(name).performClick()
        }
        // r2 is the middle row: Move Up then Move Down returns the original order, Insert Below
        // adds a fourth root row, and Delete removes r2 itself, so the selection stays on r2
        // through the insert.
        rule.onNodeWithTag("$SELECT-r2").performClick()
        act("Move Up")
        assertEquals(listOf("r2", "r1", "r3"), collection.rows(0))
        act("Move Down")
        assertEquals(listOf("r1", "r2", "r3"), collection.rows(0))
        act("Insert Below")
        assertEquals(4, collection.rows(0).size)
        act("Delete")
        assertEquals(3, collection.rows(0).size)
        assertTrue("r2" !in collection.rows(0))

        // Adds a sorter and applies it straight on the filter model, without the dialog; while a
        // sort is applied, the menu offers neither Move Up nor Move Down.
        collection.filters.current.value.run { addSorter(); apply() }
        rule.onNodeWithTag("$SELECT-r3").performClick()
        rule.onNodeWithContentDescription("Row actions").performClick()
        rule.onNodeWithText("Move Up").assertDoesNotExist()
        rule.onNodeWithText("Move Down").assertDoesNotExist()
    }

    @Test
    fun rowFormEditsMovesAddsAndSubmits() {
        val collection = show()
        // The header counts rows from 1: editing r2 shows Row 2, NEXT steps to Row 3, and ADD
        // appends Row 4, opens it and emits Change. SUBMIT ends the form; the test waits for the
        // form state to clear before checking the header is gone.
        rule.onNodeWithTag("$EDIT-r2").performClick()
        rule.onNodeWithTag("$LABEL-header").assertTextEquals("Edit Orders Row 2")
        rule.onNodeWithTag(NEXT).performClick()
        rule.onNodeWithTag("$LABEL-header").assertTextEquals("Edit Orders Row 3")
        rule.onNodeWithTag(ADD).performClick()
        rule.onNodeWithTag("$LABEL-header").assertTextEquals("Edit Orders Row 4")
        assertTrue(signals.last() is Signal.Change)
        rule.onNodeWithTag(SUBMIT).performClick()
        rule.waitUntil { collection.state.value.form == null }
        rule.onNodeWithTag("$LABEL-header").assertDoesNotExist()
    }

    @Test
    fun filtersFollowTheChosenTable() {
        val collection = show()
        // Switching the dialog to the Items table, then adding and applying a sorter, activates
        // only the items filter. filters.all is destructured as root first, then items.
        rule.onNodeWithTag("open-filter-coll").performClick()
        rule.onNodeWithTag("$SELECT-table-coll").performClick()
        rule.onNodeWithText("Items").performClick()
        rule.onNodeWithTag("coll-sorter-add").performClick()
        rule.onNodeWithTag("coll-apply").performClick()
        val (root, items) = collection.filters.all
        assertTrue(items.state.value.isActive && !root.state.value.isActive)

        rule.onNodeWithTag("open-filter-coll").performClick()
        // Clearing from the dialog deactivates the items filter again.
        rule.onNodeWithTag("filter-clear-coll").performClick()
        assertTrue(!items.state.value.isActive)
    }

    @Test
    fun unlicensedFormLeavesARequiredCollectionValid() {
        // A required collection with no rows, shown in a Form built with no licence argument, is
        // still expected to be Valid once idle.
        val editor = editorOf(json = doc("[]"))
        val collection = editor.fields.from("pg").single()
        rule.setContent { Form(editor) }
        rule.waitForIdle()
        assertTrue(collection.state.value.validity is Valid)
    }
}
