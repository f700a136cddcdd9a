package telriren.table.full.tabular

/**
 * Maps a list index to the key that [key] gives for that index and its item.
 */
class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // The index must lie within items, or the lookup throws.
        return key.invoke(index, items[index])
    }
}
