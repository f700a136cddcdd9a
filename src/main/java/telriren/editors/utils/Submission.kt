/*
 * Models a row form's submit as Pending, then Submitting, then Submitted with a row count or
 * Failed with a reason, and maps a row's time-zone id to a TimeZone.
 */
package telriren.editors.utils

import java.util.TimeZone

/** The state of a row form's submit. */
sealed class Submission {
    data object Pending : Submission()
    data object Submitting : Submission()

    /** The values went to [rows] rows. */
    data class Submitted(val rows: Int) : Submission()

    /** Nothing was written: [message] says why. */
    data class Failed(val message: String) : Submission()
}

/** The time zone of a row, the machine's own when [id] is null or blank. */
fun timezoneFromId(id: String?): TimeZone =
    if (id.isNullOrBlank()) TimeZone.getDefault() else TimeZone.getTimeZone(id)
