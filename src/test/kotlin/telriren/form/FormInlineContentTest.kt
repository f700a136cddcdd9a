package telriren.form

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.Signal
import telriren.editors.chart.ChartEditor
import telriren.editors.document.editorOf
import telriren.utils.ADD
import telriren.utils.CLOSE
import telriren.utils.DELETE_LINE
import telriren.utils.DELETE_POINT
import telriren.utils.INPUT

class FormInlineContentTest {
    @get:Rule
    val rule = createComposeRule()

    private fun doc(fields: String, positions: String) =
        """{"id":"doc","files":[{"id":"file","pages":[{"id":"pg","name":"Page 1","positions":[$positions]}]}],"fields":[$fields]}"""

    @Test
    fun chartLinesAndPointsAreEditedUnlessReadonly() {
        val json = doc(
            """{"id":"c1","type":"chart","title":"Sales","value":[{"id":"l1","title":"North","points":[
                {"id":"p1","label":"Jan","x":1,"y":2},{"id":"p2","label":"Feb","x":2,"y":5}]}]}""",
            """{"id":"pos1","field":"c1"}"""
        )
        val chart = editorOf(json = json).fields.from("pg").single() as ChartEditor
        val signals = mutableListOf<Signal<List<ChartEditor.Line>>>()
        var readonly by mutableStateOf(false)
        var closed = false
        rule.setContent {
            FormInlineChartContent(chart, Modifier.fillMaxSize(), readonly, { closed = true }, { signals += it })
        }
        rule.onNodeWithTag("$INPUT-label-p2").assertTextContains("Feb")
        rule.onNodeWithTag("$INPUT-y-p2").performTextReplacement("7.5")
        rule.onNodeWithTag("$INPUT-l1").performTextReplacement("South")
        rule.onNodeWithTag("$DELETE_POINT-p1").performClick()
        rule.onNodeWithTag("$ADD-l1").performClick()
        rule.onNodeWithTag("$ADD-line").performClick()
        var lines = chart.state.value.data!!
        assertEquals("South", lines[0].title)
        assertEquals(listOf(2.0 to 7.5, 3.0 to 0.0), lines[0].points.map { it.x to it.y })
        assertEquals(2, lines.size)
        assertEquals(Signal.Change(lines), signals.last())
        rule.onNodeWithTag("$DELETE_LINE-${lines[1].id}").performClick()
        lines = chart.state.value.data!!
        assertEquals(1, lines.size)

        readonly = true
        rule.onNodeWithTag("$INPUT-l1").assertTextContains("South")
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.IsEditable, false))
        rule.onNodeWithTag("$ADD-line").assertDoesNotExist()
        rule.onNodeWithTag("$ADD-l1").assertDoesNotExist()
        rule.onNodeWithTag("$DELETE_LINE-l1").assertDoesNotExist()
        rule.onNodeWithTag("$DELETE_POINT-p2").assertDoesNotExist()
        rule.onNodeWithTag(CLOSE).performClick()
        assertTrue(closed)
        assertEquals(Signal.Blur(lines), signals.last())
    }
}
