/*
 * Tests three table helpers used on their own: RowFormHeader, JoyFiltersContent and
 * rememberScrollPositionListState. Inputs held in Compose state are changed after setContent to
 * check how each helper recomposes. The header test counts which buttons fire and which disappear
 * for a bulk origin while a submission runs. The filters test holds the callback handed to onApply
 * and calls it by hand to show that closing waits for it. The list test removes and re-adds a
 * LazyColumn to show that its scroll position comes back only under the same params.
 */
package telriren.table

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.components.filter.JoyFiltersContent
import telriren.editors.document.editorOf
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.table.rowForm.RowFormHeader
import telriren.table.tools.rememberScrollPositionListState
import telriren.utils.ADD
import telriren.utils.CLOSE
import telriren.utils.NEXT
import telriren.utils.PREV

/**
 * A minimal document with one text column and no rows, used here only to get a table's filters
 * editor.
 */
private const val TABLE = """{"id":"doc","files":[{"id":"file",
 "pages":[{"id":"p1","positions":[{"id":"pos1","field":"t1"}]}]}],
 "fields":[{"id":"t1","type":"table","title":"T","columns":[{"id":"c1","title":"Name","type":"text"}]}]}"""

/** The table helpers a caller can use alone. */
class TableHelpersTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun rowFormHeaderOffersWhatOriginAndSubmissionAllow() {
        // Held in Compose state so that the assignments further down recompose the header.
        var origin by mutableStateOf(Origin.User)
        var submission by mutableStateOf<Submission>(Submission.Pending)
        val calls = mutableListOf<String>()
        rule.setContent {
            RowFormHeader("Row", Modifier, 3, 1, origin, submission, false,
                { calls += "close" }, { calls += "prev" }, { calls += "next" }, { calls += "add" })
        }
        // Previous is disabled, so only Next, Add and Close are clicked, and the calls come back
        // in that order.
        rule.onNodeWithTag(PREV).assertIsNotEnabled()
        listOf(NEXT, ADD, CLOSE).forEach { rule.onNodeWithTag(it).performClick() }
        assertEquals(listOf("next", "add", "close"), calls)
        origin = Origin.Bulk
        submission = Submission.Submitting
        // With a bulk origin and a running submission, Next and Close are no longer shown.
        rule.onNodeWithTag(NEXT).assertDoesNotExist()
        rule.onNodeWithTag(CLOSE).assertDoesNotExist()
    }

    @Test
    fun filtersContentClosesOnlyWhenApplyIsDone() {
        val filter = (editorOf(json = TABLE).fields.from("p1")[0] as TableEditor).filters
        // done keeps the callback given to onApply, and closed counts the calls to onClose.
        var done: (() -> Unit)? = null
        var closed = 0
        rule.setContent {
            MaterialTheme {
                val state = filter.state.value
                JoyFiltersContent(
                    "t1", Modifier, isActive = false, onApply = { done = it }, onClear = {},
                    canAddSorter = state.canAddSorter,
                    canAddFilter = state.canAddFilter,
                    onAddSorter = {},
                    onAddFilter = {},
                    sorter = null,
                    filters = emptyList(),
                    sortColumns = state.sortColumns,
                    filterColumns = state.filterColumns,
                    onSelectColumn = { _, _ -> },
                    onRemoveSorter = {},
                    onRemoveFilter = {},
                    onUpdateFilterValue = { _, _ -> },
                    onClose = { closed++ }
                )
            }
        }
        // With isActive false no clear button is shown.
        rule.onNodeWithTag("filter-clear-t1").assertDoesNotExist()
        rule.onNodeWithTag("t1-apply").performClick()
        // Apply alone does not close the panel; onClose runs once, only after the kept callback is
        // called.
        assertEquals(0, closed)
        rule.runOnIdle { done!!() }
        rule.runOnIdle { assertEquals(1, closed) }
    }

    @Test
    fun listReopenedUnderTheSameKeyAndParamsKeepsItsPosition() {
        // shown takes the list out and back in, and params is the second key the saved position is
        // tied to.
        var shown by mutableStateOf(true)
        var params by mutableStateOf("a")
        lateinit var state: LazyListState
        rule.setContent {
            if (shown) {
                // state is reassigned on every composition, so reopen reads the state of the new
                // list.
                state = rememberScrollPositionListState("helpers-list", params)
                LazyColumn(state = state, modifier = Modifier.height(100.dp).testTag("list")) {
                    items(100) { Text("$it", Modifier.height(20.dp)) }
                }
            }
        }
        // The list shows 100dp of 20dp rows, so index 40 lies far past the first screen.
        rule.onNodeWithTag("list").performScrollToIndex(40)
        // Hides the list and waits so that it leaves the composition, changes params, shows it
        // again and returns the first visible index.
        fun reopen(newParams: String): Int {
            shown = false
            rule.waitForIdle()
            params = newParams
            shown = true
            rule.waitForIdle()
            return state.firstVisibleItemIndex
        }
        assertEquals(40, reopen("a"))
        // Under new params the list starts from 0 instead of the saved 40.
        assertEquals(0, reopen("b"))
    }
}
