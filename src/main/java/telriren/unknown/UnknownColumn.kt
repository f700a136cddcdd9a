package telriren.unknown

import telriren.table.Column

/** A column of a type this library does not edit; shown only when unsupported columns are. */
class UnknownColumn(id: String, title: String, type: String) : Column(id, title, type)
