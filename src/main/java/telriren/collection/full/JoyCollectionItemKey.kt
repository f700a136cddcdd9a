/*
 * Turns a per-item key function into a lookup by list index.
 */
package telriren.collection.full

class JoyCollectionItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
