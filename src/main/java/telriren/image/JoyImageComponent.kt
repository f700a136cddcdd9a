/*
 * Renders an image field: a label row with an optional tip, followed by an image picker. The
 * public composable remembers a DocumentContext built from the four document ids and an
 * ImageEventHandlers built from the three callbacks. It then hands both to a private overload.
 * That overload reads the editor's state and works out visibility and read-only status. It wraps
 * the upload and delete callbacks in closures that build a FieldEvent carrying the editor, the
 * page and the document ids. Upload events carry no value, while delete events carry the
 * attachments passed in.
 */
package telriren.image

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import cinematic.watchAsState

import telriren.ComponentEvent
import telriren.Decorator
import telriren.Mode
import telriren.Page
import telriren.Signal
import telriren.editors.image.ImageEditor
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility
import telriren.utils.Attachment

// MARK: - Helper Functions (outside composable - can return values)
// The attachments, if any, become the event's value.
private fun createFieldEvent(
    editor: ImageEditor,
    page: Page,
    documentContext: DocumentContext,
    value: List<Attachment>? = null
): ComponentEvent.FieldEvent<ImageEditor> {
    // Every id comes from documentContext, so an event reports the ids held by the context the
    // handler was built with.
    return ComponentEvent.FieldEvent(
        editor = editor,
        page = page,
        documentId = documentContext.id,
        documentIdentifier = documentContext.identifier,
        fileId = documentContext.fileId,
        fieldPositionId = documentContext.fieldPositionId,
        value = value
    )
}

/**
 * Returns null when onUpload is null, so JoyImageInput then receives no upload handler; otherwise
 * it returns a no-argument suspend function.
 */
private fun createUploadHandler(
    editor: ImageEditor,
    page: Page,
    documentContext: DocumentContext,
    onUpload: (suspend (ComponentEvent<out ImageEditor>) -> List<String>)?
): (suspend () -> List<String>)? {
    return onUpload?.let {
        {
            // The event is built at call time, so each upload gets a fresh event with a null
            // value.
            val event = createFieldEvent(editor, page, documentContext)
            // The List<String> returned by the caller's onUpload is returned unchanged to whoever
            // invoked the handler.
            it(event)
        }
    }
}

/**
 * Mirrors createUploadHandler: a null onDelete gives a null handler.
 */
private fun createDeleteHandler(
    editor: ImageEditor,
    page: Page,
    documentContext: DocumentContext,
    onDelete: ((ComponentEvent<out ImageEditor>) -> Unit)?
): ((List<Attachment>) -> Unit)? {
    return onDelete?.let {
        { attachments: List<Attachment> ->
            val event = createFieldEvent(editor, page, documentContext, attachments)
            // One event is sent per call, so removing two attachments in one call sends a single
            // event whose value lists both.
            it(event)
        }
    }
}

// MARK: - MAIN COMPONENT ENTRY POINT
@Composable
fun JoyImageComponent(
    editor: ImageEditor,
    mode: Mode,
    origin: Origin,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    modifier: Modifier = Modifier,
    maxAllowedSizeMB: Int? = null,
    onUpload: (suspend (ComponentEvent<out ImageEditor>) -> List<String>)? = null,
    onDelete: ((ComponentEvent<out ImageEditor>) -> Unit)? = null,
    onSignal: (Signal<out List<Attachment>?>) -> Unit,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    onOpenInline: ((ImageEditor) -> Unit)? = null
) {
    // Document context and handlers are kept while what they are built from stays the same
    val documentContext = remember(documentId, documentIdentifier, fileId, fieldPositionId) {
        // Keyed on its ids, so later changes to documentId, documentIdentifier, fileId or
        // fieldPositionId reach events built from this context.
        DocumentContext(documentId, documentIdentifier, fileId, fieldPositionId)
    }
    // Keyed on the callbacks, so a row form that moves to another row reports that row.
    val eventHandlers = remember(onUpload, onDelete, onSignal) {
        // ImageEventHandlers is a data class, so it only groups the three references; remember
        // hands back the same instance until one of those keys changes.
        ImageEventHandlers(onUpload, onDelete, onSignal)
    }

    // Kotlin resolves this call to the private overload because it passes documentContext and
    // eventHandlers instead of the raw ids and callbacks.
    JoyImageComponent(
        editor = editor,
        mode = mode,
        origin = origin,
        page = page,
        documentContext = documentContext,
        eventHandlers = eventHandlers,
        modifier = modifier,
        maxAllowedSizeMB = maxAllowedSizeMB,
        onOpenInline = onOpenInline,
        onDecoratorClick = onDecoratorClick
    )
}

// MARK: - INTERNAL COMPONENT
@Composable
private fun JoyImageComponent(
    editor: ImageEditor,
    mode: Mode,
    origin: Origin,
    page: Page,
    documentContext: DocumentContext,
    eventHandlers: ImageEventHandlers,
    modifier: Modifier = Modifier,
    maxAllowedSizeMB: Int? = null,
    onOpenInline: ((ImageEditor) -> Unit)? = null,
    onDecoratorClick: ((Decorator) -> Unit)? = null
) {
    // The visibility and validity used below are read from this state.
    val state = editor.state.watchAsState()

    val visibility = state.visibility
    // The result is recomputed only when the visibility value changes; any value other than
    // Visibility.Hidden counts as visible.
    val visible = remember(visibility) {
        state.visibility != Visibility.Hidden
    }

    // True if either condition holds, e.g. an enabled editor in Mode.readonly is still read-only.
    val readonly = editor.disabled || mode == Mode.readonly


    // The label receives a validity only when editor.required is true. The upload and delete
    // handlers are rebuilt on every recomposition of this function.
    JoyComponent(
        isVisible = visible,
        modifier = modifier
    ) {
        // Label row with optional tip - using reusable tooling
        JoyFieldLabel(
            id = editor.id,
            title = editor.title,
            validity = if (editor.required) state.validity else null,
            modifier = Modifier.height(IntrinsicSize.Min),
            readonly = readonly,
            decorators = editor.decorators,
            onDecoratorClick = onDecoratorClick
        ) {
            // Tip icon if tip exists - using reusable tooling
            editor.tip?.let { tip ->
                JoyTip(
                    tip = tip,
                    fieldId = editor.id
                )
            }
        }

        // Image picker input
        JoyImageInput(
            editor = editor,
            readonly = editor.disabled || mode == Mode.readonly,
            origin = origin,
            multiple = editor.canSelectMultiple(),
            onUpload = createUploadHandler(editor, page, documentContext, eventHandlers.onUpload),
            onDelete = createDeleteHandler(editor, page, documentContext, eventHandlers.onDelete),
            focused = false,
            maxAllowedSizeMB = maxAllowedSizeMB,
            onSignal = eventHandlers.onSignal,
            onOpenInline = onOpenInline
        )
    }
}

// MARK: - Data Classes
/**
 * Groups event handler callbacks for image component operations
 */
internal data class ImageEventHandlers(
    val onUpload: (suspend (ComponentEvent<out ImageEditor>) -> List<String>)?,
    val onDelete: ((ComponentEvent<out ImageEditor>) -> Unit)?,
    val onSignal: (Signal<out List<Attachment>?>) -> Unit
)
