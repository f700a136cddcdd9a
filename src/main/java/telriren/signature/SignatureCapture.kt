/*
 * Captures and shows signatures. State names what a signature slot shows, SignatureCapture is the
 * drawing pad, Preview shows a saved image, and toPngDataUrl renders pad strokes into the stored
 * value. On the pad, a drag builds the current stroke point by point and moves it into the list of
 * finished strokes when the drag ends or is cancelled. The Canvas redraws both whenever they
 * change. Save keeps the earlier signature when nothing was drawn and otherwise renders the
 * strokes at the pad's measured size. It then sets the editor, sends Change and calls
 * onDataChange, in that order.
 */
package telriren.signature

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import telriren.Signal
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.utils.CANCEL
import telriren.utils.CAPTURE
import telriren.utils.DELETE
import telriren.utils.SUBMIT
import telriren.utils.rememberImageBitmap
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** Where a signature preview stands: nothing signed, a signature shown, or drawing one. */
sealed class State {
    data object Empty : State()
    data class Preview(val url: String) : State()
    data class Capturing(val url: String?) : State()

    /** Starts drawing, remembering the signature shown before. */
    fun toCapturing(): Capturing = when (this) {
        /**
         * On a Capturing state it returns the same instance, so repeated calls change nothing.
         */
        Empty -> Capturing(null)
        is Preview -> Capturing(url)
        is Capturing -> this
    }

    fun toContentDescription(): String = when (this) {
        Empty -> "No signature"
        is Preview -> "Signature"
        is Capturing -> "Signature pad"
    }
}

/**
 * A pad to draw a signature on, under CaptureHeader's clear, cancel and save: save turns the
 * strokes into a PNG data URL, sets it on [editor], sends Change and calls [onDataChange]; an empty
 * pad saves null. Cancel calls [onCancel].
 */
@Composable
fun SignatureCapture(
    editor: SignatureEditor,
    hideLegalVerbiage: Boolean,
    maxAllowedSizeMB: Int?,
    url: String?,
    origin: Origin,
    onSignal: (Signal<String>) -> Unit,
    onDataChange: (String?) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Finished strokes, each a list of points in pad coordinates; because this is a state list,
    // adding or clearing redraws the Canvas.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // The stroke being drawn is replaced with a new list on every move instead of being changed in
    // place, so each assignment triggers a redraw.
    var stroke by remember { mutableStateOf(emptyList<Offset>()) }
    // The earlier signature stays on the pad until the user draws or clears.
    var earlier by remember(url) { mutableStateOf(url) }
    // Zero until the first layout; the saved PNG takes this size so the strokes keep their pad
    // positions.
    var padSize by remember { mutableStateOf(IntSize.Zero) }
    // The theme colour is read here because the Canvas draw block is not composable.
    val inkColor = MaterialTheme.colorScheme.onSurface

    Column(modifier = modifier.fillMaxSize().padding(4.dp)) {
        CaptureHeader(editor, editor.title, null) {
            // After Clear, strokes and earlier are both empty, so Save writes null.
            TextButton(
                onClick = {
                    strokes.clear()
                    earlier = null
                },
                modifier = Modifier.testTag("$DELETE-${editor.id}"),
            ) { Text("Clear") }
            TextButton(onClick = onCancel, modifier = Modifier.testTag(CANCEL)) { Text("Cancel") }
            // With no strokes, earlier is saved unchanged, so opening the pad and saving keeps the
            // old signature.
            TextButton(
                onClick = {
                    val saved = if (strokes.isEmpty()) earlier else toPngDataUrl(strokes, padSize)
                    editor.set(saved, origin)
                    onSignal(Signal.Change(saved))
                    onDataChange(saved)
                },
                modifier = Modifier.testTag(SUBMIT),
            ) { Text("Save") }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .testTag("$CAPTURE-${editor.id}")
                .onSizeChanged { padSize = it }
                .pointerInput(Unit) {
                    // Keyed on Unit, the detector starts once; it goes through the state holders
                    // for stroke and strokes, so it always sees their latest values.
                    detectDragGestures(
                        onDragStart = { stroke = listOf(it) },
                        onDragEnd = {
                            strokes += stroke
                            stroke = emptyList()
                        },
                        onDragCancel = {
                            strokes += stroke
                            stroke = emptyList()
                        },
                    ) { change, _ ->
                        change.consume()
                        // Each move appends one point, so a drag with a start and n moves gives n
                        // + 1 points.
                        stroke = stroke + change.position
                    }
                },
        ) {
            val shown = earlier
            // The earlier image shows only while nothing is drawn and is never merged into the new
            // PNG: once a stroke exists, Save renders the strokes alone.
            if (strokes.isEmpty() && stroke.isEmpty() && shown != null) {
                rememberImageBitmap(shown, maxAllowedSizeMB)?.let {
                    Image(
                        it,
                        contentDescription = "Signature",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            // Finished strokes and the one in progress are drawn together; empty lists are
            // filtered out because first() would throw on them.
            Canvas(modifier = Modifier.fillMaxSize()) {
                (strokes + listOf(stroke)).filter { it.isNotEmpty() }.forEach { points ->
                    val path = Path().apply {
                        moveTo(points.first().x, points.first().y)
                        points.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    drawPath(path, inkColor, style = Stroke(width = 3f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
        }
        // The notice sits under the pad unless it is hidden; the table's signature cell hides it.
        if (!hideLegalVerbiage) {
            Text(
                "By signing, I agree that this signature stands for my handwritten signature.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

/** The image of a saved signature; a tap calls [onClick]. */
@Composable
fun Preview(
    url: String,
    maxAllowedSizeMB: Int?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bitmap = rememberImageBitmap(url, maxAllowedSizeMB)
    // If no bitmap is made, the box stays empty but still takes taps.
    Box(modifier = modifier.fillMaxSize().clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            Image(
                bitmap,
                contentDescription = "Signature",
                modifier = Modifier.fillMaxSize().padding(8.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** [strokes] drawn in black on a clear image of [size], as a PNG data URL. */
private fun toPngDataUrl(strokes: List<List<Offset>>, size: IntSize): String {
    // Each side is at least 1 because BufferedImage rejects zero sizes, and padSize is zero before
    // the first layout.
    val image = BufferedImage(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
    val graphics = image.createGraphics()
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    // Ink is always black on the transparent ARGB background, whatever colour the pad used on
    // screen.
    graphics.color = Color.BLACK
    graphics.stroke = BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    strokes.forEach { points ->
        // A single point is drawn as a dot.
        val ends = if (points.size == 1) points + points else points
        // zipWithNext pairs neighbouring points, so 3 points give 2 lines, and a doubled single
        // point gives one zero-length line that the round cap draws as a dot. Positions are cut to
        // whole pixels.
        ends.zipWithNext { a, b -> graphics.drawLine(a.x.toInt(), a.y.toInt(), b.x.toInt(), b.y.toInt()) }
    }
    graphics.dispose()
    // The PNG is written to memory after the graphics are disposed, then base64-encoded into a
    // data URL below.
    val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes)
}
