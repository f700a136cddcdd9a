/*
 * Lays out one collection row inside a lazy row scope: a strip of leading controls, then one cell
 * per column. Indentation, expand button and checkbox always appear. Row number, edit and
 * decorator controls depend on the constructor flags. Column cells come from the editors that the
 * row's manager finds for each column id, grouped by the editor's type, or an empty string when
 * the type is null. Every cell receives the same callbacks and document identifiers passed in at
 * construction.
 */
package telriren.collection.full

import androidx.compose.ui.Modifier
import telriren.ComponentEvent
import telriren.Decorator
import telriren.Page
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.entries.LazyEntry
import telriren.editors.collection.entries.RowEntry
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.table.Column
import telriren.table.full.lazyrow.LazyRowEntryScope

class JoyCollectionRowContent(
    private val entry: LazyEntry,
    private val showRowNumbers: Boolean,
    private val singleClickRowEdit: Boolean,
    private val hasRowDecoratorColumn: Boolean,
    private val readonly: Boolean,
    private val columns: List<Column>,
    private val editor: CollectionEditor,
    private val isSelected: Boolean,
    private val isSelectedModifier: Modifier,
    private val rowDecorators: List<Decorator>,
    private val onFocus: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    private val page: Page,
    private val documentId: String?,
    private val documentIdentifier: String?,
    private val fileId: String,
    private val fieldPositionId: String,
    private val onUpload: (suspend (ComponentEvent.CellEvent<AbstractFileEditor>) -> List<String>)?,
    private val onDelete: ((ComponentEvent.CellEvent<AbstractFileEditor>) -> Unit)?,
    private val onCapture: (suspend (ComponentEvent.CellEvent<AbstractCompStringEditor>) -> String)?,
    private val onFieldChange: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    private val onBlur: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    private val maxAllowedSizeMB: Int?
): (LazyRowEntryScope) -> Unit {
    override fun invoke(scope: LazyRowEntryScope) {
        // The cast requires the entry to be a RowEntry; any other LazyEntry throws
        // ClassCastException before any control is added.
        val rowEntry = entry as RowEntry

        // Indentation scales with nesting depth: level 2 gives twice controlWidth, and a top-level
        // row at level 0 gets zero width.
        scope.control(
            id = "level-space",
            width = controlWidth * rowEntry.level
        ) { LevelSpaceContent(entry = entry) }

        // Added for every row, unlike the flag-controlled controls below, so these columns line up
        // across rows.
        scope.control(
            id = "expand-button",
            width = controlWidth
        ) {
            ExpandButtonContent(entry, editor)
        }

        // Receives readonly and isSelected so the checkbox can reflect selection and respect
        // read-only mode.
        scope.control(
            id = "checkbox",
            width = controlWidth
        ) {
            CheckboxContent(editor, entry, isSelected, readonly, isSelectedModifier)
        }

        // Present only when row numbers are enabled, so later controls shift left by one
        // controlWidth when it is off.
        if (showRowNumbers) {
            scope.control(
                id = "row-number",
                width = controlWidth
            ) {
              RowNumberContent(entry, isSelectedModifier)
            }
        }

        // Present only when single-click row editing is enabled.
        if (singleClickRowEdit) {
            scope.control(
                id = "edit-row",
                width = controlWidth
            ) {
                EditRowContent(isSelectedModifier, editor, entry)
            }
        }

        // Both conditions must hold: a read-only table hides the decorator column even when one is
        // configured.
        if (hasRowDecoratorColumn && !readonly) {
            scope.control(id = "row-decorator", width = controlWidth) {
                // Receives the document, file and field-position identifiers so decorator actions
                // can name the row they act on.
                RowDecoratorContent(
                    rowDecorators,
                    onFocus,
                    page,
                    entry,
                    editor,
                    documentId,
                    documentIdentifier,
                    fileId,
                    fieldPositionId,
                    isSelectedModifier
                )
            }
        }

        // One cell per column that has an editor in this row; columns without one are skipped
        scope.items(
            columns.mapNotNull { column -> rowEntry.manager.find(column.id) as ComponentEditor? },
            { paneEditor -> paneEditor.type ?: "" }
        ) { paneEditor ->
            JoyCollectionBodyCellContent(
                entry = entry,
                onUpload = onUpload,
                editor = editor,
                page = page,
                documentId = documentId,
                documentIdentifier = documentIdentifier,
                fileId = fileId,
                fieldPositionId = fieldPositionId,
                onDelete = onDelete,
                onCapture = onCapture,
                onFieldChange = onFieldChange,
                onBlur = onBlur,
                onFocus = onFocus,
                isSelectedModifier = isSelectedModifier,
                readonly = readonly,
                maxAllowedSizeMB = maxAllowedSizeMB
            )(paneEditor)
        }
    }
}
