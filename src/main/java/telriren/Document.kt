/*
 * Declares the immutable document model a form is built from. A Document holds files whose pages
 * place fields through FieldPosition, which names a field by id, beside the list of Field
 * definitions those ids refer to. The file also defines the form mode, the error type, and the
 * functional interfaces that make ids and report errors.
 */
package telriren

import kotlinx.serialization.json.JsonElement
import telriren.table.Column
import telriren.utils.Option
import java.util.UUID

/** A form document: its files (the first holds the pages) and the fields they place. */
data class Document(
    val id: String,
    val identifier: String = id,
    val files: List<File> = emptyList(),
    val fields: List<Field> = emptyList(),
) {
    data class File(val id: String, val pages: List<Page> = emptyList())
}

/** One page of a document: the places of its fields. */
data class Page(val id: String, val name: String = "", val positions: List<FieldPosition> = emptyList())

/** Where a field stands on a page; [columns] lists the table columns shown there. */
data class FieldPosition(
    val id: String,
    val field: String,
    val x: Double = 0.0,
    val y: Double = 0.0,
    val columns: List<Column>? = null,
) {
    data class Column(val id: String)
}

/**
 * A field of the document, or a table schema inside a collection ([tables]). [value] is the JSON
 * value as stored; the editors turn it into typed data.
 */
open class Field(
    val id: String,
    val type: String,
    val title: String = "",
    val identifier: String = id,
    val tip: String? = null,
    val required: Boolean = false,
    val disabled: Boolean = false,
    val hidden: Boolean = false,
    val multi: Boolean = false,
    val decorators: List<Decorator> = emptyList(),
    val options: List<Option> = emptyList(),
    val columns: List<Column> = emptyList(),
    val tables: List<Field> = emptyList(),
    val rowDecorators: List<Decorator> = emptyList(),
    val value: JsonElement? = null,
) {
    /** This field under another id, holding [value]. */
    fun copy(id: String = this.id, identifier: String = this.identifier, value: JsonElement? = this.value) = Field(
        id, type, title, identifier, tip, required, disabled, hidden, multi, decorators, options, columns, tables,
        rowDecorators, value
    )
}

/** A chip shown beside a field or a table row; [action] is reported as the event target when tapped. */
data class Decorator(
    val icon: String? = null,
    val label: String? = null,
    val color: String? = null,
    val action: String? = null,
)

/**
 * The entry names are kept lowercase as written, so name and valueOf use fill and readonly.
 */
@Suppress("EnumEntryName")
enum class Mode { fill, readonly }

/** A document error, such as unreadable JSON or a failed schema check. */
data class Error(val message: String)

/** Makes the ids of page copies and new rows. */
fun interface IdentityGenerator {
    /**
     * Each call must return a new id, because the ids name page copies and new rows.
     */
    fun generate(): String

    companion object {
        /**
         * A random UUID with its dashes removed, cut to its first 24 hex characters, so every
         * default id is 24 characters long.
         */
        val default = IdentityGenerator { UUID.randomUUID().toString().replace("-", "").take(24) }
    }
}

/** Hears the errors of a document editor. */
fun interface ErrorHandler {
    fun onError(error: Error)
}

/**
 * A handler that drops every error.
 */
val noOpErrorHandler = ErrorHandler { }
