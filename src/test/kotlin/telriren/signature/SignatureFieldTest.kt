/*
 * Drives a signature field through its capture dialog with the Compose test rule. The test builds
 * an editor from a one-field document, renders it in Form and records event targets. It opens the
 * pad from the preview, draws a stroke and saves, then checks that the stored value is a PNG data
 * URL that ImageIO can read. Two more rounds check that clearing then cancelling restores the
 * saved value and that clearing then saving leaves null.
 */
package telriren.signature

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent
import telriren.Form
import telriren.docJson
import telriren.editors.components.ComponentState
import telriren.editors.document.editorOf
import telriren.utils.CANCEL
import telriren.utils.CAPTURE
import telriren.utils.DELETE
import telriren.utils.SUBMIT
import telriren.waitForTag
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

class SignatureFieldTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun drawSaveClearAndCancelBackToTheEarlierValue() {
        val editor = editorOf(json = docJson("""{"id":"s","type":"signature","title":"Sign"}"""))
        val field = editor.fields.from("p1").single()
        // Reads the field's data afresh on each call; null stands for an empty field, as the last
        // assertion expects.
        val value = { field.state.value.let { (it as ComponentState<*>).data as String? } }
        val events = mutableListOf<String>()
        rule.setContent {
            // Only focus and blur are filtered by source, so every change event is recorded, and
            // the list must come out as exactly focus, update, blur.
            Form(editor, onFieldChange = { events += target }, onFocus = { if (source === field) events += target },
                onBlur = { if (source === field) events += target })
        }
        rule.waitForTag("s-preview-body")
        rule.onNodeWithTag("s-preview-body").performClick()
        // The tag sits on a node merged into its parent, so it is found only in the unmerged tree;
        // the swipe from the left edge to the centre draws one stroke.
        rule.onNodeWithTag("$CAPTURE-s", useUnmergedTree = true).performTouchInput { swipe(centerLeft, center) }
        rule.onNodeWithTag(SUBMIT).performClick()
        rule.waitForIdle()
        val saved = value()!!
        assertTrue(saved.startsWith("data:image/png;base64,"))
        // Drops everything up to the first comma (the data URL header), decodes the base64 rest
        // and reads it as an image; a width above 1 shows a real bitmap was stored.
        val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(saved.substringAfter(','))))
        assertTrue(image.width > 1)
        assertEquals(listOf("field.focus", "field.update", "field.blur"), events)

        // Clear then cancel keeps the saved signature.
        rule.onNodeWithTag("s-preview-body").performClick()
        rule.onNodeWithTag("$DELETE-s").performClick()
        rule.onNodeWithTag(CANCEL).performClick()
        rule.waitForIdle()
        assertEquals(saved, value())
        // The pad is gone after cancel, so the dialog closed without writing the cleared state.
        rule.onNodeWithTag("$CAPTURE-s", useUnmergedTree = true).assertDoesNotExist()

        // Clear then save empties the field.
        rule.onNodeWithTag("s-preview-body").performClick()
        rule.onNodeWithTag("$DELETE-s").performClick()
        rule.onNodeWithTag(SUBMIT).performClick()
        rule.waitForIdle()
        // A cleared and saved signature is stored as null, not as an empty string.
        assertEquals(null, value())
    }
}
