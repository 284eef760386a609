/*
 * Wraps an Animatable<Float> as a suspend block taking a CoroutineScope. Invoking it suspends
 * until the spring settles.
 */
package app.navigation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope

// Springs the value up to 1 with a soft bounce.
internal class PulseAnimationCoroutine(
  private val scale: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The scope argument is unused. A dampingRatio below 1 lets the value overshoot 1 before
    // settling.
    scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 300f))
  }
}
