package telriren.table.tools

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.saveable.rememberSaveable

// Looked up for a saved scroll position of a key, if one exists.
private val saveMap = mutableMapOf<String, KeyParams>()

/**
 * rememberScrollPositionListState
 *
 * This allows us to display a list item as having the last scrolled position.
 * A saved position is only used when its params match the given params.
 *
 * @param key unique identifier for list
 * @param params unique identify params
 */
@Composable
fun rememberScrollPositionListState(
    key: String,
    params: String = "",
    initialFirstVisibleItemIndex: Int = 0,
    initialFirstVisibleItemScrollOffset: Int = 0
): LazyListState {
    val state = rememberSaveable(
        saver = LazyListState.Saver
    ) {
        with(saveMap[key]) {

            // A missing entry also falls back to the initial values, since null never equals the
            // non-null params.
            val persistValue = if (this?.params != params) null else this
            // This block runs only when nothing was saved; after recreation LazyListState.Saver
            // restores the state instead.
            LazyListState(
                firstVisibleItemIndex = persistValue?.index ?: initialFirstVisibleItemIndex,
                firstVisibleItemScrollOffset = persistValue?.scrollOffset
                    ?: initialFirstVisibleItemScrollOffset,
            )
        }
    }
    // Written when the list leaves composition, so a list reopened under the same key and params
    // comes back where it was.
    DisposableEffect(key, params) {
        onDispose { saveMap[key] = KeyParams(params, state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset) }
    }
    return state
}

/** A saved list position: the params it was saved under, and where the list stood. */
data class KeyParams(val params: String, val index: Int, val scrollOffset: Int)
