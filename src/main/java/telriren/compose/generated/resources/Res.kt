// Written by hand in place of what the Compose resource step generates: one drawable accessor per
// placeholder file under src/main/resources/composeResources/telriren.compose.generated.resources.
@file:OptIn(InternalResourceApi::class)

package telriren.compose.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Res and its drawable object are empty namespaces. Each drawable is an extension property on
 * Res.drawable, reached as Res.drawable plus its name.
 */
object Res {
    object drawable
}

/**
 * Builds one resource from a base name: "fa_camera" gives the key "drawable:fa_camera" and a
 * single XML file path under this package's drawable directory. The empty qualifier set lets that
 * one file serve every configuration.
 */
private fun drawable(name: String) = DrawableResource(
    "drawable:$name",
    setOf(ResourceItem(setOf(), "composeResources/telriren.compose.generated.resources/drawable/$name.xml", -1, -1))
)

/**
 * by lazy builds each resource on first use and returns that same instance afterwards.
 */
val Res.drawable.fa_camera: DrawableResource by lazy { drawable("fa_camera") }
val Res.drawable.fa_circle_info: DrawableResource by lazy { drawable("fa_circle_info") }
val Res.drawable.fa_cloud: DrawableResource by lazy { drawable("fa_cloud") }
val Res.drawable.fa_comment: DrawableResource by lazy { drawable("fa_comment") }
val Res.drawable.fa_comments: DrawableResource by lazy { drawable("fa_comments") }
val Res.drawable.fa_download: DrawableResource by lazy { drawable("fa_download") }
val Res.drawable.fa_ellipsis_h: DrawableResource by lazy { drawable("fa_ellipsis_h") }
val Res.drawable.fa_eye: DrawableResource by lazy { drawable("fa_eye") }
val Res.drawable.fa_file: DrawableResource by lazy { drawable("fa_file") }
val Res.drawable.fa_filter: DrawableResource by lazy { drawable("fa_filter") }
val Res.drawable.fa_folder: DrawableResource by lazy { drawable("fa_folder") }
val Res.drawable.fa_folder_open: DrawableResource by lazy { drawable("fa_folder_open") }
val Res.drawable.fa_image: DrawableResource by lazy { drawable("fa_image") }
val Res.drawable.fa_import: DrawableResource by lazy { drawable("fa_import") }
val Res.drawable.fa_magnet: DrawableResource by lazy { drawable("fa_magnet") }
val Res.drawable.fa_paper_plane: DrawableResource by lazy { drawable("fa_paper_plane") }
val Res.drawable.fa_paperclip: DrawableResource by lazy { drawable("fa_paperclip") }
val Res.drawable.fa_plus: DrawableResource by lazy { drawable("fa_plus") }
val Res.drawable.fa_rotate: DrawableResource by lazy { drawable("fa_rotate") }
val Res.drawable.fa_share: DrawableResource by lazy { drawable("fa_share") }
val Res.drawable.fa_upload: DrawableResource by lazy { drawable("fa_upload") }
val Res.drawable.flag_solid_full: DrawableResource by lazy { drawable("flag_solid_full") }
/**
 * A new drawable needs a file with the same base name in that directory and a line like these,
 * since drawable derives the path from the name alone.
 */
val Res.drawable.signature: DrawableResource by lazy { drawable("signature") }
