/*
 * Keeps the chosen option ids of a multi-select field or cell as strings, stored as a JSON array.
 * Parsing drops items that are not primitives or are JSON null, and reads numbers as their text.
 */
package telriren.editors.multi_select

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import telriren.Field
import telriren.editors.components.EditorHost
import telriren.editors.components.ValueEditor
import telriren.editors.table.Origin
import telriren.utils.Option

/** The editor of a multi-select field or cell; its value is the chosen option ids. */
class MultiSelectEditor internal constructor(component: Field, host: EditorHost) : ValueEditor<List<String>>(
    component, host, { json -> (json as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } }
) {
    val options: List<Option> get() = component.options

    fun canSelectMultiple(): Boolean = component.multi

    override fun isEmpty(value: List<String>?) = value.isNullOrEmpty()

    /** Chooses [option], or drops it when chosen; a single-choice field holds one option at most. */
    fun toggle(option: Option, origin: Origin = Origin.User): List<String> {
        val current = state.value.data.orEmpty()
        // Single-choice holding [a]: toggling b gives [b], and toggling a gives []. Multi-choice
        // holding [a]: toggling b gives [a, b].
        val next = when {
            option.id in current -> current - option.id
            canSelectMultiple() -> current + option.id
            else -> listOf(option.id)
        }
        update(next, origin)
        // Returns the computed list rather than re-reading the state.
        return next
    }

    override fun toJson(): JsonElement = JsonArray(state.value.data.orEmpty().map(::JsonPrimitive))
}
