/*
 * Tests how documents load and report errors, how fields are ordered on a page, which change
 * events edits produce, how Form shows a failed document, and how licence tokens are refused. DOC
 * puts "rows" at (0,0) and "name" at (1,0) on one line, with "age" below, so its positional order
 * differs from its field order.
 */
package telriren.editors

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.Document
import telriren.Error
import telriren.Field
import telriren.FieldPosition
import telriren.Form
import telriren.License
import telriren.Page
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.document.editorOf
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.events.ChangeEvent
import telriren.rememberDocumentEditor
import telriren.tools.validation.Invalid
import telriren.tools.validation.Valid
import java.util.Base64

/**
 * name is required with no value and starts Invalid; age starts at 3; rows is a table with a
 * single text column t.
 */
const val DOC = """{"id":"doc","identifier":"doc-1","files":[{"id":"file","pages":[
 {"id":"p1","name":"One","positions":[
  {"id":"a","field":"name","x":1,"y":0},{"id":"b","field":"age","y":1},{"id":"c","field":"rows","x":0,"y":0}]}]}],
 "fields":[{"id":"name","type":"text","title":"Name","required":true},
 {"id":"age","type":"number","title":"Age","value":3},
 {"id":"rows","type":"table","title":"Rows","columns":[{"id":"t","title":"T","type":"text"}]}]}"""

class DocumentEditorTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun opensDocumentsAndReportsErrors() {
        val errors = mutableListOf<Error>()
        // A good document has no error. Malformed JSON fails, and so does a position that points
        // at the unknown field "ghost", unless schema validation is off. errors ends with exactly
        // two entries, one from each failing load that had onError.
        assertNull(editorOf(DOC, onError = errors::add).error.value)
        assertNotNull(editorOf("{not json", onError = errors::add).error.value)
        val broken = DOC.replace("\"field\":\"age\"", "\"field\":\"ghost\"")
        assertNotNull(editorOf(broken, onError = errors::add).error.value)
        assertNull(editorOf(broken, validateSchema = false).error.value)
        assertEquals(2, errors.size)
        // A Document built in code with file f, page p, and one position for field f1.
        val document = Document(
            "d",
            files = listOf(Document.File("f", listOf(Page("p", positions = listOf(FieldPosition("x", "f1")))))),
            fields = listOf(Field("f1", "text"))
        )
        assertNull(editorOf(document).error.value)
        var received: Any? = null
        // When given a Document, the editor is expected to pass something to the resolver.
        editorOf(document, resolver = { received = it })
        assertNotNull(received)
    }

    @Test
    fun formDrawsOnlyTheErrorSlot() {
        rule.setContent {
            // "[]" parses as JSON but is not a document, so the editor holds an error and Form
            // draws only the error slot; the first 20 characters of its message begin with "The
            // document is".
            Form(rememberDocumentEditor(json = "[]"), error = { Text("Failed: ${message.take(20)}") })
        }
        rule.onNodeWithText("Failed: The document is", substring = true).assertExists()
    }

    @Test
    fun changesIdentityAndLayout() {
        val changes = mutableListOf<ChangeEvent>()
        var n = 0
        // provider supplies ids for new rows as id1, id2, and so on; onChange records each change
        // event.
        val editor = editorOf(DOC, provider = { "id${++n}" }, onChange = { _, e -> changes += e })
        // The default layout orders by y, then x: rows (0,0), name (1,0), age (y 1). With layout
        // null the fields keep their order in the JSON.
        assertEquals(listOf("rows", "name", "age"), editor.fields.from("p1").map { it.id })
        assertEquals(listOf("name", "age", "rows"), editorOf(DOC, layout = null).fields.from("p1").map { it.id })
        // Under the default layout, index 1 is the name field.
        val text = editor.fields.from("p1")[1] as AbstractCompStringEditor
        assertTrue(text.state.value.validity is Invalid)
        text.set("Ada")
        assertEquals(Valid, text.state.value.validity)
        val table = editor.fields.from("p1")[0] as TableEditor
        // The appended row takes its id from provider, so the first one is "id1".
        val row = table.rows.append()
        assertEquals("id1", row.row.id)
        row.find("t")!!.setJson(JsonPrimitive("x"), Origin.User)
        // Three changes: name being set, the row append, and the cell edit; the last names table
        // rows, row id1, column t, and value "x".
        assertEquals(listOf("name", "rows", "rows"), changes.map { it.fieldId })
        assertEquals(ChangeEvent("rows", "rows", "id1", "t", "x"), changes.last())
        assertEquals(JsonPrimitive("Ada"), editor.toDocument().fields.first { it.id == "name" }.value)
    }

    @Test
    fun licenceRefusesWhatItCannotVerify() {
        // JWT segments use URL-safe base64 without padding.
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val header = b64.encodeToString("""{"alg":"RS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString("""{"collectionField":true,"exp":4102444800}""".toByteArray())
        // A well-formed header and payload joined to a signature of 256 repeated bytes that no key
        // produced.
        val forged = "$header.$payload.${b64.encodeToString(ByteArray(256) { 7 })}"
        // No token, empty, blank, no dots, three non-JSON segments, and the token with the
        // unverifiable signature must all leave the licence invalid with no claims.
        for (token in listOf(null, "", "   ", "abc", "a.b.c", forged)) {
            val licence = License(token)
            assertTrue(!licence.isValid() && licence.claims.isEmpty())
        }
    }
}
