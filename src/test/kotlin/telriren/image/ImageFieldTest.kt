/*
 * Tests image fields through Form and the image component: uploads add the URLs the host returns,
 * delete removes images, and the size limit is passed on. Fixture PNGs of random pixels are
 * written to a temporary folder, so their file sizes land on either side of a one-megabyte limit.
 * The URIs returned by png() are both what onUpload hands back and what the stored URLs are
 * compared against.
 */
package telriren.image

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import telriren.ComponentEvent
import telriren.Form
import telriren.Mode
import telriren.docJson
import telriren.editors.document.editorOf
import telriren.editors.image.ImageEditor
import telriren.editors.table.Origin
import telriren.utils.Attachment
import telriren.utils.DELETE
import telriren.utils.UPLOAD
import telriren.waitForTag
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random

class ImageFieldTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    /** A PNG of random pixels [side] wide, so it does not compress. */
    private fun png(name: String, side: Int): String {
        // Seeded with 1, so the pixels are the same on every run. Random RGB barely compresses:
        // 700 × 700 × 3 = 1,470,000 bytes of pixel data, so big exceeds 1 MB, while small holds
        // only 8 × 8 × 3 = 192 bytes.
        val image = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        val random = Random(1)
        for (x in 0 until side) for (y in 0 until side) image.setRGB(x, y, random.nextInt())
        return File(folder.root, name).also { ImageIO.write(image, "png", it) }.toURI().toString()
    }

    @Test
    fun uploadAddsTheHostsUrlsDeleteRemovesAndTheSizeLimitIsPassedOn() {
        val small = png("small.png", 8)
        val big = png("big.png", 700)
        val editor = editorOf(json = docJson(
            """{"id":"one","type":"image","title":"One"}""",
            """{"id":"many","type":"image","title":"Many","multi":true}"""
        ))
        val changes = mutableListOf<ComponentEvent<*>>()
        rule.setContent {
            // The limit is 1 MB, and each upload returns both URIs.
            Form(editor, maxAllowedSizeMB = 1, onUpload = { listOf(small, big) }, onFieldChange = { changes += this })
        }
        // Fields load off the UI thread, so the test waits for the upload buttons to be drawn.
        rule.waitForTag("$UPLOAD-many")
        rule.onNodeWithTag("$UPLOAD-one").performClick()
        rule.onNodeWithTag("$UPLOAD-many").performClick()
        rule.waitForIdle()
        val images = { id: String ->
            (editor.fields.from("p1").first { it.id == id } as ImageEditor).state.value.data.orEmpty()
        }
        // The single-image field keeps only the last URI returned (big), while the multi field
        // keeps both, in order.
        assertEquals(listOf(big), images("one").map { it.url })
        assertEquals(listOf(small, big), images("many").map { it.url })
        // The small image is drawn; the big one is over the limit and shows a placeholder.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("small.png").fetchSemanticsNodes().isNotEmpty() }
        // Two placeholders: the big image in "one" and the big image in "many".
        assertEquals(2, rule.onAllNodesWithContentDescription("Image not shown").fetchSemanticsNodes().size)
        // Deleting the first image in "many" (small) leaves only big; the three changes are the
        // two uploads and this delete.
        rule.onNodeWithTag("$DELETE-${images("many").first().id}").performClick()
        rule.waitForIdle()
        assertEquals(listOf(big), images("many").map { it.url })
        assertEquals(3, changes.size)
    }

    @Test
    fun deleteEventCarriesTheDeletedImages() {
        val document = editorOf(json = docJson(
            """{"id":"i","type":"image","title":"I","multi":true,
                "value":[{"id":"a","url":"file:/a.png"},{"id":"b","url":"file:/b.png"}]}"""
        ))
        val editor = document.fields.from("p1").single() as ImageEditor
        var deleted: Any? = null
        rule.setContent {
            // The page is read inside composition and passed to the component together with the
            // document, file and position ids.
            val page = document.pages.state.value.page!!
            JoyImageComponent(editor, Mode.fill, Origin.User, page, "doc", "doc", "file", "pos",
                onDelete = { deleted = it.value }, onSignal = {})
        }
        // onDelete receives a list with only the deleted attachment, b, read once the UI is idle.
        rule.onNodeWithTag("$DELETE-b").performClick()
        rule.runOnIdle { assertEquals(listOf("file:/b.png"), (deleted as List<*>).map { (it as Attachment).url }) }
    }
}
