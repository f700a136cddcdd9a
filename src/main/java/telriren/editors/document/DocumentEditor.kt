package telriren.editors.document

import cinematic.Live
import cinematic.MutableLive
import kotlinx.serialization.json.JsonPrimitive
import telriren.Document
import telriren.Error
import telriren.ErrorHandler
import telriren.Field
import telriren.FieldPosition
import telriren.IdentityGenerator
import telriren.Page
import telriren.collections.PageCollection
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.components.EditorHost
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.image.ImageEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.number.NumberEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.TableEditor
import telriren.events.ChangeEvent
import telriren.noOpErrorHandler
import wisdom.ResolutionResourceBuilder

/** Opens [document] for editing. A failed schema check (when [validateSchema]) sets [DocumentEditor.error]. */
fun editorOf(
    document: Document,
    validateSchema: Boolean = true,
    provider: IdentityGenerator? = IdentityGenerator.default,
    layout: LayoutConfig? = LayoutConfig.convenientMobile(),
    resolver: ((ResolutionResourceBuilder) -> Unit)? = null,
    onError: ErrorHandler? = noOpErrorHandler,
    onChange: ((DocumentEditor, ChangeEvent) -> Unit)? = null,
): DocumentEditor {
    // Schema problems do not stop loading: they are joined into one error, and the editor is still
    // returned.
    val problems = if (validateSchema) document.schemaErrors() else emptyList()
    val error = problems.takeIf { it.isNotEmpty() }?.let {
        Error("The document fails the schema check: ${it.joinToString("; ")}")
    }
    // When given, the resolver runs once against a new builder before the editor is made.
    resolver?.invoke(ResolutionResourceBuilder())
    error?.let { onError?.onError(it) }
    // A null provider falls back to the default generator.
    return DocumentEditor(document, provider ?: IdentityGenerator.default, layout, onChange, error)
}

/** Opens the document in [json]; unreadable JSON sets [DocumentEditor.error]. */
fun editorOf(
    json: String,
    validateSchema: Boolean = true,
    provider: IdentityGenerator? = IdentityGenerator.default,
    layout: LayoutConfig? = LayoutConfig.convenientMobile(),
    resolver: ((ResolutionResourceBuilder) -> Unit)? = null,
    onError: ErrorHandler? = noOpErrorHandler,
    onChange: ((DocumentEditor, ChangeEvent) -> Unit)? = null,
): DocumentEditor {
    val document = try {
        documentOf(json)
    } catch (e: Exception) {
        val error = Error("The document is unreadable: ${e.message}")
        onError?.onError(error)
        // Unreadable JSON still yields an editor, on a new Document with the error set, so callers
        // always receive one.
        return DocumentEditor(Document(""), provider ?: IdentityGenerator.default, layout, onChange, error)
    }
    return editorOf(document, validateSchema, provider, layout, resolver, onError, onChange)
}

