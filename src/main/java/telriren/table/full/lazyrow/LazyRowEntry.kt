/*
 * Lays out one row of a table grid that can shift sideways, from a small builder. The row's
 * content lambda records fixed-width controls and per-item cells into RowEntryParts. LazyRowEntry
 * then draws every control first and every cell after, each in a full-height box. The recorded
 * parts survive recomposition and are rebuilt only when the content lambda or one of the given
 * keys changes, so callers must pass as keys every value the lambda reads. The header and every
 * row take the same Animatable offset, which keeps them in step. The other composables are
 * bordered, centred slot contents used as row controls and header indicators.
 */
package telriren.table.full.lazyrow

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import telriren.editors.table.TableEditor
import telriren.table.tools.borders
import telriren.utils.EDIT
import telriren.utils.INVALID
import telriren.utils.ROW_NUMBER
import kotlin.math.roundToInt

/** The width of every column cell of a table or collection body. */
internal val cellWidth = 160.dp

/** What a row of a table body is built from: fixed-width controls, then one cell per item. */
interface LazyRowEntryScope {
    /**
     * Records one control. Its id becomes the composition key, so a control keeps its remembered
     * state when other controls are added or dropped.
     */
    fun control(id: String, width: Dp, content: @Composable () -> Unit)
    /**
     * Adds one cell per element of items, in list order. The recording class in this file uses
     * only items and content and ignores contentType.
     */
    fun <T> items(items: List<T>, contentType: (T) -> Any?, content: @Composable (T) -> Unit)
}

/** Collects what a row's content adds, in order. */
private class RowEntryParts : LazyRowEntryScope {
    class Control(val id: String, val width: Dp, val content: @Composable () -> Unit)

    /**
     * Drawing follows the order of these lists. All controls are drawn before all cells, whatever
     * order the builder called control and items in.
     */
    val controls = mutableListOf<Control>()
    val cells = mutableListOf<@Composable () -> Unit>()

    override fun control(id: String, width: Dp, content: @Composable () -> Unit) {
        controls += Control(id, width, content)
    }

    override fun <T> items(items: List<T>, contentType: (T) -> Any?, content: @Composable (T) -> Unit) {
        // Each item is captured in its own lambda, so the cell draws that item when the row
        // composes rather than when the list is read. An empty list adds no cells.
        items.forEach { item -> cells += { content(item) } }
    }
}

/**
 * A row of [height] built by [content], shifted sideways by the shared [offset]; the row is built
 * again when [content] or [keys] change.
 */
@Composable
fun LazyRowEntry(
    offset: Animatable<Float, *>,
    height: Dp = 56.dp,
    vararg keys: Any?,
    content: (LazyRowEntryScope) -> Unit,
) {
    // The builder runs inside remember, so it runs again only when content or one of the keys
    // changes. A value it reads that is not a key stays stale until that happens. also returns the
    // parts after content has filled them.
    val parts = remember(content, *keys) { RowEntryParts().also(content) }
    // The row keeps its full width past the parent's edge; the shared offset moves every row and
    // the header together. The body's drag reverses its delta, so the offset grows as the finger
    // moves left, and the row is moved the other way to follow the finger.
    Row(
        modifier = Modifier
            .height(height)
            .wrapContentWidth(align = Alignment.Start, unbounded = true)
            // Converts the float offset to whole pixels, for example 12.6 becomes 13. The vertical
            // position stays 0.
            .offset { IntOffset(-offset.value.roundToInt(), 0) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each control is keyed by its id, so adding or removing one control between rebuilds does
        // not move another control's remembered state onto the wrong slot.
        parts.controls.forEach { control ->
            key(control.id) {
                // requiredWidth overrides the incoming constraints, so a control keeps its
                // declared width even when the whole row is wider than its parent.
                Box(Modifier.requiredWidth(control.width).fillMaxHeight()) {
                    control.content()
                }
            }
        }
        // Cells are not keyed, so any state a cell remembers is tied to its position in the row,
        // not to its item.
        parts.cells.forEach { cell ->
            Box(Modifier.requiredWidth(cellWidth).fillMaxHeight()) {
                cell()
            }
        }
    }
}

/**
 * A centred checkbox in a bordered box that fills its slot. title becomes the checkbox's test tag,
 * and onChange receives the new checked value.
 */
@Composable
fun TableCheckbox(
    title: String,
    isChecked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Box(modifier = modifier.fillMaxSize().borders(), contentAlignment = Alignment.Center) {
        Checkbox(
            checked = isChecked,
            onCheckedChange = onChange,
            enabled = enabled,
            modifier = Modifier.testTag(title)
        )
    }
}

/** A row's number, marked when the row has an invalid cell. */
@Composable
fun TableRowNumber(
    table: TableEditor,
    number: Int,
    isValid: Boolean,
    modifier: Modifier = Modifier,
) {
    // The test tag gains an INVALID suffix for an invalid row. For a table id t and row number 3,
    // the tag is ROW_NUMBER-t-3 when valid and ROW_NUMBER-t-3-INVALID otherwise.
    Box(modifier = modifier.fillMaxSize().borders(), contentAlignment = Alignment.Center) {
        Text(
            text = "$number",
            color = if (isValid) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.testTag(
                if (isValid) "$ROW_NUMBER-${table.id}-$number" else "$ROW_NUMBER-${table.id}-$number-$INVALID"
            )
        )
    }
}

/** The edit button of a row. */
@Composable
fun TableRowEdit(modifier: Modifier = Modifier, action: () -> Unit) {
    Box(modifier = modifier.fillMaxSize().borders(), contentAlignment = Alignment.Center) {
        // Every row's edit button carries the same EDIT test tag, so tests must tell rows apart by
        // position.
        IconButton(onClick = action, modifier = Modifier.testTag(EDIT)) {
            Icon(Icons.Outlined.Edit, contentDescription = "Edit row", modifier = Modifier.size(18.dp))
        }
    }
}

/** The header of the row-number column. */
@Composable
fun TableRowNumberIndicator() {
    // Like the other indicators, it fills the slot its header control gives it, so it matches the
    // width of the row controls below it.
    Box(modifier = Modifier.fillMaxSize().borders(), contentAlignment = Alignment.Center) {
        Text("#", style = MaterialTheme.typography.labelMedium)
    }
}

/** The header of the edit column. */
@Composable
fun TableEditIndicator() {
    Box(modifier = Modifier.fillMaxSize().borders(), contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}

/** The header of the row-decorator column. */
@Composable
fun TableDecoIndicator() {
    Box(modifier = Modifier.fillMaxSize().borders(), contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.Flag, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
