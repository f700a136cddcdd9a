/*
 * Holds a signature as text read from any JSON primitive, and writes it back as a JSON string or
 * null.
 */
package telriren.editors.signature

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import telriren.Field
import telriren.editors.components.EditorHost
import telriren.editors.components.ValueEditor
import telriren.editors.table.Origin

/** The editor of a signature field or cell; its value is a PNG image as a data URL. */
class SignatureEditor internal constructor(component: Field, host: EditorHost) :
    ValueEditor<String>(component, host, { (it as? JsonPrimitive)?.contentOrNull }) {
    override fun isEmpty(value: String?) = value.isNullOrEmpty()

    // An empty string is stored as null, so isEmpty and toJson treat it as no signature.
    fun set(url: String?, origin: Origin = Origin.User) = update(url?.ifEmpty { null }, origin)

    override fun toJson(): JsonElement = state.value.data?.let(::JsonPrimitive) ?: JsonNull
}
