package telriren.utils

/** A choice of a dropdown or multi-select; a [deleted] option stays for old values but is not offered. */
data class Option(val id: String, val value: String, val deleted: Boolean = false)

/** An image of an image field or cell: where it is and what it is called. */
data class Attachment(val id: String, val url: String, val fileName: String? = null)
