package telriren

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.material3.Text
import androidx.compose.ui.window.Dialog
import org.junit.Rule
import org.junit.Test
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip

class SmokeTest {
    @get:Rule val rule = createComposeRule()

    @Test fun label() {
        rule.setContent {
            JoyFieldLabel("f", "Name", null, decorators = listOf(Decorator(icon = "flag", label = "Flag"))) { JoyTip("a tip", "f") }
        }
        rule.onNodeWithText("Name").assertIsDisplayed()
        rule.onNodeWithTag("comp-tip-f").performClick()
        rule.onNodeWithText("a tip").assertIsDisplayed()
        rule.onNodeWithText("Flag").assertIsDisplayed()
    }

    @Test fun dialog() {
        rule.setContent { Dialog(onDismissRequest = {}) { Text("In dialog") } }
        rule.onNodeWithText("In dialog").assertIsDisplayed()
    }
}
