/*
 * Tests inline editing: a chart edited in place and locked when read-only, whole fields opened in
 * place from a form and closed with a blur event, and goto focusing a field or opening a table or
 * collection row. The shared document stacks text, table, collection, chart, image and signature
 * fields on one page. While one field is open inline the name field's label is absent, and the
 * tests use that to check that the form switched views and switched back.
 */
package telriren.form

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent
import telriren.Form
import telriren.Signal
import telriren.editors.chart.ChartEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.document.editorOf
import telriren.events.Target
import telriren.utils.ADD
import telriren.utils.CANCEL
import telriren.utils.CAPTURE
import telriren.utils.CLOSE
import telriren.utils.DELETE_LINE
import telriren.utils.DELETE_POINT
import telriren.utils.EXPAND
import telriren.utils.INPUT
import telriren.utils.LABEL
import telriren.utils.UPLOAD

class FormInlineContentTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Wraps field and position JSON fragments in a one-page document whose page id is "pg".
     */
    private fun doc(fields: String, positions: String) =
        """{"id":"doc","files":[{"id":"file","pages":[{"id":"pg","name":"Page 1","positions":[$positions]}]}],
            "fields":[$fields]}"""

    @Test
    fun chartLinesAndPointsAreEditedUnlessReadonly() {
        // One line, l1 "North", with points p1 (1,2) and p2 (2,5).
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
        // p2's y goes from 5 to 7.5, l1 is renamed South, p1 is deleted, a point is added to l1,
        // and a second line is added. Here the new point lands at x 3.0 with y 0.0, after the
        // remaining point at x 2.
        rule.onNodeWithTag("$INPUT-y-p2").performTextReplacement("7.5")
        rule.onNodeWithTag("$INPUT-l1").performTextReplacement("South")
        rule.onNodeWithTag("$DELETE_POINT-p1").performClick()
        rule.onNodeWithTag("$ADD-l1").performClick()
        rule.onNodeWithTag("$ADD-line").performClick()
        var lines = chart.state.value.data!!
        assertEquals("South", lines[0].title)
        assertEquals(listOf(2.0 to 7.5, 3.0 to 0.0), lines[0].points.map { it.x to it.y })
        assertEquals(2, lines.size)
        // The last signal is a Change that carries the whole list of lines after the edits.
        assertEquals(Signal.Change(lines), signals.last())
        // The added line's id is generated, so the test reads it from state.
        rule.onNodeWithTag("$DELETE_LINE-${lines[1].id}").performClick()
        lines = chart.state.value.data!!
        assertEquals(1, lines.size)

        // Making readonly true recomposes: the title shows but cannot be edited, and every add and
        // delete control is gone.
        readonly = true
        rule.onNodeWithTag("$INPUT-l1").assertTextContains("South")
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.IsEditable, false))
        rule.onNodeWithTag("$ADD-line").assertDoesNotExist()
        rule.onNodeWithTag("$ADD-l1").assertDoesNotExist()
        rule.onNodeWithTag("$DELETE_LINE-l1").assertDoesNotExist()
        rule.onNodeWithTag("$DELETE_POINT-p2").assertDoesNotExist()
        // Closing calls onClose and sends a Blur carrying the current lines.
        rule.onNodeWithTag(CLOSE).performClick()
        assertTrue(closed)
        assertEquals(Signal.Blur(lines), signals.last())
    }

    /** A text field, then a table, a collection with a child table, a chart, an image and a signature. */
    private val fields = doc(
        """{"id":"name","type":"text","title":"Name"},
        {"id":"t1","type":"table","title":"Tasks","columns":[{"id":"c","title":"C","type":"text"}],
         "value":[{"id":"tr1","cells":{}},{"id":"tr2","cells":{}}]},
        {"id":"coll","type":"collection","title":"Orders","columns":[{"id":"n","title":"N","type":"text"}],
         "tables":[{"id":"items","title":"Items","columns":[{"id":"s","title":"S","type":"text"}]}],
         "value":[{"id":"r1","cells":{},"children":{"items":[{"id":"i1","cells":{}}]}}]},
        {"id":"ch","type":"chart","title":"Chart"},{"id":"img","type":"image","title":"Photo"},
        {"id":"sig","type":"signature","title":"Sign"}""",
        listOf("name", "t1", "coll", "ch", "img", "sig").joinToString { """{"id":"pos-$it","field":"$it"}""" }
    )

    @Test
    fun inlineFieldsOpenInPlaceWithFiltersAndCloseWithABlur() {
        val editor = editorOf(json = fields)
        val blurs = mutableListOf<ComponentEvent<*>>()
        rule.setContent {
            Form(
                editor,
                onUpload = { emptyList() },
                onBlur = { blurs += this },
                modifier = Modifier.fillMaxSize(),
                inlineFields = true
            )
        }

        // Opens a field in place, checks the form is replaced, optionally opens and cancels its
        // filter dialog, closes it, and expects the form back. The last blur must then come from
        // that field's editor with the FieldBlur target.
        fun roundTrip(id: String, open: SemanticsMatcher, filters: Boolean, close: String = CLOSE) {
            rule.onNode(open).performClick()
            rule.onNodeWithTag("$LABEL-name").assertDoesNotExist()
            if (filters) {
                rule.onNodeWithTag("open-filter-$id").performClick()
                rule.onNodeWithTag("$id-$CANCEL").performClick()
            }
            rule.onNodeWithTag(close).performClick()
            rule.onNodeWithTag("$LABEL-name").assertExists()
            val blur = blurs.last()
            assertEquals(id to Target.FieldBlur.value, (blur.source as ComponentEditor).id to blur.target)
        }
        // Each field opens from its own control: the table from "View more", the collection and
        // chart from expand tags, the image from the clickable node around its upload tag, and the
        // signature from its preview, which closes with CANCEL.
        roundTrip("t1", hasContentDescription("View more"), filters = true)
        roundTrip("coll", hasTestTag("$EXPAND-coll"), filters = true)
        roundTrip("ch", hasTestTag("$EXPAND-ch"), filters = false)
        roundTrip("img", hasClickAction() and hasAnyDescendant(hasTestTag("$UPLOAD-img")), filters = false)
        roundTrip("sig", hasTestTag("sig-preview-body"), filters = false, close = CANCEL)
    }

    @Test
    fun gotoFocusesAFieldAndOpensATableOrCollectionRowInPlace() {
        val editor = editorOf(json = fields)
        rule.setContent { Form(editor, inlineFields = true, modifier = Modifier.fillMaxSize()) }
        rule.waitForIdle()
        // goto with focus is expected to put input focus in the name field.
        editor.goto("name", focus = true)
        // The form waits for the scroll to settle before it focuses.
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithTag("$INPUT-name").assertIsFocused()

        // A table row id opens that row's form with its position counted from 1; closing returns
        // to the table shown in place, not to the form.
        editor.goto("t1", rowId = "tr2")
        rule.onNodeWithTag("$LABEL-header").assertTextEquals("Edit Tasks Row 2")
        rule.onNodeWithTag(CLOSE).performClick()
        rule.onNodeWithTag("comp-full-label-t1").assertExists()
        // No onCapture was given, so text cells offer no capture.
        rule.onNodeWithTag("$CAPTURE-cell-c-1").assertDoesNotExist()

        // A child row id, i1, opens the Items row form directly, and the header names the child
        // table.
        editor.goto("coll", rowId = "i1")
        rule.onNodeWithTag("$LABEL-header").assertTextEquals("Edit Items Row 1")
    }
}
