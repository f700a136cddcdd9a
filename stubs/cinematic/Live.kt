// Stand-in for the "cinematic" observable-value library, which is not served as a JVM jar.
// Only the members this project calls: Live (value, watchLazily), Watcher.stop(), a mutable Live
// and the Compose bridge watchAsState. The work is handed on to kotlinx.coroutines' MutableStateFlow
// and Compose's collectAsState.
package cinematic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** A value that can be read now and watched for later changes. */
open class Live<out T> internal constructor(internal val flow: StateFlow<T>) {
    open val value: T get() = flow.value

    /** Calls [callback] with every value set after this call (not with the current one). */
    @OptIn(DelicateCoroutinesApi::class)
    fun watchLazily(callback: (T) -> Unit): Watcher {
        val job = GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            flow.drop(1).collect { callback(it) }
        }
        return Watcher { job.cancel() }
    }
}

/** A [Live] whose value is set by its owner. */
class MutableLive<T>(initial: T) : Live<T>(MutableStateFlow(initial)) {
    override var value: T
        get() = flow.value
        set(value) {
            (flow as MutableStateFlow<T>).value = value
        }
}

/** Stops a watch started by [Live.watchLazily]. */
fun interface Watcher {
    fun stop()
}

/** The current value of this [Live], recomposing the caller when it changes. */
@Composable
fun <T> Live<T>.watchAsState(): T = flow.collectAsState().value
