package telriren.image

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.Signal
import telriren.editors.image.ImageEditor
import telriren.editors.table.Origin
import telriren.utils.Attachment

/** The document ids an image field's events carry. */
data class DocumentContext(val id: String, val identifier: String, val fileId: String, val fieldPositionId: String)

/**
 * The images of an image field: thumbnails, an upload button that adds the URLs [onUpload]
 * returns, and removal; each change goes to the editor and out as Change.
 */
@Composable
fun JoyImageInput(
    editor: ImageEditor,
    readonly: Boolean,
    origin: Origin,
    multiple: Boolean,
    onUpload: (suspend () -> List<String>)?,
    onDelete: ((List<Attachment>) -> Unit)?,
    focused: Boolean,
    maxAllowedSizeMB: Int?,
    onSignal: (Signal<out List<Attachment>?>) -> Unit,
    onOpenInline: ((ImageEditor) -> Unit)?,
    modifier: Modifier = Modifier,
): Unit = TODO()
