/*
 * Turns one collection-row cell into a JoyTableCell and adapts the host's optional upload, delete,
 * capture, field-change, blur and focus callbacks into lambdas that the cell can call without
 * knowing its context. The class keeps the context fixed for the row: entry, collection editor,
 * page, document ids, file id and field position id. Each invoke call adds the cell editor and
 * wraps every callback that is not null so that it builds a ComponentEvent.CellEvent from all of
 * these when it fires. A callback that is null stays null, so the cell gets no handler for it. The
 * results, together with the row's time zone and a modifier that shows selection, borders and
 * validity, all go to JoyTableCell.
 */
package telriren.collection.full

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cinematic.watchAsState

import telriren.ComponentEvent
import telriren.Page
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.entries.LazyEntry
import telriren.editors.collection.entries.RowEntry
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.utils.timezoneFromId
import telriren.events.Target
import telriren.table.full.JoyTableCell
import telriren.table.full.tabular.cellModifier
import telriren.table.tools.borders
import telriren.tools.validation.Invalid

/**
 * Renders one cell of a collection row, wiring the row's callbacks to cell events.
 */
internal class JoyCollectionBodyCellContent(
    private val entry: LazyEntry,
    private val onUpload: (suspend (ComponentEvent.CellEvent<AbstractFileEditor>) -> List<String>)?,
    private val editor: CollectionEditor,
    private val page: Page,
    private val documentId: String?,
    private val documentIdentifier: String?,
    private val fileId: String?,
    private val fieldPositionId: String?,
    private val onDelete: ((ComponentEvent.CellEvent<AbstractFileEditor>) -> Unit)?,
    private val onCapture: (suspend (ComponentEvent.CellEvent<AbstractCompStringEditor>) -> String)?,
    private val onFieldChange: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    private val onBlur: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    private val onFocus: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    private val isSelectedModifier: Modifier,
    private val readonly: Boolean,
    private val maxAllowedSizeMB: Int?
) {
    /**
     * Runs inside composition, once per cell editor of the row, and rebuilds the wrappers only
     * when their remember keys change.
     */
    @Composable
    operator fun invoke(
        cellEditor: ComponentEditor
    ) {
        // Watching the state recomposes the cell when validity changes, which switches the red
        // border and the test tag below.
        val cellState =
            cellEditor.state.watchAsState()
        // The entry must be a RowEntry, because the unchecked cast throws otherwise; its manager's
        // row supplies the time zone id that becomes the cell's timeZone.
        val manager = (entry as RowEntry).manager
        val zone =
            timezoneFromId(id = manager.row.timeZone)

        // The remember keys list every value the lambda captures, including the host callback
        // itself. The same wrapper instance therefore survives recomposition until one of them
        // changes. This local shadows the constructor property, so the original is reached only
        // through uploadCallback.
        val onUpload: (suspend () -> List<String>)? =
            onUpload?.let { uploadCallback ->
                remember(
                    uploadCallback,
                    entry,
                    editor,
                    page,
                    documentId,
                    documentIdentifier,
                    fileId,
                    fieldPositionId,
                    cellEditor
                ) {
                    // The event is built anew on each call, not when the wrapper is remembered, so
                    // it carries the values captured for the current keys.
                    suspend {
                        // The cast to AbstractFileEditor happens only when the cell starts an
                        // upload, and the strings the host returns go straight back to the cell.
                        uploadCallback(
                            ComponentEvent.CellEvent(
                                cellEditor as AbstractFileEditor,
                                entry,
                                editor,
                                page,
                                documentId,
                                documentIdentifier,
                                fileId,
                                fieldPositionId
                            )
                        )
                    }
                }
            }

        // The argument passed by the cell (the deleted attachments) becomes the event's value, beside
        // the cell and document context; the cast to AbstractFileEditor runs at call time.
        val onDelete: ((Any?) -> Unit)? = onDelete?.let { deleteCallback ->
            remember(
                deleteCallback,
                entry,
                editor,
                page,
                documentId,
                documentIdentifier,
                fileId,
                fieldPositionId,
                cellEditor
            ) {
                { value: Any? ->
                    deleteCallback(
                        ComponentEvent.CellEvent(
                            cellEditor as AbstractFileEditor,
                            entry,
                            editor,
                            page,
                            documentId,
                            documentIdentifier,
                            fileId,
                            fieldPositionId,
                            value = value
                        )
                    )
                }
            }
        }

        // Follows the same remember pattern as upload, but for a capture that returns a single
        // String to the cell.
        val onCapture: (suspend () -> String)? = onCapture?.let { captureCallback ->
            remember(
                captureCallback,
                entry,
                editor,
                page,
                documentId,
                documentIdentifier,
                fileId,
                fieldPositionId,
                cellEditor
            ) {
                // The body is a suspend lambda, so the host's suspending capture can run from the
                // cell's coroutine.
                suspend {
                    // The cast to AbstractCompStringEditor runs when the capture fires, so a cell
                    // of another editor type fails only if it calls this handler.
                    captureCallback(
                        ComponentEvent.CellEvent(
                            cellEditor as AbstractCompStringEditor,
                            entry,
                            editor,
                            page,
                            documentId,
                            documentIdentifier,
                            fileId,
                            fieldPositionId
                        )
                    )
                }
            }
        }

        // No cast is done here: the plain ComponentEditor goes into the event, which matches the
        // CellEvent<*> parameter type.
        val onFieldChange: (() -> Unit)? = onFieldChange?.let { fieldChangeCallback ->
            remember(
                fieldChangeCallback,
                entry,
                editor,
                page,
                documentId,
                documentIdentifier,
                fileId,
                fieldPositionId,
                cellEditor
            ) {
                {
                    // No extra argument follows fieldPositionId, unlike blur and focus.
                    fieldChangeCallback(
                        ComponentEvent.CellEvent(
                            cellEditor,
                            entry,
                            editor,
                            page,
                            documentId,
                            documentIdentifier,
                            fileId,
                            fieldPositionId
                        )
                    )
                }
            }
        }

        // Uses the same keys and wrapper shape as field change; it differs only in the extra
        // argument appended to the event.
        val onBlur: (() -> Unit)? = onBlur?.let { blurCallback ->
            remember(
                blurCallback,
                entry,
                editor,
                page,
                documentId,
                documentIdentifier,
                fileId,
                fieldPositionId,
                cellEditor
            ) {
                {
                    // Target.FieldBlur.value is appended as a ninth positional argument, which is
                    // the only difference from the focus event.
                    blurCallback(
                        ComponentEvent.CellEvent(
                            cellEditor,
                            entry,
                            editor,
                            page,
                            documentId,
                            documentIdentifier,
                            fileId,
                            fieldPositionId,
                            Target.FieldBlur.value
                        )
                    )
                }
            }
        }

        // Mirrors the blur wrapper exactly, with Target.FieldFocus.value in place of
        // Target.FieldBlur.value.
        val onFocus: (() -> Unit)? = onFocus?.let { focusCallback ->
            remember(
                focusCallback,
                entry,
                editor,
                page,
                documentId,
                documentIdentifier,
                fileId,
                fieldPositionId,
                cellEditor
            ) {
                {
                    // Target.FieldFocus.value fills the same positional argument that blur fills,
                    // so the two events differ only in that argument.
                    focusCallback(
                        ComponentEvent.CellEvent(
                            cellEditor,
                            entry,
                            editor,
                            page,
                            documentId,
                            documentIdentifier,
                            fileId,
                            fieldPositionId,
                            Target.FieldFocus.value
                        )
                    )
                }
            }
        }

        // The tag combines the editor id and the row number, so the same column differs from row
        // to row. For example, id "amount" in entry 3 gives "cell-amount-3".
        val cellTag = "cell-" + cellEditor.id + "-" + entry.number


        // The modifier is applied in order: base cell modifier, selection, then borders on start,
        // end and bottom, then validity. An invalid cell gets tag "cell-inValid-amount-3" and 2dp
        // padding before a 1dp red border in the large shape, so the border sits 2dp inside the
        // cell's edge. A valid cell gets only "cell-valid-amount-3".
        JoyTableCell(
            cellEditor,
            cellTag,
            readonly,
            null,
            modifier = cellModifier
                .then(isSelectedModifier)
                .borders(start = true, end = true, bottom = true)
                .then(
                    if (cellState.validity is Invalid) Modifier
                        .testTag("cell-inValid-" + cellEditor.id + "-" +  entry.number)
                        .padding(2.dp)
                        .border(1.dp, color = Color.Red, shape = MaterialTheme.shapes.large)
                    else Modifier.testTag("cell-valid-" + cellEditor.id + "-" +  entry.number)
                ),
            timeZone = zone,
            maxAllowedSizeMB = maxAllowedSizeMB,
            onCellUpload = onUpload,
            onCellDelete = onDelete,
            onCellCapture = onCapture,
            onCellFieldChange = onFieldChange,
            onCellBlur = onBlur,
            onCellFocus = onFocus
        )
    }

}
