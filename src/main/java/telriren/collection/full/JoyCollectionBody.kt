package telriren.collection.full

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import telriren.ComponentEvent
import telriren.Page
import telriren.Signal
import telriren.collection.buildParentPath
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.CollectionEditorState
import telriren.editors.collection.entries.RowEntry
import telriren.editors.collection.entries.TableEntry
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.events.Target
import telriren.tooling.watchAsScopedState
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Renders the collection as one lazy list of table headers and rows. A single horizontal drag
 * shifts every entry sideways together, and the row callbacks are wrapped so they receive full
 * cell events.
 */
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
    val scope = rememberCoroutineScope()
    val selected by editor.selected.watchAsScopedState()
    // Remembered so the shared horizontal offset survives recomposition; every entry reads this
    // one value.
    val offset: Animatable<Float, AnimationVector1D> = remember {
        Animatable(0f)
    }
    val selectedContainerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(8.dp)
    // With reverseDirection the drag delta is negated before it is added. The offset is not
    // clamped while dragging. When the drag stops, it springs back to 0 and keeps the fling
    // velocity.
    LazyColumn(
        modifier = modifier.draggable(rememberDraggableState { delta ->
            scope.launch { offset.snapTo(offset.value + delta) }
        }, Orientation.Horizontal, onDragStopped = { velocity: Float ->
            scope.launch { offset.animateTo(0f, initialVelocity = velocity) }
        }, reverseDirection = true),
        state = scrollState,
    ) {
        // The key keeps each entry's state across reorders, so ids must be unique; Compose rejects
        // duplicate keys. contentType lets recycled compositions be reused only between the same
        // kind, tables or rows.
        items(state.entries, key = { it.id }, contentType = { it is TableEntry }) { entry ->
            // Builds a cell event for the row this entry belongs to
            fun <E : ComponentEditor> eventOf(
                source: E,
                target: String = Target.FieldUpdate.value,
            ): ComponentEvent.CellEvent<E> {
                // This cast holds only because eventOf is called from the RowEntry branch. Calling
                // it for a TableEntry would throw ClassCastException.
                val row = entry as RowEntry
                val id = row.manager.row.id
                // Each event names exactly one row, this entry's own.
                return ComponentEvent.CellEvent(
                    source = source,
                    page = page,
                    rowIdentifiers = listOf(element = id),
                    colIdentifier = row.table.component.identifier,
                    parentRowId = row.manager.buildParentPath(editor),
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fieldId = editor.component.id,
                    fieldIdentifier = editor.identifier,
                    fileId = fileId,
                    fieldPositionId = fieldPositionId,
                    target = target
                )
            }

            // Converts the float offset to whole pixels, for example 12.6 becomes 13. The vertical
            // position stays 0.
            val presentingModifier = Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }
            when (entry) {
                is RowEntry -> {
                    // A missing handler stays null rather than becoming a no-op, so RowEntryItem
                    // can tell that the hook is absent.
                    val upload: (suspend (AbstractFileEditor) -> List<String>)? =
                        if (onUpload == null) null else { source -> onUpload(eventOf(source)) }
                    val delete: ((AbstractFileEditor) -> Unit)? =
                        if (onDelete == null) null else { source -> onDelete(eventOf(source)) }
                    val capture: (suspend (AbstractCompStringEditor) -> String)? =
                        if (onCapture == null) null else { source -> onCapture(eventOf(source)) }
                    val fieldChange: ((ComponentEditor) -> Unit)? =
                        if (onFieldChange == null) null else { source -> onFieldChange(eventOf(source)) }
                    val blur: ((ComponentEditor) -> Unit)? =
                        if (onBlur == null) null else { source -> onBlur(eventOf(source)) }
                    val focus: ((ComponentEditor) -> Unit)? =
                        if (onFocus == null) null else { source -> onFocus(eventOf(source)) }
                    RowEntryItem(
                        entry = entry,
                        rowOffset = offset,
                        modifier = presentingModifier,
                        editor = editor,
                        selected = selected,
                        selectedContainerColor = selectedContainerColor,
                        readonly = readonly,
                        maxAllowedSizeMB = maxAllowedSizeMB,
                        singleClickRowEdit = singleClickRowEdit,
                        showRowNumbers = showRowNumbers,
                        showUnsupportedColumns = showUnsupportedColumns,
                        onUpload = upload,
                        onDelete = delete,
                        onCapture = capture,
                        onFieldChange = fieldChange,
                        onBlur = blur,
                        onFocus = focus,
                        onSignal = onSignal
                    )
                }
                is TableEntry -> {
                    // Each table entry observes its own table's state, so header content updates
                    // without recomposing the whole list.
                    val tableState by entry.table.state.watchAsScopedState()
                    TableEntryItem(entry, tableState, presentingModifier, showUnsupportedColumns, onSignal)
                }
                else -> Unit
            }
        }
    }
}

internal val ControlWidth = 40.dp
/**
 * requiredWidth forces exactly 40dp even when the parent's constraints are narrower or wider.
 */
internal val ControlWidthModifier = Modifier.requiredWidth(ControlWidth).fillMaxHeight()
