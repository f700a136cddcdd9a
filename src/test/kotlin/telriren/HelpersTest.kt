/*
 * Checks standalone UI and utility helpers one at a time: decorator icon and colour lookup, the
 * decorators row, the raw drop field, the focus-request modifier, where field components place a
 * caller's modifier, and submit progress. Tests that draw UI keep their inputs in mutableStateOf
 * variables, so assigning one after setContent recomposes the content. Callbacks append to local
 * lists or counters, and the assertions read those afterwards. The progress test runs outside the
 * Compose rule on a hand-made frame clock, so the animation advances by fixed steps instead of
 * real time.
 */
package telriren

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.compose.generated.resources.Res
import telriren.compose.generated.resources.fa_camera
import telriren.compose.generated.resources.fa_image
import telriren.date.submitWithProgress
import telriren.dropdown.JoyDropComponent
import telriren.dropdown.RawDropField
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.document.editorOf
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.table.Origin
import telriren.text.JoyTextComponent
import telriren.tooling.DecoratorsRow
import telriren.tooling.decoratorIconFor
import telriren.tooling.parseDecoratorColor
import telriren.utils.Option
import telriren.utils.focusRequestModifier

/** The helpers a caller can use alone. */
class HelpersTest {
    /**
     * The Compose test rule hosts the content; setContent may be called only once per test, so
     * each test builds everything it draws inside one call.
     */
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun decoratorIconsAndColours() {
        // A blank name yields no icon, a known name is matched without regard to case, and an
        // unknown name falls back to the image icon. Colours take a leading '#' and six hex
        // digits, read as opaque, so "#854afb" becomes 0xFF854AFB; five digits or non-hex
        // characters give null.
        assertNull(decoratorIconFor(" "))
        assertEquals(Res.drawable.fa_camera, decoratorIconFor("CAMERA"))
        assertEquals(Res.drawable.fa_image, decoratorIconFor("no-such-icon"))
        assertEquals(Color(0xFF854AFB), parseDecoratorColor("#854afb"))
        assertNull(parseDecoratorColor("854af"))
        assertNull(parseDecoratorColor("zzzzzz"))
    }

    @Test
    fun decoratorsRowShowsOneAsAChipAndMoreInAMenu() {
        val a = Decorator(label = "A", action = "a")
        // Held as state so that the reassignment below recomposes the row with two decorators.
        var decorators by mutableStateOf(listOf(a))
        val taps = mutableListOf<String?>()
        rule.setContent { DecoratorsRow(decorators, { taps += it.action }) }
        // With a single decorator the row shows it directly as a chip, so tapping "A" records "a".
        rule.onNodeWithText("A").performClick()
        // With two decorators the chip goes away and both sit behind "More"; choosing B records
        // "b" and closes the menu, which is why "B" is then gone.
        decorators = listOf(a, Decorator(icon = "flag", label = "B", action = "b"))
        rule.onNodeWithText("A").assertDoesNotExist()
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("B").performClick()
        rule.onNodeWithText("B").assertDoesNotExist()
        assertEquals(listOf("a", "b"), taps)
    }

    @Test
    fun rawDropFieldReportsAPickAsAddAndThePickedOneAsRemove() {
        val red = Option("r", "Red")
        var selected by mutableStateOf<Option?>(null)
        val log = mutableListOf<String>()
        rule.setContent {
            RawDropField(
                listOf(red, Option("g", "Green")),
                selected,
                readonly = false,
                testId = "x",
                borderStroke = null,
                modifier = Modifier.size(200.dp, 60.dp),
                onClick = { log += "click ${it.id}" },
                onAdd = { log += "add"; selected = it },
                onRemove = { log += "remove"; selected = null }
            )
        }
        // The first pick of Red, with nothing selected, reports click then add, and onAdd makes
        // Red selected; the second pick of the same option reports click then remove. The
        // popup-ancestor matcher targets the menu item and not the field, which also shows "Red"
        // after the first pick.
        repeat(2) {
            rule.onNodeWithTag("select-x").performClick()
            rule.onNode(hasText("Red") and hasAnyAncestor(isPopup())).performClick()
        }
        assertEquals(listOf("click r", "add", "click r", "remove"), log)
    }

    @Test
    fun focusRequestModifierMovesFocusWhenTheEditorAsks() {
        // A document with one text field; single() fails unless page p1 holds exactly one editor.
        val editor = editorOf(json = docJson("""{"id":"t","type":"text"}""")).fields.from("p1").single()
        var focused = false
        var handled = 0
        // Changing side from 10 to 20 forces the recomposition that the comment below relies on.
        var side by mutableStateOf(10)
        rule.setContent {
            Box(
                Modifier.size(side.dp)
                    .focusRequestModifier(editor) { handled++ }
                    .onFocusChanged { focused = it.isFocused }
                    .focusable()
            )
        }
        // A recomposition gives the modifier a new default requester.
        side = 20
        // The request is raised on the UI thread. Once idle, the test expects the box to hold
        // focus, the handler to have run exactly once, and focusRequest to be back to null, so
        // each request is consumed once.
        rule.runOnIdle { editor.focus() }
        rule.waitForIdle()
        assertTrue(focused)
        assertEquals(1, handled)
        assertNull(editor.focusRequest.value)
    }

    @Test
    fun fieldComponentsPutTheCallersModifierOnTheirContainerOnly() {
        // docJson places fields in argument order, so the first editor on p1 is the text field and
        // the second is the dropdown.
        val (text, drop) = editorOf(json = docJson(
            """{"id":"t","type":"text","title":"T"}""",
            """{"id":"d","type":"dropdown","title":"D","options":[{"id":"r","value":"Red"}]}"""
        )).fields.from("p1")
        rule.setContent {
            Column {
                JoyTextComponent(text as AbstractCompStringEditor, Modifier.testTag("text"), false, 1, Origin.User, 1,
                    Mode.fill, {})
                JoyDropComponent(drop as DropdownEditor, Mode.fill, Origin.User, Modifier.testTag("drop"), false, {})
            }
        }
        // onNodeWithTag demands exactly one match, so these checks also fail if a component passes
        // the tagged modifier to more than one of its nodes.
        rule.onNodeWithTag("text").assertExists()
        rule.onNodeWithTag("drop").assertExists()
    }

    @Test
    fun submitWithProgressAdvancesBeforeSubmitting() = runBlocking(object : MonotonicFrameClock {
        var time = 0L
        // Each frame reports the current time, then moves the clock 16 ms (16,000,000 ns) forward.
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(time.also { time += 16_000_000 })
    }) {
        val progress = Animatable(0f)
        var seen = -1f
        // With the flag true and with it false, the submit block is expected to see progress at
        // 0.4 (within 0.001), so progress has already advanced when submission runs.
        progress.submitWithProgress(true) { seen = progress.value }
        assertEquals(0.4f, seen, 0.001f)
        progress.submitWithProgress(false) { seen = progress.value }
        assertEquals(0.4f, seen, 0.001f)
    }
}
