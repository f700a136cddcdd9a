/*
 * Holds one Option of a dropdown field or cell. The stored JSON is the option's id, which the
 * parsing lambda looks up among the component's options, so an unknown id, a non-primitive or a
 * JSON null reads as no value. toJson writes the id back, or JSON null when nothing is chosen.
 */
package telriren.editors.dropdown

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import telriren.Field
import telriren.editors.components.EditorHost
import telriren.editors.components.ValueEditor
import telriren.editors.table.Origin
import telriren.utils.Option

/** The editor of a dropdown field or cell: one option or none. */
class DropdownEditor internal constructor(component: Field, host: EditorHost) : ValueEditor<Option>(
    component, host,
    { json -> (json as? JsonPrimitive)?.contentOrNull?.let { id -> component.options.firstOrNull { it.id == id } } }
) {
    val options: List<Option> get() = component.options

    fun select(option: Option, origin: Origin = Origin.User) = update(option, origin)

    /** Clears the value when [option] is the one chosen. */
    fun unselect(option: Option, origin: Origin = Origin.User) {
        // Any option other than the chosen one leaves the value alone.
        if (state.value.data == option) update(null, origin)
    }

    override fun toJson(): JsonElement = state.value.data?.id?.let(::JsonPrimitive) ?: JsonNull
}
