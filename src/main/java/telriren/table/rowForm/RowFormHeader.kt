/*
 * Draws the title row of a form that shows one table row at a time, with buttons to go to the
 * previous or next row, add a row and close the form. The caller owns the row indices, origin,
 * submission state and every callback. This function only decides which buttons appear or are
 * enabled and passes each click to its callback.
 */
package telriren.table.rowForm

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import telriren.editors.table.Origin
import telriren.editors.utils.Submission
import telriren.tooling.JoyFieldLabel

@Composable
fun RowFormHeader(
    title: String,
    modifier: Modifier,
    lastIndex: Int,
    currentIndex: Int,
    origin: Origin,
    submission: Submission,
    readonly: Boolean,
    onClose: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onAdd: () -> Unit,
) {
    JoyFieldLabel("header", title, null, modifier) {
        // Row navigation and adding are only offered for user or SDK originated forms
        if (origin == Origin.User || origin == Origin.Sdk) {
            // Previous is disabled at index 1 or below; with currentIndex 1 and lastIndex 5,
            // previous is off and next is on.
            val isPreviousEnabled = currentIndex > 1
            // Next turns off once currentIndex reaches lastIndex, so with 5 and 5 only previous is
            // enabled.
            val isNextEnabled = currentIndex < lastIndex
            // The test tags let UI tests find each button.
            OutlinedIconButton(
                onClick = onPrev,
                enabled = isPreviousEnabled,
                modifier = Modifier.testTag("previous")
            ) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowUp,
                    contentDescription = "prev"
                )
            }
            OutlinedIconButton(
                onClick = onNext,
                enabled = isNextEnabled,
                modifier = Modifier.testTag("next")
            ) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = "next"
                )
            }
            // Read-only forms hide only the add button and keep row navigation.
            if (!readonly) {
                IconButton(
                    onClick = onAdd,
                    modifier = Modifier.testTag("add")
                ) {
                    Icon(
                        imageVector = Icons.Default.AddCircleOutline,
                        contentDescription = "next"
                    )
                }
            }
        }

        // Close is hidden only while the state is Submitting, so this button cannot dismiss the
        // form during a submit.
        if (submission !is Submission.Submitting) {
            IconButton(
                onClick = onClose,
                modifier = Modifier.testTag("close")
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "close"
                )
            }
        }
    }
}
