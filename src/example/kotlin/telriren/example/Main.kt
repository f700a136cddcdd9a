/*
 * Starts a desktop window that renders one document through Form, choosing the document, mode and
 * inline layout from the command-line arguments. The JSON is read once, before the application
 * starts, and handed to rememberDocumentEditor with handlers that print errors and changes. Field
 * events are printed through describe. The upload and capture callbacks suspend while a modal AWT
 * or Swing dialog runs on the UI dispatcher, then return the user's answer to the form.
 */
package telriren.example

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.withContext
import org.jetbrains.skiko.MainUIDispatcher
import telriren.ComponentEvent
import telriren.ErrorHandler
import telriren.Form
import telriren.Mode
import telriren.Page
import telriren.editors.components.ComponentEditor
import telriren.editors.document.DocumentEditor
import telriren.events.ChangeEvent
import telriren.rememberDocumentEditor
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.JOptionPane

/**
 * Shows a document in a window. Arguments: a document file (default: the sample shipped with the
 * example), `--readonly` (Mode.readonly), `--inline` (inlineFields = true).
 */
fun main(args: Array<String>) {
    // The first argument that does not start with two dashes is the path, so flags may come before
    // or after it; with no such argument the path is null.
    val path = args.firstOrNull { !it.startsWith("--") }
    val json = path?.let { File(it).readText() }
        ?: Thread.currentThread().contextClassLoader.getResource("sample-document.json")!!.readText()
    // Flags are looked up anywhere in args, and any flag other than these two is ignored.
    val mode = if ("--readonly" in args) Mode.readonly else Mode.fill
    val inline = "--inline" in args
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "telriren example",
            state = rememberWindowState(width = 900.dp, height = 900.dp)
        ) {
            MaterialTheme {
                Form(
                    rememberDocumentEditor(json = json, onError = printError, onChange = printChange),
                    mode = mode,
                    onUpload = { pickImages(window) },
                    onCapture = { askScannedText(window) },
                    onFieldChange = { println("change ${describe()}") },
                    onFocus = { println("focus ${describe()}") },
                    onBlur = { println("blur ${describe()}") },
                    isPageDuplicateEnabled = true,
                    isPageDeleteEnabled = true,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    inlineFields = inline,
                )
            }
        }
    }
}

/**
 * Prints only the message of each document error.
 */
private val printError = ErrorHandler { println("error: ${it.message}") }

private val printChange: (DocumentEditor, ChangeEvent) -> Unit = { _, change -> println("onChange $change") }

/** The event's target, source id, page and, for a cell event, its row ids. */
private fun ComponentEvent<*>.describe(): String {
    // Component editors and pages print their id; any other source prints through its toString.
    val id = when (val s = source) {
        is ComponentEditor -> s.id
        is Page -> s.id
        else -> s
    }
    // Only cell events add their row ids; for any other event the null from the safe cast becomes
    // an empty string, so the line ends at the page id.
    val rows = (this as? ComponentEvent.CellEvent<*>)?.let { " rows=${it.rowIdentifiers}" }.orEmpty()
    return "$target source=$id page=${page.id}$rows"
}

/** Lets the user pick image files; returns their `file:` URLs. */
private suspend fun pickImages(window: Frame): List<String> = withContext(MainUIDispatcher) {
    // The dialog is modal, so setting isVisible blocks until the user closes it; this is why it
    // runs on MainUIDispatcher and why files is read only afterwards.
    val dialog = FileDialog(window, "Choose images", FileDialog.LOAD).apply {
        isMultipleMode = true
        // The filter compares the lowercased text after the last dot, so photo.JPG passes; a name
        // without a dot is compared whole and fails.
        setFilenameFilter { _, name ->
            name.substringAfterLast('.').lowercase() in setOf("png", "jpg", "jpeg", "gif", "bmp")
        }
        isVisible = true
    }
    // A cancelled dialog yields no files, so the form gets an empty list; each chosen file becomes
    // a file: URI string.
    dialog.files.map { it.toURI().toString() }
}

/** Asks for the scanned text; null when cancelled. */
private suspend fun askScannedText(window: Frame): String? = withContext(MainUIDispatcher) {
    // A plain stand-in for a camera or scanner: a small dialog with a text field.
    JOptionPane.showInputDialog(window, "Scanned text:", "Scan", JOptionPane.PLAIN_MESSAGE)
}
