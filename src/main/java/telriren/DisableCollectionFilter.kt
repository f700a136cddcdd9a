/*
 * Calls disable on the collection editor's current filter, read at call time.
 */
package telriren

import telriren.editors.collection.CollectionEditor

internal fun disableCollectionFilter(
    collection: CollectionEditor
) {
    collection.filters.current.value.disable()
}
