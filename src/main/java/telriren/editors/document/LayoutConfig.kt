/*
 * Sorts a page's field positions for a one-column listing, using one shared comparator instance.
 */
package telriren.editors.document

import telriren.FieldPosition

/** The order in which a page's fields are listed. */
class LayoutConfig private constructor(private val order: Comparator<FieldPosition>) {
    internal fun arrange(positions: List<FieldPosition>): List<FieldPosition> = positions.sortedWith(order)

    companion object {
        // Sorts by y, then by x on ties: positions at (x, y) of (5, 0), (0, 10), (0, 0) arrange as
        // (0, 0), (5, 0), (0, 10).
        private val ConvenientMobile = LayoutConfig(compareBy<FieldPosition>({ it.y }, { it.x }))

        /** Fields in one column: top to bottom, then left to right. */
        fun convenientMobile(): LayoutConfig = ConvenientMobile
    }
}
