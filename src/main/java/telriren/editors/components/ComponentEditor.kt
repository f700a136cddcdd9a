/*
 * Defines the editor base classes. Every editor has a field, a host to report changes to, a focus
 * request and a JSON round trip. ValueEditor keeps a single parsed value in published state, and
 * both setJson and subclass setters go through update, which recomputes validity and tells the
 * host. The host is how a change reaches the document or an enclosing table.
 */
package telriren.editors.components

import cinematic.Live
import cinematic.MutableLive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import telriren.Decorator
import telriren.Field
import telriren.IdentityGenerator
import telriren.editors.table.Origin
import telriren.tools.validation.ComponentValidity
import telriren.tools.validation.ComponentValidityState
import telriren.tools.validation.Invalid
import telriren.tools.validation.Valid
import telriren.tools.visibility.Visibility

/** Where an editor reports its value changes: the document for a field, the row for a cell. */
internal interface EditorHost {
    /**
     * Supplies new ids for content an editor creates, such as chart lines and points.
     */
    val identity: IdentityGenerator

    /** [editor]'s value became [value]; for a table cell, [rowId] and [columnId] say which. */
    fun onValueChange(editor: ComponentEditor, value: Any?, rowId: String? = null, columnId: String? = null)
}

/** The state of a value field: whether it shows, whether it is valid, and its [data]. */
data class ComponentState<out T>(
    val visibility: Visibility,
    override val validity: ComponentValidity,
    val data: T?,
) : ComponentValidityState

/** The editor of one document field or one table cell. */
abstract class ComponentEditor internal constructor(val component: Field, internal val host: EditorHost) {
    val id: String get() = component.id
    val identifier: String get() = component.identifier
    val title: String get() = component.title
    val tip: String? get() = component.tip
    val required: Boolean get() = component.required
    val disabled: Boolean get() = component.disabled
    val decorators: List<Decorator> get() = component.decorators
    val type: String? get() = component.type

    abstract val state: Live<ComponentValidityState>

    private val focusLive = MutableLive<Long?>(null)

    /** A pending request to move focus into this component, or null. */
    val focusRequest: Live<Long?> = focusLive

    fun focus() {
        // A fresh timestamp on each call makes every request a new value, even while an earlier
        // one is still pending.
        focusLive.value = System.nanoTime()
    }

    fun clearFocusRequest() {
        focusLive.value = null
    }

    /** The value as stored in the document. */
    internal abstract fun toJson(): JsonElement

    /** Sets the value from its stored form. */
    internal abstract fun setJson(value: JsonElement?, origin: Origin)

    /**
     * Derived from the field alone, so it stays the same while editing.
     */
    internal val visibility get() = if (component.hidden) Visibility.Hidden else Visibility.Visible
}

/** An editor of a single value of type [T]; required and empty means [Invalid]. */
abstract class ValueEditor<T> internal constructor(
    component: Field,
    host: EditorHost,
    private val parse: (JsonElement?) -> T?,
) : ComponentEditor(component, host) {
    /**
     * The first value is parsed from the field's stored value, and its validity is computed at
     * once.
     */
    private val live = parse(component.value).let { MutableLive(ComponentState(visibility, validityOf(it), it)) }
    override val state: Live<ComponentState<T>> = live

    /**
     * Subclasses widen what counts as empty, for example blank text or an empty list.
     */
    protected open fun isEmpty(value: T?): Boolean = value == null

    private fun validityOf(value: T?): ComponentValidity =
        if (required && isEmpty(value)) Invalid("$title is required") else Valid

    override fun setJson(value: JsonElement?, origin: Origin) = update(parse(value), origin)

    /** Sets the value and reports it to the host. */
    @Suppress("UNUSED_PARAMETER")
    protected fun update(value: T?, origin: Origin) {
        // An equal value is neither published nor reported, so repeating a set is silent.
        if (value == live.value.data) return
        live.value = ComponentState(visibility, validityOf(value), value)
        // Reported without row or column ids.
        host.onValueChange(this, value)
    }
}

/** The editor of a text field or cell. */
open class AbstractCompStringEditor internal constructor(component: Field, host: EditorHost) :
    ValueEditor<String>(component, host, { (it as? JsonPrimitive)?.contentOrNull }) {
    // Blank text counts as empty, so a required text field holding only spaces is invalid.
    override fun isEmpty(value: String?) = value.isNullOrBlank()

    fun set(value: String?, origin: Origin = Origin.User) = update(value, origin)

    // A null value is stored as JSON null.
    override fun toJson(): JsonElement = state.value.data?.let(::JsonPrimitive) ?: JsonNull
}
