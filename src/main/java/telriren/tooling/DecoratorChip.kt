package telriren.tooling

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import telriren.Decorator
import telriren.compose.generated.resources.Res
import telriren.compose.generated.resources.fa_camera
import telriren.compose.generated.resources.fa_circle_info
import telriren.compose.generated.resources.fa_cloud
import telriren.compose.generated.resources.fa_comment
import telriren.compose.generated.resources.fa_comments
import telriren.compose.generated.resources.fa_download
import telriren.compose.generated.resources.fa_ellipsis_h
import telriren.compose.generated.resources.fa_eye
import telriren.compose.generated.resources.fa_file
import telriren.compose.generated.resources.fa_filter
import telriren.compose.generated.resources.fa_folder
import telriren.compose.generated.resources.fa_folder_open
import telriren.compose.generated.resources.fa_image
import telriren.compose.generated.resources.fa_import
import telriren.compose.generated.resources.fa_magnet
import telriren.compose.generated.resources.fa_paper_plane
import telriren.compose.generated.resources.fa_paperclip
import telriren.compose.generated.resources.fa_plus
import telriren.compose.generated.resources.fa_rotate
import telriren.compose.generated.resources.fa_share
import telriren.compose.generated.resources.fa_upload
import telriren.compose.generated.resources.flag_solid_full
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Corner shape shared by a standalone decorator chip (its default shape) and
 * the overflow trigger button of [DecoratorsRow].
 */
private val ChipShape = RoundedCornerShape(8.dp)

/**
 * Mapping from a decorator's icon slug to the bundled Compose drawable used
 * to render it. Unknown slugs fall back to the `image` drawable.
 */
private val defaultDecoratorIconMap = mapOf(
    "camera" to Res.drawable.fa_camera,
    "import" to Res.drawable.fa_import,
    "paperclip" to Res.drawable.fa_paperclip,
    "image" to Res.drawable.fa_image,
    "file" to Res.drawable.fa_file,
    "comment" to Res.drawable.fa_comment,
    "comments" to Res.drawable.fa_comments,
    "upload" to Res.drawable.fa_upload,
    "download" to Res.drawable.fa_download,
    "rotate" to Res.drawable.fa_rotate,
    "cloud" to Res.drawable.fa_cloud,
    "filter" to Res.drawable.fa_filter,
    "share" to Res.drawable.fa_share,
    "paper-plane" to Res.drawable.fa_paper_plane,
    // Misspelled slug kept as an alias of `paper-plane`.
    "paper-plnae" to Res.drawable.fa_paper_plane,
    "plus" to Res.drawable.fa_plus,
    "folder" to Res.drawable.fa_folder,
    "folder-open" to Res.drawable.fa_folder_open,
    "magnet" to Res.drawable.fa_magnet,
    "eye" to Res.drawable.fa_eye,
    "circle-info" to Res.drawable.fa_circle_info,
    "flag" to Res.drawable.flag_solid_full,
)

/**
 * Returns the bundled drawable for [name] (a decorator icon slug, matched
 * case-insensitively), falling back to the generic `image` drawable for an
 * unknown slug. Returns null for a null or blank slug. Pure — unit-testable
 * without the Compose runtime.
 */
fun decoratorIconFor(name: String?): DrawableResource? {
    if (name.isNullOrBlank()) return null
    // Lowercased so that "Camera" and "CAMERA" match the "camera" key.
    val sanitized = name.lowercase()
    // Any non-blank slug yields a drawable, because unknown slugs fall back to `image`. So callers
    // get null only for a null or blank slug.
    return defaultDecoratorIconMap[sanitized] ?: defaultDecoratorIconMap["image"]
}
////////////////////////////////////////////////////////////////////////////////
// MARK: - Color helpers (pure — unit-testable)
////////////////////////////////////////////////////////////////////////////////

/**
 * Parses a decorator color string (a bare 6-digit hex, e.g. `"854afb"`, with
 * or without a leading `#`) into a fully-opaque [Color].
 * Returns null for anything else (blank, wrong length, non-hex) so the caller
 * falls back to the theme content color. Pure — unit-testable without the
 * Compose runtime.
 */
fun parseDecoratorColor(hex: String?): Color? {
    if (hex.isNullOrBlank()) return null
    // The '#' is removed before trimming, so "#854afb" leaves the 6 characters the length check
    // expects.
    val cleaned = hex.removePrefix("#").trim()
    if (cleaned.length != 6) return null
    // The length check above caps the parsed value at 0xFFFFFF, so it fits in the low 24 bits and
    // the alpha byte comes only from the OR below. For example, "854afb" gives 0x854AFB, which
    // becomes the ARGB 0xFF854AFB.
    val value = cleaned.toLongOrNull(16) ?: return null
    // ARGB: force full opacity.
    return Color(0xFF000000.toInt() or value.toInt())
}


////////////////////////////////////////////////////////////////////////////////
// MARK: - Chip
////////////////////////////////////////////////////////////////////////////////

/**
 * Shared icon+label content for one decorator: an optional bundled glyph
 * (via [decoratorIconFor]) followed by an optional single-line label (kept on
 * a single line via `overflow = Ellipsis`), both tinted with [tint].
 */
