/*
 * Builds the Document model from its JSON and checks that model's structure. documentOf walks
 * files, pages and positions, while fieldOf reads fields and calls itself for nested tables. Every
 * key goes through the lenient readers at the end, so a missing or mistyped key yields null,
 * false, 0.0 or an empty list rather than an error. schemaErrors works on the finished Document
 * and returns sentences instead of throwing.
 */
package telriren.editors.document

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import telriren.Decorator
import telriren.Document
import telriren.Field
import telriren.FieldPosition
import telriren.Page
import telriren.table.Column
import telriren.unknown.UnknownColumn
import telriren.utils.Option

/** Reads a document from its JSON; keys are named after the model's members. Throws on unreadable JSON. */
internal fun documentOf(json: String): Document {
    // Throws only when the text is not JSON or its root is not an object; everything after this
    // tolerates missing keys.
    val o = Json.parseToJsonElement(json).jsonObject
    // identifier falls back to id, and a position without x or y sits at 0.0. A position's columns
    // stay null unless the key holds an array, and entries in that array without an id are
    // dropped.
    return Document(
        id = o.string("id").orEmpty(),
        identifier = o.string("identifier") ?: o.string("id").orEmpty(),
        files = o.objects("files").map { file ->
            Document.File(file.string("id").orEmpty(), file.objects("pages").map { page ->
                Page(page.string("id").orEmpty(), page.string("name").orEmpty(), page.objects("positions").map { p ->
                    FieldPosition(
                        p.string("id").orEmpty(),
                        p.string("field").orEmpty(),
                        p.double("x") ?: 0.0,
                        p.double("y") ?: 0.0,
                        (p["columns"] as? JsonArray)?.mapNotNull {
                            (it as? JsonObject)?.string("id")?.let(FieldPosition::Column)
                        }
                    )
                })
            })
        },
        fields = o.objects("fields").map(::fieldOf),
    )
}

/**
 * Reads one field. tables holds further fields read by this same function, so nested tables of any
 * depth come out whole, and value keeps the raw JSON for the field's editor to parse.
 */
private fun fieldOf(o: JsonObject): Field = Field(
    id = o.string("id").orEmpty(),
    type = o.string("type").orEmpty(),
    title = o.string("title").orEmpty(),
    identifier = o.string("identifier") ?: o.string("id").orEmpty(),
    tip = o.string("tip"),
    required = o.boolean("required"),
    disabled = o.boolean("disabled"),
    hidden = o.boolean("hidden"),
    multi = o.boolean("multi"),
    decorators = o.objects("decorators").map(::decoratorOf),
    options = o.objects("options").map(::optionOf),
    columns = o.objects("columns").map { c ->
        val id = c.string("id").orEmpty()
        val title = c.string("title").orEmpty()
        // Only types in columnTypes make a full Column, with multi on by default and identifier
        // falling back to the column id; any other type, or none, gives an UnknownColumn with only
        // id, title and type.
        when (val type = c.string("type").orEmpty()) {
            in columnTypes -> Column(
                id, title, type, c.objects("options").map(::optionOf), c.boolean("required"),
                c.boolean("multi", default = true), c.string("identifier") ?: id
            )
            else -> UnknownColumn(id, title, type)
        }
    },
    tables = o.objects("tables").map(::fieldOf),
    rowDecorators = o.objects("rowDecorators").map(::decoratorOf),
    value = o["value"],
)

/** What is wrong with the document's structure; empty when it passes. */
internal fun Document.schemaErrors(): List<String> = buildList {
    if (id.isBlank()) add("The document has no id")
    // Holds top-level field ids only, and serves both the duplicate check and the positions' field
    // lookup.
    val fieldIds = fields.map { it.id }
    fields.forEach { field ->
        if (field.id.isBlank()) add("A field has no id")
        if (field.type.isBlank()) add("Field ${field.id} has no type")
        if (field.type == "table" || field.type == "collection") {
            // Recursive, so a blank column id in a nested table is reported too.
            fun columnsOf(table: Field): List<Column> = table.columns + table.tables.flatMap(::columnsOf)
            if (columnsOf(field).any { it.id.isBlank() }) add("A column of field ${field.id} has no id")
        }
    }
    // Each repeated id is reported once: ids a, b, a, a give one message for a.
    fieldIds.groupBy { it }.filterValues { it.size > 1 }.keys.forEach { add("Field id $it is used twice") }
    files.forEach { file ->
        if (file.id.isBlank()) add("A file has no id")
        file.pages.forEach { page ->
            if (page.id.isBlank()) add("A page has no id")
            page.positions.forEach { p ->
                if (p.id.isBlank()) add("A position on page ${page.id} has no id")
                if (p.field !in fieldIds) add("Page ${page.id} places unknown field ${p.field}")
            }
        }
        file.pages.groupBy { it.id }.filterValues { it.size > 1 }.keys.forEach { add("Page id $it is used twice") }
    }
}

private val columnTypes = setOf("text", "number", "dropdown", "multiSelect", "image", "signature")

private fun decoratorOf(o: JsonObject) =
    Decorator(o.string("icon"), o.string("label"), o.string("color"), o.string("action"))

private fun optionOf(o: JsonObject) =
    Option(o.string("id").orEmpty(), o.string("value").orEmpty(), o.boolean("deleted"))

/**
 * JSON null reads as null, and numbers read as their text, so an id of 5 becomes "5".
 */
private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Parses the primitive's text, so a quoted "3.5" also gives 3.5.
 */
private fun JsonObject.double(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull

/**
 * Only the text true or false counts; anything else, or a missing key, gives default.
 */
private fun JsonObject.boolean(key: String, default: Boolean = false) =
    (this[key] as? JsonPrimitive)?.booleanOrNull ?: default

/**
 * A missing or non-array key gives an empty list, and items that are not objects are skipped.
 */
private fun JsonObject.objects(key: String): List<JsonObject> =
    (this[key] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

