/*
 * Keeps a field's or cell's attachments as a list, stored as a JSON array of objects with id, url
 * and an optional fileName; parsing drops items that are not objects or that lack an id or url.
 * add and remove build the next list from the current state, hand it to update, then return what
 * the state holds afterwards.
 */
package telriren.editors.file

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import telriren.Field
import telriren.editors.components.EditorHost
import telriren.editors.components.ValueEditor
import telriren.editors.table.Origin
import telriren.utils.Attachment

/** An editor whose value is a list of files, added from the URLs the host's upload returns. */
abstract class AbstractFileEditor internal constructor(component: Field, host: EditorHost) :
    ValueEditor<List<Attachment>>(component, host, { json -> (json as? JsonArray)?.mapNotNull { item ->
        (item as? JsonObject)?.let { o ->
            Attachment(
                o["id"]?.jsonPrimitive?.contentOrNull ?: return@let null,
                o["url"]?.jsonPrimitive?.contentOrNull ?: return@let null,
                o["fileName"]?.jsonPrimitive?.contentOrNull
            )
        }
    } }) {
    fun canSelectMultiple(): Boolean = component.multi

    override fun isEmpty(value: List<Attachment>?) = value.isNullOrEmpty()

    /** Adds a file for each URL; a single-file editor keeps only the last one. Returns the new value. */
    fun add(urls: List<String>, origin: Origin = Origin.User): List<Attachment> {
        // Each URL gets a fresh id from the host and the text after its last slash as its file
        // name: "uploads/a.png" gives "a.png", and a URL without a slash keeps all of its text.
        val added = urls.map { Attachment(host.identity.generate(), it, it.substringAfterLast('/')) }
        // A single-file editor replaces the value, so adding two URLs keeps only the second.
        val next = if (canSelectMultiple()) state.value.data.orEmpty() + added else added.takeLast(1)
        // An empty URL list sends no update.
        if (added.isNotEmpty()) update(next, origin)
        return state.value.data.orEmpty()
    }

    /** Removes [attachments]; returns the new value. */
    fun remove(attachments: List<Attachment>, origin: Origin = Origin.User): List<Attachment> {
        val ids = attachments.map { it.id }.toSet()
        update(state.value.data.orEmpty().filterNot { it.id in ids }, origin)
        return state.value.data.orEmpty()
    }

    // A null fileName is left out rather than written as JSON null.
    override fun toJson(): JsonElement = JsonArray(state.value.data.orEmpty().map { a ->
        JsonObject(listOfNotNull(
            "id" to JsonPrimitive(a.id),
            "url" to JsonPrimitive(a.url),
            a.fileName?.let { "fileName" to JsonPrimitive(it) }
        ).toMap())
    })
}
