package telriren

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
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
import telriren.dropdown.RawDropField
import telriren.editors.document.editorOf
import telriren.tooling.DecoratorsRow
import telriren.tooling.decoratorIconFor
import telriren.tooling.parseDecoratorColor
import telriren.utils.Option
import telriren.utils.focusRequestModifier

/** The helpers a caller can use alone. */
class HelpersTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun decoratorIconsAndColours() {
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
        var decorators by mutableStateOf(listOf(a))
        val taps = mutableListOf<String?>()
        rule.setContent { DecoratorsRow(decorators, { taps += it.action }) }
        rule.onNodeWithText("A").performClick()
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
        repeat(2) {
            rule.onNodeWithTag("select-x").performClick()
            rule.onNode(hasText("Red") and hasAnyAncestor(isPopup())).performClick()
        }
        assertEquals(listOf("click r", "add", "click r", "remove"), log)
    }

    @Test
    fun focusRequestModifierMovesFocusWhenTheEditorAsks() {
        val editor = editorOf(json = docJson("""{"id":"t","type":"text"}""")).fields.from("p1").single()
        var focused = false
        var handled = 0
        rule.setContent {
            Box(
                Modifier.size(10.dp)
                    .focusRequestModifier(editor) { handled++ }
                    .onFocusChanged { focused = it.isFocused }
                    .focusable()
            )
        }
        rule.runOnIdle { editor.focus() }
        rule.waitForIdle()
        assertTrue(focused)
        assertEquals(1, handled)
        assertNull(editor.focusRequest.value)
    }

    @Test
    fun submitWithProgressAdvancesBeforeSubmitting() = runBlocking(object : MonotonicFrameClock {
        var time = 0L
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(time.also { time += 16_000_000 })
    }) {
        val progress = Animatable(0f)
        var seen = -1f
        progress.submitWithProgress(true) { seen = progress.value }
        assertEquals(0.4f, seen, 0.001f)
        progress.submitWithProgress(false) { seen = progress.value }
        assertEquals(0.4f, seen, 0.001f)
    }
}
