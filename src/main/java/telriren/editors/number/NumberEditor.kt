/*
 * Holds a field's or cell's number as a Double. A JSON number or a numeric string parses, anything
 * else reads as no value, and no value is written as JSON null.
 */
package telriren.editors.number

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import telriren.Field
import telriren.editors.components.EditorHost
import telriren.editors.components.ValueEditor
import telriren.editors.table.Origin

/** The editor of a number field or cell. */
class NumberEditor internal constructor(component: Field, host: EditorHost) :
    ValueEditor<Double>(component, host, { (it as? JsonPrimitive)?.doubleOrNull }) {
    fun set(value: Double?, origin: Origin = Origin.User) = update(value, origin)

    override fun toJson(): JsonElement = state.value.data?.let(::JsonPrimitive) ?: JsonNull
}
