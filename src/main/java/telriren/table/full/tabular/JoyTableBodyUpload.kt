/*
 * Bundles what describes an upload from a table cell and, when invoked from a coroutine, builds
 * the cell event with eventOf and hands it to onUpload, returning the list of strings that
 * callback produces.
 */
package telriren.table.full.tabular

import androidx.compose.runtime.State

import telriren.ComponentEvent
import telriren.FieldPosition
import telriren.Page
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor

internal class JoyTableBodyUpload(
    private val onUpload: (suspend (ComponentEvent.CellEvent<out AbstractFileEditor>) -> List<String>),
    private val cell: ComponentEditor?,
    private val row: RowManager,
    private val editor: TableEditor,
    private val position: FieldPosition?,
    private val page: Page,
    private val documentId: String,
    private val documentIdentifier: String,
    private val fileId: String?,
    private val selectedRowIdsState: State<List<String>>
) {
    /**
     * Precondition: cell must be a non-null AbstractFileEditor, since the cast throws otherwise
     * before onUpload runs; being suspend lets the callback wait on the upload without blocking.
     */
    suspend operator fun invoke(): List<String>  {
        return onUpload(
            eventOf(
                row,
                editor,
                position,
                page,
                documentId,
                documentIdentifier,
                fileId,
                selectedRowIdsState,
                cell as AbstractFileEditor
            )
        )
    }
}
