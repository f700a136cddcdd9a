/*
 * Turns a click on a row decorator into a cell focus event for the host's onFocus callback,
 * carrying the page, document, file, table field and this row's id.
 */
package telriren.table.full.tabular

import telriren.ComponentEvent
import telriren.Decorator
import telriren.FieldPosition
import telriren.Page
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.events.Target

internal class JoyTableBodyDecoratorClick(
    private val onFocus : ((ComponentEvent.CellEvent<*>) -> Unit)?,
    private val page: Page,
    private val row: RowManager,
    private val documentId: String,
    private val documentIdentifier : String,
    private val editor: TableEditor,
    private val fileId: String,
    private val position: FieldPosition?
) {

    /**
     * The event target is the decorator's action when it is non-empty; a null or empty action
     * falls back to the field-focus target, so an action "open" sends "open".
     */
    operator fun invoke(decorator: Decorator) {
        // With no onFocus callback the click does nothing and no event is built; when one is set,
        // the event names only this row in rowIdentifiers.
        onFocus?.let { focus ->
            focus.invoke(
                ComponentEvent.CellEvent(
                    null,
                    page = page,
                    rowIdentifiers = listOf(row.row.id),
                    null,
                    null,
                    documentId = documentId,
                    documentIdentifier = documentIdentifier,
                    fieldId = editor.id,
                    fieldIdentifier = editor.identifier,
                    fileId = fileId,
                    fieldPositionId = position?.id.orEmpty(),
                    // A decorator without an action reports a plain field focus
                    target = decorator.action.takeIf { it?.isNotEmpty() == true } ?: Target.FieldFocus.value
                )
            )
        }
    }
}
