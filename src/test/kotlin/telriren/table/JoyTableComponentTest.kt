/*
 * Exercises JoyTableComponent end to end against one document editor built from DOC, which holds
 * two table fields. show sets the content once, and the content reads the shown and
 * unsupportedColumns states, so tests swap tables or toggle columns by assigning them instead of
 * calling setContent again. The callbacks append every cell event to events and every upload to
 * uploads, and the assertions inspect these lists and the editor's row state. The tests cover the
 * preview and dialog layout, editing by column type, the image and signature dialogs, row
 * operations, decorators, filters and sorting, the row form and goto.
 */
package telriren.table

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent
import telriren.FieldPosition
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.editors.components.ComponentState
import telriren.editors.document.editorOf
import telriren.editors.table.TableEditor
import telriren.utils.CAPTURE
import telriren.utils.CLOSE
import telriren.utils.EDIT
import telriren.utils.IMAGE_CELL_FILLED
import telriren.utils.Option
import telriren.utils.SUBMIT
import telriren.utils.UPLOAD

/**
 * The Parts table has a required text column, a number column, a dropdown with one deleted option,
 * a multi-select and a date column, plus three rows; r3 has no Name, so row 3 fails the required
 * rule. The Proofs table has image and signature columns and 30 empty rows, s1 to s30, built by
 * joinToString so that goto has a row far down to reach.
 */
private val DOC = """{"id":"doc","files":[{"id":"file","pages":[{"id":"p1","name":"Page 1",
 "positions":[{"id":"pos1","field":"t1"},{"id":"pos2","field":"t2"}]}]}],
 "fields":[{"id":"t1","type":"table","title":"Parts","rowDecorators":[{"label":"Flag","action":"flag"}],
  "columns":[{"id":"c1","title":"Name","type":"text","required":true},{"id":"c2","title":"Qty","type":"number"},
   {"id":"c3","title":"Kind","type":"dropdown",
    "options":[{"id":"o1","value":"Bolt"},{"id":"o2","value":"Nut"},{"id":"o3","value":"Old","deleted":true}]},
   {"id":"c4","title":"Tags","type":"multiSelect","options":[{"id":"m1","value":"Red"},{"id":"m2","value":"Blue"}]},
   {"id":"c5","title":"When","type":"date"}],
  "value":[{"id":"r1","cells":{"c1":"alpha","c2":2,"c3":"o1","c4":["m1"],"c5":"2024"}},
   {"id":"r2","cells":{"c1":"beta","c2":1}},{"id":"r3","cells":{"c2":3}}]},
 {"id":"t2","type":"table","title":"Proofs",
  "columns":[{"id":"c6","title":"Photo","type":"image"},{"id":"c7","title":"Sig","type":"signature"}],
  "value":[${(1..30).joinToString(",") { "{\"id\":\"s$it\"}" }}]}]}"""

class JoyTableComponentTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * JUnit 4 makes a new instance for every test method, so each test starts from a fresh editor
     * and empty event lists.
     */
    private val document = editorOf(json = DOC)
    /**
     * The tests take index 0 of page p1's fields as the Parts table and index 1 as Proofs.
     */
    private val table = document.fields.from("p1")[0] as TableEditor
    private val events = mutableListOf<ComponentEvent.CellEvent<*>>()

    private val uploads = mutableListOf<ComponentEvent<*>>()

    /**
     * Held in Compose state so that flipping it recomposes the content that is already set, as the
     * first test does.
     */
    private var unsupportedColumns by mutableStateOf(false)

    /** The table shown; null takes it out of the composition. */
    private var shown by mutableStateOf<TableEditor?>(null)

    /**
     * The rule allows setContent only once per test, so later changes go through the shown state;
     * when shown is null the content returns early and the table leaves the composition. onUpload
     * always answers with one fixed file URL, and onCapture answers "snap", which a text cell's
     * capture button writes.
     */
    private fun show(editor: TableEditor = table) {
        shown = editor
        rule.setContent {
            MaterialTheme {
                JoyTableComponent(
                    shown ?: return@MaterialTheme,
                    Mode.fill, 2, "doc", "doc", "file", FieldPosition("pos1", "t1"), Page("p1"),
                    showUnsupportedColumns = unsupportedColumns,
                    showRowNumbers = true,
                    license = License(null),
                    singleClickRowEdit = true,
                    onUpload = { uploads += it; listOf("file:/nowhere/a.png") },
                    onCapture = { "snap" },
                    onFieldChange = { events += it }, onBlur = { events += it }, onFocus = { events += it },
                    modifier = Modifier, onSignal = {}
                )
            }
        }
    }

    /**
     * Opens the full table dialog from the preview.
     */
    private fun open(editor: TableEditor = table) {
        show(editor)
        rule.onNodeWithContentDescription("View more").performClick()
    }

    /**
     * Ids of the rows currently displayed, so the result follows any filter and sort.
     */
    private fun ids() = table.rows.state.value.displaying().map { it.row.id }
    /**
     * Indexes into all rows, not the displayed ones, so the result is not affected by filters.
     */
    private fun value(row: Int, column: String) =
        (table.rows.state.value.all[row].find(column)!!.state.value as ComponentState<*>).data
    /**
     * Column titles appear in both the preview and the dialog, so the match is limited to nodes
     * inside the dialog body.
     */
    private fun inBody(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(hasTestTag("comp-full-body-t1")))
    /**
     * Compares columns by the left edge of their bounds in the root.
     */
    private fun left(node: SemanticsNodeInteraction) = node.getBoundsInRoot().left
    /**
     * Opens the row actions menu and picks an item by its text.
     */
    private fun menu(item: String) {
        rule.onNodeWithTag("more").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun previewShowsFirstRowsAndDialogLinesUpWithMarkedRows() {
        show()
        // The preview: titles, the first two rows, option values; no unknown column, no third row.
        listOf("Name", "alpha", "beta", "Bolt", "Red").forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
        // The date column is left out unless showUnsupportedColumns is set, and the preview stops
        // before the third row, whose only value is Qty 3.
        rule.onAllNodesWithText("When").assertCountEquals(0)
        rule.onAllNodesWithText("3").assertCountEquals(0)
        rule.onNodeWithContentDescription("View more").performClick()
        // The dialog: header controls and titles stand over the rows' controls and cells.
        assertEquals(left(rule.onNodeWithTag("select-t1")), left(rule.onNodeWithTag("t1-1")))
        assertEquals(left(inBody("Name")), left(rule.onNodeWithTag("cell-c1-1")))
        assertEquals(left(inBody("Qty")), left(rule.onNodeWithTag("cell-c2-1")))
        rule.onNodeWithTag("row-number-t1-1").assertExists()
        // Row 3 carries the inValid suffix because its required Name is empty.
        rule.onNodeWithTag("row-number-t1-3-inValid").assertExists()
        rule.onNodeWithTag("cell-c5-1").assertDoesNotExist()
        unsupportedColumns = true
        // Setting the state recomposes the open dialog, and the date cells appear without
        // reopening it.
        rule.onNodeWithTag("cell-c5-1").assertExists()
        rule.onNodeWithTag(CLOSE).performClick()
        rule.onNodeWithTag("comp-full-body-t1").assertDoesNotExist()
    }

    @Test
    fun cellsEditByColumnTypeAndReportEvents() {
        open()
        rule.onNodeWithTag("cell-c1-1").performClick()
        rule.onNodeWithTag("cell-c1-1").performTextReplacement("gamma")
        assertEquals("gamma", value(0, "c1"))
        // The update event carries the edited row r1, column c1, field t1 and the position id
        // passed to show.
        val change = events.last { it.target == "field.update" }
        assertEquals(listOf("r1"), change.rowIdentifiers)
        assertEquals("c1" to "t1", change.colIdentifier to change.fieldId)
        assertEquals("pos1", change.fieldPositionId)
        assertTrue(events.first().target == "field.focus")
        rule.onNodeWithTag("$CAPTURE-cell-c1-3").performClick()
        // Reads the value in runOnIdle so that the write from onCapture has settled; row 3's Name
        // now holds "snap".
        rule.runOnIdle { assertEquals("snap", value(2, "c1")) }

        rule.onNodeWithTag("cell-c2-2").performClick()
        rule.onNodeWithTag("cell-c2-2").performTextReplacement("x1")
        // The x in "x1" is not kept, and the cell stores the Double 1.0 rather than text.
        assertEquals(1.0, value(1, "c2"))
        rule.onNodeWithTag("cell-c2-2").performTextReplacement("12.5")
        assertEquals(12.5, value(1, "c2"))
        // Moving to the Qty cell blurred the Name cell, and the blur event names column c1.
        assertTrue(events.any { it.target == "field.blur" && it.colIdentifier == "c1" })

        rule.onNodeWithTag("select-cell-c3-2").performClick()
        // A deleted option is not offered in the dropdown.
        rule.onNodeWithText("Old").assertDoesNotExist()
        rule.onNodeWithText("Nut").performClick()
        // The dropdown stores the whole Option, whose id is checked here.
        assertEquals("o2", (value(1, "c3") as Option).id)

        rule.onNodeWithTag("cell-c4-1").performClick()
        rule.onNodeWithTag("cell-c4-1-m2").performClick()
        // Picking Blue adds m2 after the m1 already set, so the order is kept.
        assertEquals(listOf("m1", "m2"), value(0, "c4"))
    }

    @Test
    fun imageAndSignatureCellsEditInTheirDialogs() {
        val proofs = document.fields.from("p1")[1] as TableEditor
        open(proofs)
        rule.onNodeWithTag("cell-c6-1").performClick()
        rule.onNodeWithTag("$UPLOAD-c6").performClick()
        rule.onNodeWithTag("$CLOSE-cell-c6-1").performClick()
        rule.onNodeWithContentDescription(IMAGE_CELL_FILLED).assertExists()
        // Upload is called exactly once, with a cell event for the first row, s1.
        assertEquals(listOf("s1"), (uploads.single() as ComponentEvent.CellEvent<*>).rowIdentifiers)
        assertEquals("c6", events.last { it.target == "field.update" }.colIdentifier)

        rule.onNodeWithTag("cell-c7-1").performClick()
        rule.onNodeWithTag("$CAPTURE-c7").performTouchInput { swipe(center, centerRight) }
        rule.onNodeWithTag(SUBMIT).performClick()
        // Submitting the drawn signature closes the pad, and the cell then holds a PNG data URL.
        rule.onNodeWithTag("$CAPTURE-c7").assertDoesNotExist()
        val signature = (proofs.rows.state.value.all[0].find("c7")!!.state.value as ComponentState<*>).data
        assertTrue(signature.toString().startsWith("data:image/png"))
        assertEquals("c7", events.last { it.target == "field.update" }.colIdentifier)

        // After Next, the row form's image field reports the row now shown.
        rule.onAllNodesWithTag(EDIT).onFirst().performClick()
        rule.onNodeWithTag("next").performClick()
        rule.onNodeWithTag("$UPLOAD-c6").performClick()
        rule.waitForIdle()
        assertEquals(listOf("s2"), (uploads.last() as ComponentEvent.CellEvent<*>).rowIdentifiers)
        assertEquals(proofs.rows.state.value.all[1].find("c6"), events.last { it.target == "field.update" }.source)
    }

    @Test
    fun rowsAreAddedSelectedInsertedMovedAndDeleted() {
        open()
        // Appending makes four rows.
        rule.onNodeWithTag("comp-full-body-append-t1").performClick()
        assertEquals(4, ids().size)
        rule.onNodeWithTag("select-t1").performClick()
        // The header checkbox selects every displayed row; a second click clears them before row
        // 2, r2, is picked alone.
        assertEquals(ids(), table.selectedRowIds.value)
        rule.onNodeWithTag("select-t1").performClick()
        rule.onNodeWithTag("t1-2").performClick()
        assertEquals(listOf("r2"), table.selectedRowIds.value)
        menu("Insert Below")
        assertEquals(5, ids().size)
        // The new row goes in right below r2, at index 2, which pushes r3 to index 3, and r2 stays
        // selected.
        assertEquals("r3", ids()[3])
        menu("Move Up")
        // Move Up acts on the still-selected r2 and brings it to the top.
        assertEquals("r2", ids()[0])
        menu("Move Down")
        menu("Delete")
        // Only the ids from DOC start with r here, and r2 is the one missing, so Delete removed
        // the selected row.
        assertEquals(listOf("r1", "r3"), ids().filter { it.startsWith("r") })
    }

    @Test
    fun rowDecoratorsReportTheirAction() {
        open()
        rule.onAllNodesWithText("Flag").onFirst().performClick()
        // The decorator reports its action string as the event target, for the first row, r1.
        assertEquals("flag", events.last().target)
        assertEquals(listOf("r1"), events.last().rowIdentifiers)
    }

    @Test
    fun filtersAndSortApplyClearAndStopMoves() {
        open()
        rule.onNodeWithTag("open-filter-t1").performClick()
        rule.onNodeWithTag("t1-sorter-add").performClick()
        rule.onNodeWithTag("t1-sort-button").performClick()
        rule.onNodeWithTag("t1-apply").performClick()
        // One sorter with one press of the sort button orders the three rows r2, r1, r3.
        assertEquals(listOf("r2", "r1", "r3"), ids())
        rule.onNodeWithTag("open-filter-t1").performClick()
        rule.onNodeWithTag("filter-clear-t1").performClick()
        // Clearing restores the document order and offers the sorter again.
        assertEquals(listOf("r1", "r2", "r3"), ids())
        rule.onNodeWithTag("t1-sorter-add").assertExists()
        rule.onNodeWithTag("t1-filter-add").performClick()
        // The filter starts on the first text column; it is moved to the number column.
        rule.onNode(hasTestTag("column") and hasAnyAncestor(hasTestTag("t1-filter-card-0"))).performClick()
        rule.onNodeWithTag("column-c2").performClick()
        rule.onNodeWithTag("t1-filter-component-0").performTextInput("1")
        rule.onNodeWithTag("t1-apply").performClick()
        // With the filter on Qty and "1" entered, only r2 (Qty 1) stays; r1 has 2 and r3 has 3.
        assertEquals(listOf("r2"), ids())
        assertTrue(table.filters.state.value.isActive)
        rule.onNodeWithTag("t1-1").performClick()
        rule.onNodeWithTag("more").performClick()
        rule.onNodeWithText("Edit").assertExists()
        // While a filter is active the row menu still offers Edit but drops Move Up and Move Down.
        rule.onNodeWithText("Move Up").assertDoesNotExist()
        rule.onNodeWithText("Move Down").assertDoesNotExist()
    }

    @Test
    fun rowFormNavigatesAddsClosesAndSubmits() {
        open()
        rule.onAllNodesWithTag(EDIT).onFirst().performClick()
        rule.onNodeWithText("Edit Parts Row 1").assertExists()
        // Previous is disabled on the first row.
        rule.onNodeWithTag("previous").assertIsNotEnabled()
        rule.onNodeWithTag("next").performClick()
        assertEquals("r2", table.state.value.form?.row?.id)
        rule.onNodeWithTag("previous").performClick()
        rule.onNodeWithTag("add").performClick()
        assertEquals(4, ids().size)
        // Add inserts the new row after the form's current row, r1, at index 1, and the form moves
        // to it.
        assertEquals(ids()[1], table.state.value.form?.row?.id)
        rule.onNodeWithTag("comp-input-c1").performTextInput("new")
        // The dialog has its own close button too, so the row form's is the last node with that
        // tag.
        rule.onAllNodesWithTag(CLOSE).onLast().performClick()
        assertNull(table.state.value.form)
        assertEquals("new", (table.rows.state.value.all[1].find("c1")!!.state.value as ComponentState<*>).data)

        // A bulk edit writes the value given into every selected row.
        rule.onNodeWithTag("t1-1").performClick()
        rule.onNodeWithTag("t1-3").performClick()
        menu("Edit")
        // Rows 1 and 3 displayed are r1 and r2, which after the earlier add sit at all[0] and
        // all[2]; the title text has two spaces before Rows.
        rule.onNodeWithText("Edit Parts 2  Rows").assertExists()
        rule.onNodeWithTag("comp-input-c1").performTextInput("same")
        rule.onNodeWithTag(SUBMIT).performClick()
        // The bulk submit ends asynchronously, so the test waits up to five seconds for the form
        // to close.
        rule.waitUntil(5_000) { table.state.value.form == null }
        assertEquals(listOf("same", "same"), listOf(0, 2).map { value(it, "c1") })
    }

    @Test
    fun gotoScrollsToTheRowAndOpensItsForm() {
        val proofs = document.fields.from("p1")[1] as TableEditor
        show(proofs)
        // goto both opens the form on row s30 and scrolls that row into view, then resets
        // gotoRowTarget to null.
        document.goto("t2", "s30")
        rule.waitForIdle()
        rule.onNodeWithText("Edit Proofs Row 30").assertExists()
        rule.onNodeWithTag("t2-30").assertIsDisplayed()
        assertEquals("s30", proofs.state.value.form?.row?.id)
        assertNull(proofs.gotoRowTarget.value)
        // Another table's dialog opens at its own first row, not where this one was left.
        shown = null
        rule.waitForIdle()
        // Replacing every t2 with t3 gives a table with its own id, and its dialog must open at
        // its own first row, t3-1.
        shown = editorOf(json = DOC.replace("t2", "t3")).fields.from("p1")[1] as TableEditor
        rule.onNodeWithContentDescription("View more").performClick()
        rule.onNodeWithTag("t3-1").assertIsDisplayed()
    }
}
