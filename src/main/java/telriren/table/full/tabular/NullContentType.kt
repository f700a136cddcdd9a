package telriren.table.full.tabular

/**
 * Content type lookup that reads the item at the given index and gives no content type.
 */
class NullContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The read keeps a bounds check, so a bad index throws.
        items[index]
        return null
    }
}