@Composable
private fun DecoratorItemContent(
    decorator: Decorator,
    tint: Color,
    iconSize: Dp,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
) {
    // Resolved once per distinct slug, not per recomposition.
    val iconResource = remember(decorator.icon) { decoratorIconFor(decorator.icon) }
    // A blank label counts as absent, matching the check in DecoratorChip. A chip therefore never
    // shows an empty Text.
    val hasLabel = !decorator.label.isNullOrBlank()
    Row(
        modifier = modifier.padding(horizontal = if (hasLabel) 8.dp else 6.dp, vertical = 4.dp),
        horizontalArrangement = if (iconResource != null && hasLabel) {
            Arrangement.spacedBy(4.dp)
        } else {
            Arrangement.Center
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null resource means the slug was null or blank, so only the label is drawn.
        if (iconResource != null) {
            Icon(
                painter = painterResource(iconResource),
                contentDescription = decorator.label ?: decorator.icon,
                modifier = Modifier.size(iconSize),
                tint = tint,
            )
        }
        if (hasLabel) {
            Text(
                text = decorator.label.orEmpty(),
                color = tint,
                style = textStyle,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Renders one decorator as a clickable chip — a bundled glyph (when
 * [Decorator.icon] is set) and/or a single-line label — tinted with
 * [Decorator.color] (parsed via [parseDecoratorColor], falling back to the
 * theme content color when unparseable/absent) on a translucent background of
 * that tint. Renders nothing when the decorator has neither an icon nor a
 * label.
 *
 * @param decorator The decorator to render.
 * @param shape The chip's outer clipping shape. Defaults to [ChipShape] (8dp rounded).
 * @param onClick Called when the chip is tapped.
 */
@Composable
fun DecoratorChip(
    decorator: Decorator,
    shape: Shape = ChipShape,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing to show at all: don't emit an empty chip.
    val hasIcon = !decorator.icon.isNullOrBlank()
    val hasLabel = !decorator.label.isNullOrBlank()
    // This matches DecoratorItemContent: a non-blank icon always resolves to a drawable, so
    // whenever this check passes, at least one child is drawn.
    if (!hasIcon && !hasLabel) return

    // Parsing is cached per color string. The fallback below is not cached, so it follows changes
    // to the surrounding content color.
    val rawTint = remember(decorator.color) { parseDecoratorColor(decorator.color) }
    // Example: "854afb" gives an opaque purple for the glyph and label. The background is that
    // same color at alpha 0.12.
    val tint = rawTint ?: LocalContentColor.current
    // Translucent background of the foreground tint.
    val background = remember(tint) { tint.copy(alpha = 0.12f) }

    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = background,
    ) {
        // The chip uses a 16dp icon and labelSmall, while menu rows use 18dp and labelMedium.
        DecoratorItemContent(
            decorator = decorator,
            tint = tint,
            iconSize = 16.dp,
            textStyle = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Renders a list of decorators: nothing when [decorators] is empty, a single
 * square-cornered tappable **chip** when it has exactly one, and for 2+
 * decorators a compact **ellipsis button** that opens a dropdown menu listing
 * them. Tapping a menu item or the single chip calls [onDecoratorClick]; a
 * menu item also closes the menu.
 */
@Composable
fun DecoratorsRow(
    decorators: List<Decorator>,
    onDecoratorClick: (Decorator) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (decorators.isEmpty()) return
    if (decorators.size == 1) {
        // single() cannot throw here, because the size is exactly 1.
        val decorator = decorators.single()
        // A single decorator is shown as a square-cornered chip.
        DecoratorChip(
            decorator = decorator,
            shape = RectangleShape,
            onClick = { onDecoratorClick(decorator) },
            modifier = modifier,
        )
        // Returning here means the menu state below is only created for two or more decorators.
        return
    }
    // Menu open state is local to this call site and starts closed.
    var expanded by remember { mutableStateOf(false) }
    // Read here, outside the menu, so that menu items without a parseable color use the row's
    // content color. The menu surface may provide its own content color.
    val tint = LocalContentColor.current
    Box(
        modifier = modifier.padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Shares ChipShape with standalone chips, so the overflow button's shape matches a default
        // chip.
        TextButton(onClick = { expanded = true }, shape = ChipShape) {
            Icon(
                painter = painterResource(Res.drawable.fa_ellipsis_h),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Text("More", modifier = Modifier.padding(start = 4.dp))
        }
        // Tapping outside or pressing back only closes the menu; onDecoratorClick is not called.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            decorators.forEach { decorator ->
                val itemTint = parseDecoratorColor(decorator.color) ?: tint
                // Zero padding, because DecoratorItemContent already pads itself (8dp horizontally
                // with a label, 6dp without, and 4dp vertically).
                DropdownMenuItem(
                    text = {
                        DecoratorItemContent(
                            decorator = decorator,
                            tint = itemTint,
                            iconSize = 18.dp,
                            textStyle = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    },
                    onClick = {
                        onDecoratorClick(decorator)
                        expanded = false
                    },
                    contentPadding = PaddingValues(0.dp),
                )
            }
        }
    }
}
