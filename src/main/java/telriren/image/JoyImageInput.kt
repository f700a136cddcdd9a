/*
 * Renders an image field as a bordered, wrapping row of 96dp thumbnails, each with a remove
 * button, followed by an upload button. The thumbnails come from the editor's watched state.
 * Removal and upload both call the editor and report the list it returns through onSignal as a
 * Change. Uploading waits for onUpload inside a coroutine tied to this composable before it
 * touches the editor. Thumbnail draws each attachment's bitmap, or a tinted icon when no bitmap is
 * available.
 */
package telriren.image

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import kotlinx.coroutines.launch
import telriren.Signal
import telriren.editors.image.ImageEditor
import telriren.editors.table.Origin
import telriren.utils.Attachment
import telriren.utils.DELETE
import telriren.utils.UPLOAD
import telriren.utils.rememberImageBitmap

/** The document ids an image field's events carry. */
data class DocumentContext(val id: String, val identifier: String, val fileId: String, val fieldPositionId: String)

/**
 * The images of an image field: thumbnails, an upload button that adds the URLs [onUpload]
 * returns, and removal; each change goes to the editor and out as Change.
 */
@OptIn(ExperimentalLayoutApi::class)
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
) {
    val state = editor.state.watchAsState()
    /**
     * The scope is remembered across recompositions and cancelled when the composable leaves
     * composition, so an upload still waiting on onUpload is dropped if the field goes away.
     */
    val scope = rememberCoroutineScope()
    Surface(
        modifier = modifier
            .fillMaxWidth()
            // With an inline host, a tap on the field opens the images there.
            .then(if (onOpenInline != null) Modifier.clickable { onOpenInline(editor) } else Modifier),
        shape = MaterialTheme.shapes.extraSmall,
        border = if (focused) {
            // A focused field gets a 2dp primary-colour border instead of the 1dp outline, so the
            // focus change is visible without any change in layout.
            BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
        } else {
            BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        },
    ) {
        FlowRow(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // A null data list draws no thumbnails, which leaves only the upload button, if that
            // button is shown.
            state.data.orEmpty().forEach { attachment ->
                Box(modifier = Modifier.size(96.dp)) {
                    Thumbnail(attachment, maxAllowedSizeMB)
                    // In readonly mode the thumbnails stay but their remove buttons are hidden.
                    if (!readonly) {
                        // Only this one attachment is removed. The editor is updated first, then
                        // onDelete gets the same one-element list, and the Change carries the list
                        // the editor returned.
                        IconButton(
                            onClick = {
                                val removed = listOf(attachment)
                                val next = editor.remove(removed, origin)
                                onDelete?.invoke(removed)
                                onSignal(Signal.Change(next))
                            },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(32.dp)
                                .testTag("$DELETE-${attachment.id}"),
                        ) {
                            Icon(Icons.Filled.Close, contentDescription = "Remove image")
                        }
                    }
                }
            }
            // The upload button needs both an editable field and an upload callback; without
            // either, nothing can be added.
            if (!readonly && onUpload != null) {
                IconButton(
                    onClick = {
                        scope.launch {
                            // For example, if a single-image field gets [a, b, c] back, only [c]
                            // is passed to editor.add.
                            val urls = onUpload()
                            // An empty result adds nothing and sends no Change.
                            if (urls.isEmpty()) return@launch
                            // A single-image field keeps one image: the last URL replaces it.
                            val next = editor.add(if (multiple) urls else urls.takeLast(1), origin)
                            onSignal(Signal.Change(next))
                        }
                    },
                    modifier = Modifier.size(48.dp).testTag("$UPLOAD-${editor.id}"),
                ) {
                    // The description switches to singular or plural to match the multiple flag.
                    Icon(
                        Icons.Filled.Upload,
                        contentDescription = if (multiple) "Upload images" else "Upload image"
                    )
                }
            }
        }
    }
}

/** One image, or a placeholder while it loads or when it cannot be shown. */
@Composable
private fun Thumbnail(attachment: Attachment, maxAllowedSizeMB: Int?) {
    // The URL and the field's size limit go to rememberImageBitmap unchanged; a null result
    // selects the placeholder branch.
    val bitmap = rememberImageBitmap(attachment.url, maxAllowedSizeMB)
    if (bitmap != null) {
        // Crop scales the image to cover the whole square and cuts off any overflow, so every
        // thumbnail has the same size regardless of the image's aspect ratio.
        Image(
            bitmap = bitmap,
            contentDescription = attachment.fileName ?: "Image",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The 16dp padding insets the icon inside the 96dp box, so the placeholder is drawn at
        // 64dp.
        Icon(
            Icons.Filled.Image,
            contentDescription = "Image not shown",
            modifier = Modifier.fillMaxSize().padding(16.dp),
            tint = MaterialTheme.colorScheme.outline,
        )
    }
}
