package telriren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor

/**
 * Draws [fields] as a list, one item per field, each by its type; every field signal goes out
 * through [emit]. A field without a place on [page] reports [fieldPositionId].
 */
@Composable
fun Components(
    fields: List<ComponentEditor>,
    mode: Mode?,
    page: Page,
    preview: Int,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    borders: Boolean,
    origin: Origin,
    arrangement: Arrangement.Vertical,
    showUnsupportedFields: Boolean,
    showUnsupportedColumns: Boolean,
    hideLegalVerbiage: Boolean,
    showRowNumbers: Boolean,
    license: License,
    modifier: Modifier,
    contentPadding: PaddingValues?,
    listState: LazyListState,
    maxAllowedSizeMB: Int?,
    singleClickRowEdit: Boolean,
    onUpload: (suspend (ComponentEvent<AbstractFileEditor>) -> List<String?>?)?,
    onDelete: ((ComponentEvent<AbstractFileEditor>) -> Unit)?,
    onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String?)?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onOpenInlineTable: ((TableEditor) -> Unit)?,
    onOpenInlineCollection: ((CollectionEditor) -> Unit)?,
    onOpenInlineSignature: ((SignatureEditor) -> Unit)?,
    onOpenInlineImage: ((ImageEditor) -> Unit)?,
    onOpenInlineChart: ((ChartEditor) -> Unit)?,
): Unit = TODO()
