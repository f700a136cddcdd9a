/*
 * Draws the edit form of one row. It has a header with navigation, add and close controls, then
 * the row's cells as fields in column order, then a submit button that read-only mode hides. The
 * cell editors come from the RowManager, matched against the table's current columns, and the
 * host's typed callbacks are cast to what Components passes. When a column is named and cell focus
 * is asked for, that cell gets focus after the next frame. Submission state drives the button:
 * while submitting, a progress indicator shows and the button is disabled.
 */
package telriren.table.rowForm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.ComponentEvent
import telriren.Components
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.table.Origin
import telriren.editors.table.RowManager
import telriren.editors.utils.Submission
import telriren.tooling.watchAsScopedState
import telriren.utils.JoyButton
import telriren.utils.PROGRESS
import telriren.utils.SUBMIT

/**
 * The form of one row (or of a bulk edit): RowFormHeader, the row's cells as fields through
 * Components, and a submit button.
 */
@Composable
fun RowForm(
    title: String,
    manager: RowManager,
    mode: Mode?,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    page: Page,
    submission: Submission,
    origin: Origin,
    maxAllowedSizeMB: Int?,
    totalRows: Int,
    license: License,
    disabledTable: Boolean,
    formCellFocus: Boolean,
    columnIdToOpen: String?,
    onUpload: (suspend (ComponentEvent<AbstractFileEditor>) -> List<String>)?,
    onDelete: ((ComponentEvent<AbstractFileEditor>) -> Unit)?,
    onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String)?,
    onFieldChange: ((ComponentEvent<ComponentEditor>) -> Unit)?,
    onBlur: (ComponentEvent<ComponentEditor>) -> Unit,
    onFocus: (ComponentEvent<ComponentEditor>) -> Unit,
    rowPosition: Int,
    preview: Int,
    showUnsupportedColumns: Boolean,
    modifier: Modifier = Modifier,
    onClosed: () -> Unit,
    onSubmit: () -> Unit,
    onClickPrevious: () -> Unit,
    onClickNext: () -> Unit,
    onClickAdd: () -> Unit,
) {
    // A disabled table forces read-only whatever mode says. This flag also reaches the header, the
    // fields' mode and the submit row.
    val readonly = disabledTable || mode == Mode.readonly
    val tableState by manager.table.state.watchAsScopedState()
    // The row's cell editors, one field per column, in column order.
    val cells = remember(manager, tableState.columns) { tableState.columns.mapNotNull { manager.find(it.id) } }
    // A goto that names a column focuses that cell once the fields are drawn.
    if (formCellFocus && columnIdToOpen != null) {
        // Keyed on the column id, so focus is requested again only when a different column is
        // named, not on every recomposition.
        LaunchedEffect(columnIdToOpen) {
            // Waiting one frame lets the fields be composed before focus is requested.
            withFrameNanos { }
            // A column id with no matching cell does nothing, because find returns null.
            manager.find(columnIdToOpen)?.focus()
        }
    }
    Column(
        modifier = modifier
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // rowPosition and totalRows go to the header as its current and last index, and the
        // navigation callbacks pass through unchanged.
        RowFormHeader(
            title = title,
            modifier = Modifier.fillMaxWidth(),
            lastIndex = totalRows,
            currentIndex = rowPosition,
            origin = origin,
            submission = submission,
            readonly = readonly,
            onClose = onClosed,
            onPrev = onClickPrevious,
            onNext = onClickNext,
            onAdd = onClickAdd
        )
        // Components hears its fields' events with the cell editor as source.
        @Suppress("UNCHECKED_CAST")
        Components(
            cells,
            if (readonly) Mode.readonly else mode,
            page,
            preview,
            documentId,
            documentIdentifier,
            fileId,
            fieldPositionId,
            true,
            origin,
            Arrangement.spacedBy(8.dp),
            showUnsupportedColumns,
            showUnsupportedColumns,
            true,
            false,
            license,
            Modifier.weight(1f),
            null,
            rememberLazyListState(),
            maxAllowedSizeMB,
            false,
            onUpload,
            onDelete,
            onCapture,
            onFieldChange?.let { change -> { event -> change(event as ComponentEvent<ComponentEditor>) } },
            { event -> onBlur(event as ComponentEvent<ComponentEditor>) },
            { event -> onFocus(event as ComponentEvent<ComponentEditor>) },
            null,
            null,
            null,
            null,
            null
        )
        // A read-only form has no submit row at all, not merely a disabled button.
        if (!readonly) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the Submitting state counts. Every other submission state leaves the button
                // enabled and hides the progress indicator.
                val submitting = submission is Submission.Submitting
                if (submitting) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp).testTag(PROGRESS))
                }
                // onSubmit runs directly on click. Because the button is disabled while
                // submitting, a second submit cannot start until the state leaves Submitting.
                JoyButton(
                    onClick = onSubmit,
                    enabled = !submitting,
                    modifier = Modifier.testTag(SUBMIT)
                ) {
                    Text("Submit")
                }
            }
        }
    }
}
