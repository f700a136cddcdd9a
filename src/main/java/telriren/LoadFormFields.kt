/*
 * Replaces the fields state with the document editor's fields for the page's id, so composables
 * reading that state recompose.
 */
package telriren

import androidx.compose.runtime.MutableState

import telriren.editors.components.ComponentEditor
import telriren.editors.document.DocumentEditor

internal fun loadFormFields(
    editor: DocumentEditor,
    page: Page,
    fields: MutableState<List<ComponentEditor>>
) {
    fields.value = editor.fields.from(page.id)
}
