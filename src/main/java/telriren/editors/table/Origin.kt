package telriren.editors.table

/** Who started an edit: the user, the caller's code, a bulk edit of rows, or a goto. */
enum class Origin { User, Sdk, Bulk, Navigation }
