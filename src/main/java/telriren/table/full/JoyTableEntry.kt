/*
 * Lays out the header of a table nested in a collection: the caller's content comes first, then
 * the column title row, which LazyRowEntry builds with the given keys. Validity picks both the
 * test tag and the content colour that every child inherits.
 */
package telriren.table.full

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import telriren.editors.collection.CollectionSelection
import telriren.editors.table.RowManager
import telriren.table.full.lazyrow.LazyRowEntry
import telriren.table.full.lazyrow.LazyRowEntryScope
import telriren.utils.INVALID
import telriren.utils.VALID

/**
 * The header of a table inside a collection: [content] (title, add row), then its column title
 * row laid out by [rowContent].
 */
@Composable
fun JoyTableEntry(
    offset: Animatable<Float, *>,
    content: @Composable () -> Unit,
    id: String,
    rows: List<RowManager>,
    isValid: Boolean,
    selected: List<CollectionSelection>,
    readonly: Boolean,
    hasRowDecoratorColumn: Boolean,
    decoratorCount: Int,
    rowContent: (LazyRowEntryScope) -> Unit,
) {
    // An invalid table shows its whole header in the error colour.
    val color = if (isValid) LocalContentColor.current else MaterialTheme.colorScheme.error
    // Text and icons below that use LocalContentColor pick up this colour without being told.
    CompositionLocalProvider(LocalContentColor provides color) {
        // The tag prefix tells tests whether the table is currently valid.
        Column(modifier = Modifier.fillMaxWidth().testTag(if (isValid) "$VALID-$id" else "$INVALID-$id")) {
            content()
            // The column titles are laid out again when the rows, the selection or the controls change.
            LazyRowEntry(
                offset,
                keys = arrayOf<Any?>(id, rows, isValid, selected, readonly, hasRowDecoratorColumn, decoratorCount),
                content = rowContent
            )
        }
    }
}
