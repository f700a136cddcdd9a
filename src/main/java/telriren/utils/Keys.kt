/*
 * Declares top-level string constants used as shared identifiers; as compile-time consts their
 * values are inlined wherever they are referenced. The values follow no single pattern: some carry
 * a "comp-" prefix, others are bare words, and a few use capitals or spaces.
 */
package telriren.utils

const val SCROLL = "scrollable-component"
/**
 * The "comp-" prefix is part of the value, so any match by text must include it.
 */
const val INPUT = "comp-input"
const val LABEL = "comp-label"
const val REQUIRED = "comp-required"
const val TIP = "comp-tip"
const val TITLE = "title"
const val DESCRIPTION = "description"
const val OUTPUT = "comp-output"
const val SUBMIT = "comp-submit"
const val SELECT = "select"
const val MORE = "more"
const val CANCEL = "comp-cancel"
const val DATE = "date"
const val TIME = "time"
const val DIALOG = "dialog"
const val PROGRESS = "progress"
const val PREVIEW_LABEL = "comp-preview-label"
const val PREVIEW_BODY = "comp-preview-body"
const val BUTTON = "button"
const val EDIT = "edit"
const val COLUMN = "column"
const val LOG = "log"
const val COUNT = "count"
const val VALID = "valid"
/**
 * The value is "inValid" with a capital V, unlike VALID, so text matches must use that exact
 * casing.
 */
const val INVALID = "inValid"
const val FULL_LABEL = "comp-full-label"
const val FULL_BODY = "comp-full-body"
const val UPLOAD = "upload"
const val DELETE = "delete"
const val APPEND = "append"
const val OPEN_FILTER = "open-filter"
const val FILTERS = "filters"
const val FILTER_CLEAR = "filter-clear"
const val PREV = "previous"
const val NEXT = "next"
const val CLOSE = "close"
const val ADD = "add"
const val EXPAND = "expand"
const val CELL = "cell"
const val ROW = "row"
const val ROW_NUMBER = "row-number"
const val TABLE_TITLE = "table-title"
const val CAPTURE = "capture"
const val DELETE_LINE = "delete-line"
const val DELETE_POINT = "delete-point"
const val DUPLICATE = "duplicate"
const val CONFIRM = "confirm"
const val PAGE_POSITION = "PAGE_POSITION"
/**
 * These two values contain spaces and capitals and only match when written exactly.
 */
const val IMAGE_CELL_FILLED = "Image cell filled"
const val IMAGE_CELL_EMPTY = "Image cell empty"
