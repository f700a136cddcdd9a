/*
 * Renders a collection editor's entries as a lazy vertical list, one item per entry, where a
 * horizontal drag anywhere on the list moves every row through one shared animated offset. When
 * the drag stops, the offset animates back to zero. Each row is built by JoyCollectionItem, which
 * receives the entries, the offset, the watched selection and all handlers unchanged. Keys and
 * content types come from each entry's id and from whether it is a TableEntry.
 */
package telriren.collection.full

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import telriren.ComponentEvent
import telriren.Page
import telriren.Signal
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.CollectionEditorState
import telriren.editors.collection.entries.TableEntry
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.file.AbstractFileEditor
import telriren.tooling.watchAsScopedState
import kotlinx.coroutines.launch

@Composable
internal fun JoyCollectionBody(
    editor: CollectionEditor,
    modifier: Modifier,
    scrollState: LazyListState,
    state: CollectionEditorState,
    showUnsupportedColumns: Boolean,
    readonly: Boolean,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    maxAllowedSizeMB: Int? = null,
    singleClickRowEdit: Boolean,
    showRowNumbers: Boolean,
    onUpload: (suspend (ComponentEvent.CellEvent<AbstractFileEditor>.() -> List<String>))? = null,
    onDelete: ((ComponentEvent.CellEvent<AbstractFileEditor>) -> Unit)? = null,
    onCapture: (suspend (ComponentEvent.CellEvent<AbstractCompStringEditor>.() -> String))? = null,
    onFieldChange: ((ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onBlur: ((ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onFocus: ((ComponentEvent.CellEvent<*>) -> Unit)? = null,
    onSignal: (Signal<Any?>) -> Unit
) {
    // The drag callbacks launch offset updates in this composition-bound scope, because snapTo and
    // animateTo suspend.
    val scope = rememberCoroutineScope()
    val selected = editor.selected.watchAsScopedState()
    // Remembered so the value survives recomposition, and created once here so every row reads the
    // same offset and shifts together.
    val offset: Animatable<Float, AnimationVector1D> = remember {
        Animatable(0f)
    }
    // Resolved once here and handed to every row rather than looked up per item.
    val selectedContainerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(8.dp)
    // With reverseDirection set, deltas arrive sign-flipped, so dragging right 12 px then left 5
    // px leaves the offset at -7. On release, animateTo carries the fling velocity back to 0.
    LazyColumn(
        modifier = modifier.draggable(rememberDraggableState { delta ->
            scope.launch { offset.snapTo(offset.value + delta) }
        }, Orientation.Horizontal, onDragStopped = { velocity: Float ->
            scope.launch { offset.animateTo(0f, initialVelocity = velocity) }
        }, reverseDirection = true),
        state = scrollState,
    ) {
        // The item count follows the size of state.entries; keys and content types are looked up
        // by index in that same list.
        items(
            state.entries.size,
            key = JoyCollectionItemKey({ it.id }, state.entries),
            contentType = JoyCollectionItemContentType({ it is TableEntry }, state.entries)
        ) {
            // A missing handler stays null rather than becoming a no-op, so the cells can tell
            // that the hook is absent.
            JoyCollectionItem(
                state.entries,
                offset,
                readonly,
                selected,
                editor,
                showRowNumbers,
                singleClickRowEdit,
                selectedContainerColor,
                onFocus,
                page,
                documentId,
                documentIdentifier,
                fileId,
                fieldPositionId,
                onUpload,
                onDelete,
                onCapture,
                onFieldChange,
                onBlur,
                maxAllowedSizeMB,
                showUnsupportedColumns,
                onSignal
            )(this, it)
        }
    }
}

/**
 * Shared 40 dp width for fixed control columns.
 */
internal val controlWidth = 40.dp
/**
 * requiredWidth keeps exactly 40 dp even when the parent offers a different width, and
 * fillMaxHeight stretches the control to the row height.
 */
internal val controlWidthModifier = Modifier.requiredWidth(controlWidth).fillMaxHeight()
