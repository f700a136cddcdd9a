/*
 * Renders a row's decorator strip in the table body, applying the same selection modifier as the
 * other body cells and routing every decorator click through a JoyTableBodyDecoratorClick that
 * builds the focus event.
 */
package telriren.table.full.tabular

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import telriren.ComponentEvent
import telriren.Decorator
import telriren.FieldPosition
import telriren.Page
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.table.tools.borders
import telriren.tooling.DecoratorsRow

internal class JoyTableBodyDecorators(
    private val rowDecorators: List<Decorator>,
    private val onFocus: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    private val page: Page,
    private val row: RowManager,
    private val documentId: String,
    private val documentIdentifier: String,
    private val editor: TableEditor,
    private val fileId: String,
    private val position: FieldPosition?,
    private val isSelectedModifierState: State<Modifier>
) {
    @Composable
    operator fun invoke() {
        // Reading the state through the delegate here subscribes this composable, so the strip
        // redraws when the row's selection highlight changes.
        val isSelectedModifier by isSelectedModifierState
        // Every value the handler captures is a remember key, so a change to any of them, such as
        // a new onFocus callback or position, builds a fresh handler instead of reporting with
        // stale ids.
        val decoratorClick = remember(onFocus, page, row, documentId, documentIdentifier, editor, fileId, position) {
            JoyTableBodyDecoratorClick(
                onFocus = onFocus,
                page = page,
                row = row,
                documentId = documentId,
                documentIdentifier = documentIdentifier,
                editor = editor,
                fileId = fileId,
                position = position
            )
        }
        // Modifier order matters: the selection modifier comes first and so wraps the bordered
        // strip, which then fills its cell.
        DecoratorsRow(
            decorators = rowDecorators,
            onDecoratorClick = { decoratorClick.invoke(it) },
            modifier = Modifier.then(isSelectedModifier).borders().fillMaxSize()
        )
    }
}
