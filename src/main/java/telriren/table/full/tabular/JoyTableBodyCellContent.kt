/*
 * Renders one body cell of a table row in Compose, using row, table, document and callback context
 * fixed when the class is built. Each call to invoke receives a ComponentEditor and returns early
 * unless its component is a Cell from one of the listed columns. Otherwise it observes the cell's
 * state and looks up the column's visual position. It then binds each supplied callback to this
 * row and document through the cell's handler extensions and layers selection, border and validity
 * modifiers before passing everything to JoyTableCell.
 */
package telriren.table.full.tabular

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.ComponentEvent
import telriren.FieldPosition
import telriren.Page
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.editors.utils.timezoneFromId
import telriren.table.Cell
import telriren.table.full.JoyTableCell
import telriren.table.tools.borders
import telriren.tooling.rememberScopedLive
import telriren.tools.validation.Invalid
import kotlin.coroutines.EmptyCoroutineContext

/**
 * An instance is tied to a single row through row and index, and its invoke is called once per
 * cell of that row. Every callback is optional, and a null callback leaves the matching cell
 * handler null.
 */
internal class JoyTableBodyCellContent(
    private val columnIds: List<String>,
    private val position: FieldPosition?,
    private val index: Int,
    private val row: RowManager,
    private val onUpload: (suspend (ComponentEvent.CellEvent<AbstractFileEditor>) -> List<String>)?,
    private val selectedRowIds: State<List<String>>,
    private val editor: TableEditor,
    private val page: Page,
    private val documentId: String,
    private val documentIdentifier: String,
    private val fileId: String,
    private val onDelete: ((ComponentEvent.CellEvent<AbstractFileEditor>) -> Unit)?,
    private val onCapture: (suspend (ComponentEvent.CellEvent<AbstractCompStringEditor>) -> String)?,
    private val onFieldChange: ((ComponentEvent.CellEvent<Any>) -> Unit)?,
    private val onBlur: ((ComponentEvent.CellEvent<Any>) -> Unit)?,
    private val onFocus: ((ComponentEvent.CellEvent<Any>) -> Unit)?,
    private val readonly: Boolean,
    private val maxAllowedSizeMB: Int?,
    private val isSelectedModifier: State<Modifier>,
) {
    @Composable
    operator fun invoke(cell: ComponentEditor) {
        // A component that is not a Cell gives null here, so the column id below is null. Because
        // columnIds holds only non-null strings, such a component always fails the check and
        // renders nothing.
        val joyCell = cell.component as? Cell
        // Only cells of the listed columns are rendered
        if (joyCell?.column?.id !in columnIds) return
        // Delegating through the returned State means reading cellState.validity below ties
        // recomposition to changes in cell.state. The current value is passed as the starting
        // value.
        val cellState by rememberScopedLive(cell.state, cell.state.value, EmptyCoroutineContext)

        // Keyed on position and this cell's column, so the lookup reruns when either changes. A
        // null position or no matching column id gives null.
        val visualPosition = remember(position, joyCell?.column?.id) {
            // If several columns share the id, the first match wins.
            position?.columns?.firstOrNull {
                it.id == joyCell?.column?.id
            }
        }
        // The row number is shown one-based, so a cell with id "a" in the row at index 0 gets the
        // tag "cell-a-1".
        val cellTag = "cell-${cell.id}-${index + 1}"
        // The row's own time zone id is resolved here and passed down, so cells in different rows
        // can use different zones.
        val timeZone = timezoneFromId(row.row.timeZone)
        // Each handler is remembered and keyed on every value it binds, so it is rebuilt only when
        // one of those values changes. The key is the selectedRowIds State holder, not its list,
        // so changing the selection alone does not rebuild the handler.
        val onCellUpload = onUpload?.let { onUpload ->
            remember(
                onUpload,
                selectedRowIds,
                row,
                editor,
                position,
                page,
                documentId,
                documentIdentifier,
                fileId,
                cell
            ) {
                cell.cellUploadHandler(
                    onUpload,
                    row,
                    editor,
                    position,
                    page,
                    documentId,
                    documentIdentifier,
                    fileId,
                    selectedRowIds
                )
            }
        }
        val onCellDelete = onDelete?.let { onDelete ->
            remember(
                onDelete,
                selectedRowIds,
                row,
                editor,
                position,
                page,
                documentId,
                documentIdentifier,
                fileId,
                cell
            ) {
                cell.cellDeleteHandler(
                    onDelete,
                    row,
                    editor,
                    position,
                    page,
                    documentId,
                    documentIdentifier,
                    fileId,
                    selectedRowIds
                )
            }
        }
        val onCellCapture = onCapture?.let { onCapture ->
            remember(
                onCapture,
                selectedRowIds,
                row,
                editor,
                position,
                page,
                documentId,
                documentIdentifier,
                fileId,
                cell
            ) {
                cell.cellCaptureHandler(
                    onCapture,
                    row,
                    editor,
                    position,
                    page,
                    documentId,
                    documentIdentifier,
                    fileId,
                    selectedRowIds
                )
            }
        }
        // Field change, blur and focus events use CellEvent<Any>, so one callback serves every
        // cell editor type.
        val onCellFieldChange = onFieldChange?.let { onFieldChange ->
            remember(
                onFieldChange,
                selectedRowIds,
                row,
                editor,
                position,
                page,
                documentId,
                documentIdentifier,
                fileId,
                cell
            ) {
                cell.cellFieldChangeHandler(
                    onFieldChange,
                    row,
                    editor,
                    position,
                    page,
                    documentId,
                    documentIdentifier,
                    fileId,
                    selectedRowIds
                )
            }
        }
        val onCellBlur = onBlur?.let { onBlur ->
            remember(
                onBlur,
                selectedRowIds,
                row,
                editor,
                position,
                page,
                documentId,
                documentIdentifier,
                fileId,
                cell
            ) {
                cell.cellBlurHandler(
                    onBlur,
                    row,
                    editor,
                    position,
                    page,
                    documentId,
                    documentIdentifier,
                    fileId,
                    selectedRowIds
                )
            }
        }
        val onCellFocus = onFocus?.let { onFocus ->
            remember(
                onFocus,
                selectedRowIds,
                row,
                editor,
                position,
                page,
                documentId,
                documentIdentifier,
                fileId,
                cell
            ) {
                cell.cellFocusHandler(
                    onFocus,
                    row,
                    editor,
                    position,
                    page,
                    documentId,
                    documentIdentifier,
                    fileId,
                    selectedRowIds
                )
            }
        }

        // Reading isSelectedModifier.value during composition makes the cell recompose when
        // selection changes. The selection modifier is chained after cellModifier, and borders are
        // applied last to the combined chain.
        val borderModifier = cellModifier.then(isSelectedModifier.value).borders()

        // An invalid cell gets a 1 dp red outline in the large theme shape, drawn inside 2 dp of
        // padding. Its test tag also names the state, so a cell with id "a" at index 2 is tagged
        // "cell-inValid-a-3", or "cell-valid-a-3" when valid.
        val validityModifier = if (cellState.validity is Invalid) {
            Modifier.testTag("cell-inValid-${cell.id}-${index + 1}").padding(2.dp).border(1.dp, Color.Red, MaterialTheme.shapes.large)
        } else {
            Modifier.testTag("cell-valid-${cell.id}-${index + 1}")
        }

        // The validity modifier comes after the border chain, so its padding and red outline sit
        // inside the borders rather than outside them.
        val combinedModifier = borderModifier.then(validityModifier)
        // Handlers stay null for absent callbacks, so JoyTableCell can tell which actions were
        // provided.
        JoyTableCell(
            cell = cell,
            cellTag = cellTag,
            readOnly = readonly,
            columnPosition = visualPosition,
            modifier = combinedModifier,
            timeZone = timeZone,
            maxAllowedSizeMB = maxAllowedSizeMB,
            onCellUpload = onCellUpload,
            onCellDelete = onCellDelete,
            onCellCapture = onCellCapture,
            onCellFieldChange = onCellFieldChange,
            onCellBlur = onCellBlur,
            onCellFocus = onCellFocus,
        )
    }
}
