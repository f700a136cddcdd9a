/*
 * Holds a document's pages and the current page in one MutableLive, exposed read-only as state.
 * Each operation finds the page by id, builds a whole new PageCollectionState and assigns it once,
 * so observers never see the list and the current page out of step. A page that is not in the list
 * is ignored. Copying and dropping fields is left to the onDuplicate and onDelete callbacks.
 */
package telriren.collections

import cinematic.Live
import cinematic.MutableLive
import telriren.Page

/** The current page and all pages of a document. */
data class PageCollectionState(val page: Page?, val pages: List<Page>)

/**
 * The pages of a document editor. [onDuplicate] copies a page's fields and returns the copy's
 * positions; [onDelete] drops the fields that only the deleted page placed.
 */
class PageCollection internal constructor(
    pages: List<Page>,
    private val newId: () -> String,
    private val onDuplicate: (page: Page, keepValues: Boolean) -> List<telriren.FieldPosition>,
    private val onDelete: (page: Page, remaining: List<Page>) -> Unit,
) {
    /**
     * An empty list starts with no current page.
     */
    private val live = MutableLive(PageCollectionState(pages.firstOrNull(), pages))
    val state: Live<PageCollectionState> = live

    fun navigate(page: Page) {
        val found = live.value.pages.firstOrNull { it.id == page.id } ?: return
        live.value = live.value.copy(page = found)
    }

    /** Adds a copy of [page] named [name] after it, its fields copied under new ids, and shows it. */
    fun duplicate(page: Page, name: String, keepValues: Boolean) {
        val pages = live.value.pages
        val index = pages.indexOfFirst { it.id == page.id }
        if (index < 0) return
        val copy = Page(newId(), name, onDuplicate(pages[index], keepValues))
        live.value = PageCollectionState(copy, pages.toMutableList().apply { add(index + 1, copy) })
    }

    /** Removes [page]; when it was the current page, its neighbour becomes current. */
    fun delete(page: Page) {
        val state = live.value
        val index = state.pages.indexOfFirst { it.id == page.id }
        if (index < 0) return
        val pages = state.pages.filterIndexed { i, _ -> i != index }
        onDelete(state.pages[index], pages)
        // Deleting current B from [A, B, C] makes C current; deleting current C makes B current;
        // deleting the only page leaves none.
        val current = if (state.page?.id == page.id) pages.getOrNull(index) ?: pages.lastOrNull() else state.page
        live.value = PageCollectionState(current, pages)
    }
}
