/*
 * Creates a document editor during composition and keeps it with remember, built either from a
 * Document or from a JSON string. Both overloads forward the same options to editorOf and rebuild
 * when the source, identity generator, layout, resolver, change callback or validation flag
 * changes. onError is not a remember key, so changing only the handler keeps the earlier editor
 * and its earlier handler.
 */
package telriren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import telriren.editors.document.DocumentEditor
import telriren.editors.document.LayoutConfig
import telriren.editors.document.editorOf
import telriren.events.ChangeEvent

import wisdom.ResolutionResourceBuilder

@Composable
fun rememberDocumentEditor(
    document: Document,
    validateSchema: Boolean = true,
    identity: IdentityGenerator? = IdentityGenerator.default,
    layout: LayoutConfig? = LayoutConfig.convenientMobile(),
    functions: ((ResolutionResourceBuilder) -> Unit)? = null,
    onError: ErrorHandler? = noOpErrorHandler,
    onChange: ((DocumentEditor, ChangeEvent) -> Unit)? = null,
): DocumentEditor =
    remember(document, identity, layout, functions, onChange, validateSchema) {
        // identity is forwarded as provider and functions as resolver, so null values pass through
        // as given.
        editorOf(
            document = document,
            validateSchema = validateSchema,
            provider = identity,
            layout = layout,
            resolver = functions,
            onError = onError,
            onChange = onChange
        )
    }

@Composable
fun rememberDocumentEditor(
    json: String,
    validateSchema: Boolean = true,
    identity: IdentityGenerator? = IdentityGenerator.default,
    layout: LayoutConfig? = LayoutConfig.convenientMobile(),
    functions: ((ResolutionResourceBuilder) -> Unit)? = null,
    onError: ErrorHandler? = noOpErrorHandler,
    onChange: ((DocumentEditor, ChangeEvent) -> Unit)? = null,
): DocumentEditor =
    remember(json, identity, layout, functions, onChange, validateSchema) {
        // The JSON string goes to editorOf inside the remember block, so building from it runs
        // again only when a key changes.
        editorOf(
            json = json,
            validateSchema = validateSchema,
            provider = identity,
            layout = layout,
            resolver = functions,
            onError = onError,
            onChange = onChange
        )
    }
