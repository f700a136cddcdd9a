package telriren.collection

import androidx.compose.ui.window.DialogProperties

/** The properties of the library's full-size dialogs. */
val TelrirenDialogProperty = DialogProperties(usePlatformDefaultWidth = false)
