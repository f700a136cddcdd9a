package telriren.table

import kotlinx.serialization.json.JsonElement
import telriren.Field
import telriren.unknown.UnknownColumn
import telriren.utils.Option

/** A table or collection column: `text`, `number`, `dropdown`, `multiSelect`, `image` or `signature`. */
open class Column(
    val id: String,
    val title: String,
    val type: String,
    val options: List<Option> = emptyList(),
    val required: Boolean = false,
    val multi: Boolean = true,
    val identifier: String = id,
)

/** The component of a cell editor: its [column] and the value the row holds. */
class Cell(val column: Column, value: JsonElement? = null) : Field(
    id = column.id,
    type = column.type,
    title = column.title,
    identifier = column.identifier,
    required = column.required,
    multi = column.multi,
    options = column.options,
    disabled = column is UnknownColumn,
    value = value,
)

/** One row of a table; [children] holds a collection row's child tables by schema id. */
data class Row(
    val id: String,
    val timeZone: String? = null,
    val cells: Map<String, JsonElement> = emptyMap(),
    val children: Map<String, List<Row>> = emptyMap(),
)
