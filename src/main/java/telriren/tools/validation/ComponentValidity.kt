/*
 * Models a component value as either Valid, or Invalid with a message.
 */
package telriren.tools.validation

/** Whether a component's value passes its rules. */
sealed interface ComponentValidity

data object Valid : ComponentValidity

data class Invalid(val message: String) : ComponentValidity

/** A component state that carries a validity. */
interface ComponentValidityState {
    val validity: ComponentValidity
}
