/*
 * Sealed, covariant field events; Focus is typed Nothing, so that one object fits every Signal<T>.
 */
package telriren

/** What a field component reports: a new value, a focus, or a blur with the value it left. */
sealed class Signal<out T> {
    data class Change<out T>(val value: T?) : Signal<T>()
    data object Focus : Signal<Nothing>()
    data class Blur<out T>(val value: T?) : Signal<T>()
}
