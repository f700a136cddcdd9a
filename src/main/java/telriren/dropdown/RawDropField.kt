/*
 * Draws a single-choice dropdown on Material3's ExposedDropdownMenuBox. A clickable surface shows
 * the selected option's text, animating when the selection changes, and opens a menu that lists
 * every option through OptionList. The displayed index comes from options and selectedOption. One
 * local expanded flag is shared by the surface click, the menu dismissal and the option clicks.
 * Each read of that flag is combined with !readonly, so a readonly field never shows its menu.
 */
package telriren.dropdown

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import telriren.utils.Option
import telriren.utils.OptionList
import kotlin.math.sign

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RawDropField(
    options: List<Option>,
    selectedOption: Option?,
    readonly: Boolean,
    testId: String,
    maxLines: Int = 3,
    borderStroke: BorderStroke?,
    modifier: Modifier = Modifier,
    onClick: ((Option) -> Unit)? = null,
    onAdd: ((Option) -> Unit)? = null,
    onRemove: ((Option) -> Unit)? = null,
) {

    // indexOf compares by equality and gives -1 when selectedOption is null or absent from
    // options; the value is recomputed only when one of the two keys changes.
    val selectedIndex = remember(options, selectedOption) {
        options.indexOf(selectedOption)
    }

    // The flag is remembered without keys, so it keeps its value when readonly flips; that is why
    // each place that reads it also checks !readonly.
    var expanded by remember { mutableStateOf(false) }
    // Keyed on readonly so the lambda sees the current value: while readonly, a request to open
    // becomes false, while a request to close is always honoured.
    val onExpandedChange: (Boolean) -> Unit = remember(readonly) {
        { expandedValue ->
            expanded = !readonly && expandedValue
        }
    }

    ExposedDropdownMenuBox(
        expanded = !readonly && expanded,
        onExpandedChange = onExpandedChange,
        modifier = modifier,
    ) {
        // This sets the flag rather than toggling it: an editable field opens on click, and a
        // readonly one forces it to false.
        val onClickBox = remember(readonly) {
            {
                expanded = !readonly
            }
        }
        // The anchor stays enabled even when the surface is disabled, so menu positioning and
        // sizing still follow this surface.
        Surface(
            onClick = onClickBox,
            modifier = Modifier
                .testTag("select-$testId")
                .fillMaxSize()
                .menuAnchor(
                    type = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                    enabled = true,
                )
                .padding(2.dp),
            enabled = !readonly,
            shape = MaterialTheme.shapes.extraSmall,
            color = Color.Transparent,
            border = borderStroke,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Keyed on the index rather than the option; with -1 or any out-of-range index,
                // getOrNull yields null and an empty string is shown.
                AnimatedContent(
                    targetState = selectedIndex,
                    modifier = Modifier.weight(1f),
                    transitionSpec = {
                        // Slide in the direction of the index change; plain fade when nothing was/is selected
                        if (
                            targetState != -1 &&
                            initialState != -1
                        ) {
                            (fadeIn(
                                animationSpec = spring(),
                                initialAlpha = 0f
                            )+
                                    slideInVertically {
                                        // The entering text slides by its full height in the sign
                                        // of the index change, and the old text leaves the
                                        // opposite way. For example, going from index 1 to 3 gives
                                        // sign 1, so the new text comes up from below and the old
                                        // text moves up and out; going from 3 to 1 reverses this.
                                        it * (targetState- initialState).sign
                                    }) togetherWith
                                    (fadeOut(
                                        animationSpec = spring(),
                                        targetAlpha = 0f
                                    )+
                                            slideOutVertically { it* -1 * (targetState- initialState).sign }) using
                                    // clip = false lets the sliding text draw outside the resizing
                                    // bounds during the transition.
                                    SizeTransform(clip = false)
                        } else {
                            (fadeIn(
                                animationSpec = spring(),
                                initialAlpha = 0f
                            )) togetherWith
                                    (fadeOut(
                                        animationSpec = spring(),
                                        targetAlpha = 0f
                                    ))
                        }
                    }
                ) { index ->
                    Text(
                        text = options.getOrNull(index)?.value ?: "",
                        maxLines = maxLines,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                ExposedDropdownMenuDefaults.TrailingIcon(
                    expanded = expanded)
            }

        }

        // Dismissal closes the menu regardless of readonly, matching the rule that closing is
        // always allowed.
        val onDismissClick = remember {
            {
                expanded = false
            }
        }
        // A menu left open is hidden once readonly is set, as the box is.
        ExposedDropdownMenu(
            expanded = !readonly && expanded,
            onDismissRequest = onDismissClick,
            modifier = Modifier.exposedDropdownSize()
        ) {
            // One OptionList row per option, in list order; selected uses equality, so every
            // option equal to selectedOption is marked.
            options.forEach { option ->
                val onOptionClick = remember(onClick, option, selectedOption, onRemove, onAdd) {
                    {
                        // onClick fires for every pick, then exactly one of onRemove or onAdd.
                        // With B selected, picking B calls onRemove(B) and picking C calls
                        // onAdd(C).
                        onClick?.invoke(option)

                        if (option == selectedOption) {
                            onRemove?.invoke(option)
                        } else {
                            onAdd?.invoke(option)
                        }

                        // The menu closes only after the callbacks have run.
                        expanded = false
                    }

                }
                OptionList(
                    name = option.value,
                    selected = option == selectedOption,
                    innerContent = null,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    onClick = onOptionClick
                )
            }
        }
    }
}