/** The editor of one document: its pages, the editors of its fields, and where the form should go. */
class DocumentEditor internal constructor(
    private val document: Document,
    private val identity: IdentityGenerator,
    private val layout: LayoutConfig?,
    private val onChange: ((DocumentEditor, ChangeEvent) -> Unit)?,
    error: Error?,
) {
    val id: String get() = document.id
    val identifier: String get() = document.identifier

    val error: Live<Error?> = MutableLive(error)

    /**
     * Turns every field edit, cell edits included, into a ChangeEvent that carries the field's id
     * and identifier.
     */
    private val host = object : EditorHost {
        override val identity get() = this@DocumentEditor.identity
        override fun onValueChange(editor: ComponentEditor, value: Any?, rowId: String?, columnId: String?) {
            onChange?.invoke(this@DocumentEditor, ChangeEvent(editor.id, editor.identifier, rowId, columnId, value))
        }
    }

    /**
     * A copy, because duplicating and removing pages adds and drops fields here.
     */
    private val fieldList = document.fields.toMutableList()
    private val editors = LinkedHashMap<String, ComponentEditor>()

    /**
     * Takes the first file's pages; duplicateFields copies a page's fields, and the last lambda
     * drops the fields of a removed page.
     */
    val pages = PageCollection(
        document.files.firstOrNull()?.pages.orEmpty(),
        identity::generate,
        ::duplicateFields
    ) { page, rest ->
        val kept = rest.flatMap { p -> p.positions.map { it.field } }.toSet()
        page.positions.map { it.field }.filterNot { it in kept }.forEach { id ->
            editors.remove(id)
            fieldList.removeAll { it.id == id }
        }
    }

    /** Where the form should scroll: the index of a field in its page's list. */
    data class NavigationTarget(val scrollIndex: Int, val animate: Boolean, val focus: Boolean)

    private val navigationLive = MutableLive<NavigationTarget?>(null)
    val navigationTarget: Live<NavigationTarget?> = navigationLive

    fun clearNavigationTarget() {
        navigationLive.value = null
    }

    val fields = Fields()

    /** The field editors. */
    inner class Fields {
        /** The editors of the fields placed on [pageId], each once, in layout order. */
        fun from(pageId: String): List<ComponentEditor> {
            // Editors are built on the first query if init has not run yet.
            init()
            val page = pages.state.value.pages.firstOrNull { it.id == pageId } ?: return emptyList()
            // A layout may reorder the positions, and without one the stored order is used;
            // distinct lists a field placed twice only once.
            val positions = layout?.arrange(page.positions) ?: page.positions
            return positions.map { it.field }.distinct().mapNotNull { editors[it] }
        }
    }

    /** Counts collection fields in validation; on only under a licence that allows it. */
    var includeCollectionFieldsInValidation = false
        internal set(value) {
            field = value
            // Existing collection editors are switched here; collection editors built later read
            // the flag in editorFor.
            editors.values.filterIsInstance<CollectionEditor>().forEach { it.validationEnabled = value }
        }

    private var initialized = false

    fun isInitialized(): Boolean = initialized

    /** Builds the field editors; does nothing once they are built. */
    fun init() {
        if (initialized) return
        // Editors are keyed by field id, so a repeated id keeps only the last editor built for it.
        fieldList.forEach { editors[it.id] = editorFor(it) }
        initialized = true
    }

    /** The document as it stands now, edits included. */
    fun toDocument(): Document {
        // Building the editors first means an untouched document still writes the values parsed
        // from its fields.
        init()
        val pageList = pages.state.value.pages
        return document.copy(
            files = document.files.mapIndexed { i, file -> if (i == 0) file.copy(pages = pageList) else file },
            fields = fieldList.map { field ->
                editors[field.id]?.takeIf { field.type in types }?.let { field.copy(value = it.toJson()) } ?: field
            },
        )
    }

    /**
     * Brings the form to [fieldId]: shows its page and asks the form to scroll there, focusing it
     * when [focus]. With a [rowId], a table or collection field is also asked to scroll to that
     * row, and to open its form when [openRowForm].
     */
    fun goto(
        fieldId: String,
        rowId: String? = null,
        columnId: String? = null,
        focus: Boolean = false,
        animate: Boolean = false,
        openRowForm: Boolean = rowId != null,
    ) {
        // Does nothing when no page places the field.
        val page = pages.state.value.pages.firstOrNull { p -> p.positions.any { it.field == fieldId } } ?: return
        pages.navigate(page)
        val list = fields.from(page.id)
        val index = list.indexOfFirst { it.id == fieldId }
        // Only table and collection editors take a row target; other editor types ignore rowId.
        if (rowId != null) when (val target = list[index]) {
            is TableEditor -> target.goto(rowId, columnId, focus, animate, openRowForm)
            is CollectionEditor -> target.goto(rowId, columnId, focus, animate, openRowForm)
        }
        // The index counts within the list that fields.from returns for that page.
        navigationLive.value = NavigationTarget(index, animate, focus)
    }

    private fun duplicateFields(page: Page, keepValues: Boolean): List<FieldPosition> {
        init()
        val copies = HashMap<String, String>()
        // Each field is copied once, even when placed several times, so all its positions point at
        // the same copy.
        page.positions.map { it.field }.distinct().forEach { id ->
            val field = fieldList.firstOrNull { it.id == id } ?: return@forEach
            val newId = identity.generate()
            // With keepValues, a supported field copies its editor's current value and any other
            // field its stored value; without it, the copy starts with no value.
            val value = if (keepValues) editors[id]?.takeIf { field.type in types }?.toJson() ?: field.value else null
            // The copy gets a new id and an identifier suffixed with it, so identifier name with
            // id x9 gives name-x9.
            val copy = field.copy(id = newId, identifier = "${field.identifier}-$newId", value = value)
            fieldList += copy
            editors[newId] = editorFor(copy)
            copies[id] = newId
        }
        // Each position gets a fresh id and points at the copied field; positions whose field is
        // not in the list are dropped.
        return page.positions.mapNotNull { p -> copies[p.field]?.let { p.copy(id = identity.generate(), field = it) } }
    }

    private fun editorFor(field: Field): ComponentEditor = when (field.type) {
        "number" -> NumberEditor(field, host)
        "dropdown" -> DropdownEditor(field, host)
        "multiSelect" -> MultiSelectEditor(field, host)
        "image" -> ImageEditor(field, host)
        "signature" -> SignatureEditor(field, host)
        "table" -> TableEditor(field, host)
        "collection" -> CollectionEditor(field, host).also {
            // A new collection editor takes the document's current flag.
            it.validationEnabled = includeCollectionFieldsInValidation
        }
        "chart" -> ChartEditor(field, host)
        "text" -> AbstractCompStringEditor(field, host)
        // Any other type is kept as an unsupported field: shown as read-only text, stored unchanged.
        else -> AbstractCompStringEditor(
            Field(
                field.id,
                field.type,
                field.title,
                field.identifier,
                field.tip,
                disabled = true,
                hidden = field.hidden,
                value = field.value?.let { JsonPrimitive((it as? JsonPrimitive)?.content ?: it.toString()) }
            ),
            host
        )
    }

    private companion object {
        val types = setOf(
            "text", "number", "dropdown", "multiSelect", "image", "signature", "table", "collection", "chart"
        )
    }
}
