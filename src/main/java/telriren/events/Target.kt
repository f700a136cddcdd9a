/*
 * Names the event targets by their dotted string values, and records one value change by field id
 * and identifier, with row and column ids for a cell.
 */
package telriren.events

/** The target an event reports. */
enum class Target(val value: String) {
    FieldUpdate("field.update"),
    FieldFocus("field.focus"),
    FieldBlur("field.blur"),
}

/**
 * A value change in a document: the field, and for a table or collection cell its row and column.
 */
data class ChangeEvent(
    val fieldId: String,
    val fieldIdentifier: String,
    val rowId: String?,
    val columnId: String?,
    val value: Any?,
)
