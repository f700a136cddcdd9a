package telriren.table.full

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import telriren.editors.collection.CollectionSelection
import telriren.editors.table.RowManager
import telriren.table.full.lazyrow.LazyRowEntryScope

/**
 * The header of a table inside a collection: [content] (title, add row), then its column title
 * row laid out by [onChange].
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
    onChange: (LazyRowEntryScope) -> Unit,
): Unit = TODO()
