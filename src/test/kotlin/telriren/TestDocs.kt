/*
 * Builds shared fixtures: a one-page document JSON assembled from field objects, with one position
 * per field, and a wait that lasts until a tagged node appears.
 */
package telriren

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithTag

/** A one-page document placing [fields] top to bottom (each JSON object has an "id"). */
internal fun docJson(vararg fields: String): String {
    // Takes the first "id":"…" in each object, written with no space after the colon. A field's
    // own id must come before any nested id, such as dropdown options. !! throws if an object has
    // none.
    val ids = fields.map { Regex("\"id\":\"([^\"]+)\"").find(it)!!.groupValues[1] }
    // Each field gets position "pos-<id>" with y set to its argument index, e.g. docJson(a, b)
    // puts a at y 0 and b at y 1, so fields.from("p1") lists fields in argument order.
    val positions = ids.mapIndexed { i, id -> """{"id":"pos-$id","field":"$id","y":$i}""" }.joinToString(",")
    // The page id is always "p1", and the tests look fields up by that id.
    return """{"id":"doc","identifier":"doc-ident","files":[{"id":"file","pages":[{"id":"p1","name":"Page 1",""" +
        """"positions":[$positions]}]}],"fields":[${fields.joinToString(",")}]}"""
}

/** Waits until a node tagged [tag] is drawn (fields load off the UI thread). */
internal fun ComposeContentTestRule.waitForTag(tag: String) =
    waitUntil(5_000) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
