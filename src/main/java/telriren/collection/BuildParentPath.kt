package telriren.collection

import telriren.editors.collection.CollectionEditor
import telriren.editors.table.RowManager

/**
 * The rows above this one in [editor], as `rowId/tableId` steps from the root joined by `/`; null
 * for a row of the root table.
 */
fun RowManager.buildParentPath(editor: CollectionEditor): String? =
    generateSequence(this) { it.table.parentRow }
        .takeWhile { it.table.parentRow != null && it.table.id != editor.id }
        .map { "${it.table.parentRow!!.row.id}/${it.table.id}" }
        .toList().asReversed().joinToString("/").ifEmpty { null }
