/*
 * Exercises the Form composable end to end through Compose UI tests. Each test builds a document
 * editor from inline JSON, renders it and drives it by test tags and text. It then checks the
 * editor's stored values, the current page list and the recorded focus, change and blur events.
 * Tags are built from shared constants plus field or option ids. Event order is asserted exactly,
 * so any change in when signals fire shows up here.
 */
package telriren

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.editors.components.ComponentState
import telriren.editors.document.DocumentEditor
import telriren.editors.document.editorOf
import telriren.utils.CAPTURE
import telriren.utils.DELETE
import telriren.utils.DUPLICATE
import telriren.utils.INPUT
import telriren.utils.LABEL
import telriren.utils.Option
import telriren.utils.PAGE_POSITION
import telriren.utils.SELECT
import telriren.utils.TIP
import telriren.utils.UPLOAD

class FormFieldsTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private val events = mutableListOf<ComponentEvent<*>>()

    /**
     * Reads a field's stored value from page p1 by its id.
     */
    private fun data(editor: DocumentEditor, id: String) =
        (editor.fields.from("p1").first { it.id == id }.state.value as ComponentState<*>).data

    /**
     * Fields sort by y, not by JSON order: b(0), c(1), a(2), d(3). Field c is hidden, and d, a
     * date, only appears once unsupported fields are shown.
     */
    @Test
    fun drawsLoadingThenVisibleFieldsInLayoutOrderAndUnsupportedOnlyWhenAsked() {
        val json = """{"id":"doc","files":[{"id":"file","pages":[{"id":"p1","name":"Page 1","positions":[
            {"id":"pa","field":"a","y":2},{"id":"pb","field":"b","y":0},
            {"id":"pc","field":"c","y":1},{"id":"pd","field":"d","y":3}]}]}],
            "fields":[{"id":"a","type":"text","title":"A"},{"id":"b","type":"number","title":"B"},
            {"id":"c","type":"text","title":"C","hidden":true},
            {"id":"d","type":"date","title":"D","value":"squiggle"}]}"""
        var showUnsupported by mutableStateOf(false)
        // With the clock held, the loading message is caught before the fields arrive.
        rule.mainClock.autoAdvance = false
        rule.setContent { Form(rememberDocumentEditor(json = json), showUnsupportedFields = showUnsupported) }
        rule.onNodeWithText("Loading fields at Page 1").assertExists()
        rule.mainClock.autoAdvance = true
        rule.waitForTag("$LABEL-a")
        val top = { id: String -> rule.onNodeWithTag("$LABEL-$id").fetchSemanticsNode().boundsInRoot.top }
        // Field b sits higher than a because its y is 0 against 2.
        assertTrue(top("b") < top("a"))
        rule.onNodeWithTag("$LABEL-c").assertDoesNotExist()
        rule.onNodeWithTag("$LABEL-d").assertDoesNotExist()
        // Page duplicate and delete are off unless enabled.
        rule.onNodeWithTag(DUPLICATE).assertDoesNotExist()
        rule.onNodeWithTag("$DELETE-page").assertDoesNotExist()
        showUnsupported = true
        // Turning the flag on recomposes the form, and the unsupported field shows its raw value,
        // disabled.
        rule.onNodeWithTag("$INPUT-d").assertIsNotEnabled()
        rule.onNodeWithText("squiggle").assertExists()
    }

    @Test
    fun documentWithoutPagesSaysSo() {
        // A file with an empty page list gets a message instead of fields.
        val json = """{"id":"doc","files":[{"id":"file","pages":[]}],"fields":[]}"""
        rule.setContent { Form(rememberDocumentEditor(json = json)) }
        rule.onNodeWithText("No page found in JoyDoc").assertExists()
    }

    @Test
    fun pageSelectorNavigatesDuplicatesAndDeletes() {
        val editor = editorOf(json = """{"id":"doc","files":[{"id":"file","pages":[
            {"id":"p1","name":"Page 1","positions":[{"id":"q1","field":"a"}]},
            {"id":"p2","name":"Page 2","positions":[{"id":"q2","field":"b"}]}]}],
            "fields":[{"id":"a","type":"text","title":"A"},{"id":"b","type":"text","title":"B","value":"kept"}]}""")
        val pageEvents = mutableListOf<String>()
        rule.setContent {
            Form(editor, isPageDuplicateEnabled = true, isPageDeleteEnabled = true,
                onFocus = { if (this is ComponentEvent.PageEvent) pageEvents += "focus ${page.id}" },
                onBlur = { if (this is ComponentEvent.PageEvent) pageEvents += "blur ${page.id}" })
        }
        rule.waitForTag("$LABEL-a")
        rule.onNodeWithTag("$SELECT-pages").performClick()
        rule.onNodeWithTag("$PAGE_POSITION-p2").performClick()
        rule.waitForTag("$LABEL-b")
        // Switching pages blurs the old page before focusing the new one, after the initial focus
        // on p1.
        assertEquals(listOf("focus p1", "blur p1", "focus p2"), pageEvents)
        // Duplicates the current page using the chosen option and returns the copied field's
        // value. The current page is still named Page 2.
        val copyValue = { keep: String ->
            rule.onNodeWithTag(DUPLICATE).performClick()
            rule.onNodeWithText(keep).performClick()
            rule.waitForIdle()
            val page = editor.pages.state.value.page!!
            assertEquals("Page 2", page.name)
            (editor.fields.from(page.id).single().state.value as ComponentState<*>).data
        }
        // With values, the copy keeps the text kept; without values, on the next line, it is null.
        assertEquals("kept", copyValue("With values"))
        assertEquals(null, copyValue("Without values"))
        // Two pages plus two copies make four.
        assertEquals(4, editor.pages.state.value.pages.size)
        // Goto brings the form to a field on another page.
        editor.goto("a")
        rule.waitForTag("$LABEL-a")
        rule.onNodeWithTag("$DELETE-page").performClick()
        rule.waitForIdle()
        assertEquals(3, editor.pages.state.value.pages.size)
    }

    @Test
    fun textFieldReportsEventsWithDocumentIdsValidityTipAndDecorators() {
        val editor = editorOf(json = docJson(
            """{"id":"f1","type":"text","title":"Name","required":true,"tip":"Full name",
                "decorators":[{"icon":"camera","label":"Scan","action":"scan"}]}""",
            """{"id":"f2","type":"number","title":"Age"}"""
        ))
        // Every kind of event goes to the same list, so their order can be compared.
        rule.setContent {
            Form(editor, onFieldChange = { events += this }, onFocus = { events += this }, onBlur = { events += this })
        }
        rule.waitForTag("$INPUT-f1")
        val error = SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)
        // Since f1 is required and empty, it starts flagged as an error.
        rule.onNodeWithTag("$INPUT-f1").assert(error)
        // performTextInput enters Ann as one edit, which is why a single field.update is expected
        // below.
        rule.onNodeWithTag("$INPUT-f1").performClick().performTextInput("Ann")
        // Clicking f2 takes the focus from f1, which produces f1's blur.
        rule.onNodeWithTag("$INPUT-f2").performClick()
        rule.waitForIdle()
        assertEquals("Ann", data(editor, "f1"))
        rule.onNodeWithTag("$INPUT-f1").assert(!error)
        val f1 = editor.fields.from("p1").first { it.id == "f1" }
        // Filtering by identity keeps only f1's events and drops the focus event for f2.
        val fieldEvents = events.filterIsInstance<ComponentEvent.FieldEvent<*>>().filter { it.source === f1 }
        assertEquals(listOf("field.focus", "field.update", "field.blur"), fieldEvents.map { it.target })
        fieldEvents.forEach {
            // Each f1 event is expected to carry these document, identifier, file and position
            // ids.
            assertEquals(
                listOf("doc", "doc-ident", "file", "pos-f1"),
                listOf(it.documentId, it.documentIdentifier, it.fileId, it.fieldPositionId)
            )
        }
        rule.onNodeWithTag("$TIP-f1").performClick()
        rule.onNodeWithText("Full name").assertExists()
        // Tapping a decorator sends an event whose target is the decorator's action.
        rule.onNodeWithText("Scan").performClick()
        val tap = events.last() as ComponentEvent.FieldEvent<*>
        assertEquals(listOf("scan", "pos-f1"), listOf(tap.target, tap.fieldPositionId))
    }

    @Test
    fun numberFieldTakesOnlyNumbers() {
        val editor = editorOf(json = docJson("""{"id":"n","type":"number","title":"Count"}"""))
        rule.setContent { Form(editor, onFieldChange = { events += this }) }
        rule.waitForTag("$INPUT-n")
        // The input 12.5 is accepted, but replacing it with 12.5x is rejected. The value stays
        // 12.5 with only one change event, while the input shows an error.
        rule.onNodeWithTag("$INPUT-n").performTextInput("12.5")
        rule.onNodeWithTag("$INPUT-n").performTextReplacement("12.5x")
        rule.waitForIdle()
        assertEquals(12.5, data(editor, "n"))
        assertEquals(1, events.size)
        rule.onNodeWithTag("$INPUT-n").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        // Clearing the box sets the value to null.
        rule.onNodeWithTag("$INPUT-n").performTextReplacement("")
        rule.waitForIdle()
        assertEquals(null, data(editor, "n"))
    }

    @Test
    fun dropdownChoosesAndChoosingAgainClears() {
        val editor = editorOf(json = docJson(
            """{"id":"d","type":"dropdown","title":"Colour",
                "options":[{"id":"r","value":"Red"},{"id":"g","value":"Green"}]}"""
        ))
        rule.setContent { Form(editor, onFieldChange = { events += this }) }
        rule.waitForTag("select-d")
        // Only nodes inside a popup match, so the field's own displayed text is never picked.
        val option = { text: String -> rule.onNode(hasText(text) and hasAnyAncestor(isPopup())) }
        rule.onNodeWithTag("select-d").performClick()
        option("Red").performClick()
        rule.waitForIdle()
        assertEquals("r", (data(editor, "d") as Option).id)
        rule.onNodeWithTag("select-d").performClick()
        // Picking the chosen option again clears it, which makes two changes in total.
        option("Red").performClick()
        rule.waitForIdle()
        assertEquals(null, data(editor, "d"))
        assertEquals(2, events.size)
    }

    @Test
    fun multiSelectIsSingleOrMultipleByFieldAndHidesDeletedOptions() {
        val options = """[{"id":"a","value":"A"},{"id":"b","value":"B"},{"id":"c","value":"C","deleted":true}]"""
        val editor = editorOf(json = docJson(
            """{"id":"one","type":"multiSelect","title":"One","options":$options}""",
            """{"id":"many","type":"multiSelect","title":"Many","multi":true,"options":$options}"""
        ))
        rule.setContent {
            Form(
                editor,
                onFieldChange = { events += this },
                onFocus = { events += this },
                onBlur = { events += this }
            )
        }
        rule.waitForTag("one-a")
        // Option c is deleted, so it is not offered.
        rule.onNodeWithTag("one-c").assertDoesNotExist()
        // The single-select field keeps only the last tap, b, while the multiple-select field
        // keeps both.
        listOf("one-a", "one-b", "many-a", "many-b").forEach { rule.onNodeWithTag(it).performClick() }
        rule.waitForIdle()
        assertEquals(listOf("b"), data(editor, "one"))
        assertEquals(listOf("a", "b"), data(editor, "many"))
        val focus = "field.focus"
        val update = "field.update"
        // Moving from one to many blurs one. There is no final blur, because many keeps the focus.
        assertEquals(listOf(focus, update, update, "field.blur", focus, update, update),
            events.filterIsInstance<ComponentEvent.FieldEvent<*>>().map { it.target })
    }

    @Test
    fun readonlyModeEditsNothingAndSendsNoChange() {
        val editor = editorOf(json = docJson(
            """{"id":"t","type":"text","title":"T"}""",
            """{"id":"m","type":"multiSelect","title":"M","options":[{"id":"a","value":"A"}]}""",
            """{"id":"i","type":"image","title":"I"}""",
            """{"id":"s","type":"signature","title":"S"}"""
        ))
        rule.setContent {
            // Readonly overrides the duplicate and delete flags as well as the upload callback.
            Form(editor, mode = Mode.readonly, isPageDuplicateEnabled = true, isPageDeleteEnabled = true,
                onUpload = { listOf("file:/x.png") }, onFieldChange = { events += this }, onFocus = { events += this })
        }
        rule.waitForTag("$INPUT-t")
        rule.onNodeWithTag("$INPUT-t").assertIsNotEnabled()
        // The disabled option ignores the click, so m stays null.
        rule.onNodeWithTag("m-a").assertIsNotEnabled().performClick()
        rule.onNodeWithTag("$UPLOAD-i").assertDoesNotExist()
        // Tapping the signature preview opens no capture control.
        rule.onNodeWithTag("s-preview-body").performClick()
        rule.onNodeWithTag("$CAPTURE-s", useUnmergedTree = true).assertDoesNotExist()
        rule.onNodeWithTag(DUPLICATE).assertDoesNotExist()
        rule.onNodeWithTag("$DELETE-page").assertDoesNotExist()
        rule.waitForIdle()
        assertEquals(null, data(editor, "m"))
        // Only page events may have been sent.
        assertTrue(events.none { it !is ComponentEvent.PageEvent })
    }
}
