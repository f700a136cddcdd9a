/*
 * Defines the event objects a form hands to its focus, blur, change, upload and capture callbacks.
 * The base class carries the source, the page, the document and file ids, a target string that
 * defaults to Target.FieldUpdate, and an optional value. FieldEvent adds the field's position id.
 * CellEvent adds the rows, column, parent path and field ids of a table or collection cell. The
 * two PageEvent subclasses mark a page gaining or losing focus. Because T is covariant, an event
 * of a specific editor type can be passed wherever ComponentEvent<*> or an event of a supertype is
 * expected.
 */
package telriren

import telriren.collection.buildParentPath
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.entries.LazyEntry
import telriren.editors.collection.entries.RowEntry
import telriren.events.Target

/**
 * An event of a form: what it came from, where, its [target] (see [Target]) and the [value] it
 * carries, such as the attachments a delete removed.
 */
open class ComponentEvent<out T>(
    val source: T,
    val page: Page,
    val documentId: String? = null,
    val documentIdentifier: String? = null,
    val fileId: String? = null,
    val target: String = Target.FieldUpdate.value,
    val value: Any? = null,
) {
    /** An event of a document field. */
    class FieldEvent<out T>(
        editor: T,
        page: Page,
        documentId: String?,
        documentIdentifier: String?,
        fileId: String? = null,
        val fieldPositionId: String? = null,
        target: String = Target.FieldUpdate.value,
        value: Any? = null,
    ) : ComponentEvent<T>(editor, page, documentId, documentIdentifier, fileId, target, value)

    /** An event of a table or collection cell, or of rows of one. */
    class CellEvent<out T>(
        source: T,
        page: Page,
        val rowIdentifiers: List<String>,
        val colIdentifier: String?,
        val parentRowId: String?,
        documentId: String?,
        documentIdentifier: String?,
        val fieldId: String,
        val fieldIdentifier: String,
        fileId: String? = null,
        val fieldPositionId: String? = null,
        target: String = Target.FieldUpdate.value,
        value: Any? = null,
    ) : ComponentEvent<T>(source, page, documentId, documentIdentifier, fileId, target, value) {
        /**
         * The event of a cell in the row that [entry] (a [RowEntry]) shows in [editor]: a cell
         * event for the row this entry belongs to.
         */
        constructor(
            source: T,
            entry: LazyEntry,
            editor: CollectionEditor,
            page: Page,
            documentId: String?,
            documentIdentifier: String?,
            fileId: String?,
            fieldPositionId: String?,
            target: String = Target.FieldUpdate.value,
            value: Any? = null,
        ) : this(
            source,
            page,
            // This cast holds only because row entries build these events. Building one for a
            // TableEntry would throw ClassCastException.
            // Each event names exactly one row, this entry's own.
            listOf((entry as RowEntry).manager.row.id),
            entry.table.component.identifier,
            entry.manager.buildParentPath(editor),
            documentId,
            documentIdentifier,
            editor.component.id,
            editor.identifier,
            fileId,
            fieldPositionId,
            target,
            value
        )
    }

    /** A page gaining or losing the form's focus. */
    sealed class PageEvent(page: Page, target: String) : ComponentEvent<Page>(page, page, target = target) {
        /**
         * A page event uses the page as both its source and its page, and reuses the field focus
         * and blur targets, so only its type, not its target, sets it apart from a field focus.
         */
        class PageFocus(page: Page) : PageEvent(page, Target.FieldFocus.value)
        class PageBlur(page: Page) : PageEvent(page, Target.FieldBlur.value)
    }
}
