/*
 * Optionally animates the value up by 0.4, suspending until done, then always calls onSubmit.
 */
package telriren.date

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun Animatable<Float, AnimationVector1D>.submitWithProgress(
    showProgress: Boolean,
    onSubmit: () -> Unit
) {
    if (showProgress) {
        animateTo(value + 0.4f)
    }
    onSubmit()
}
