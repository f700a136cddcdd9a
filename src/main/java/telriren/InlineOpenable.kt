/*
 * Models which field, if any, a form in inline mode has opened in place of its list, as one sealed
 * value per field kind.
 */
package telriren

import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.TableEditor

/** What a form in inline mode shows in place of its field list. */
sealed class InlineOpenable {
    /** The id of the open field, or null when nothing is open. */
    open val fieldId: String? get() = null

    /** Releases what the open entry holds, such as an open row form. */
    open fun close() {}

    /**
     * The closed state: it has no field id, and close does nothing.
     */
    data object None : InlineOpenable()

    data class Table(val editor: TableEditor) : InlineOpenable() {
        override val fieldId get() = editor.id
        override fun close() = editor.close()
    }

    data class Collection(val editor: CollectionEditor) : InlineOpenable() {
        override val fieldId get() = editor.id
        override fun close() = editor.close()
    }

    /**
     * Signatures, images and charts keep the default close, which does nothing; only tables and
     * collections release anything.
     */
    data class Signature(val editor: SignatureEditor) : InlineOpenable() {
        override val fieldId get() = editor.id
    }

    data class Image(val editor: ImageEditor) : InlineOpenable() {
        override val fieldId get() = editor.id
    }

    data class Chart(val editor: ChartEditor) : InlineOpenable() {
        override val fieldId get() = editor.id
    }
}
