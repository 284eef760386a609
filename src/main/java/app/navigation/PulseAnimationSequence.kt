/*
 * Plays two pulses in sequence: animateTo suspends until the 450 ms tween ends, so the 320 ms one
 * starts after it, about 770 ms total.
 */
package app.navigation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Animates [firstPulse] to 1f, then [secondPulse] to 1f. */
internal suspend fun pulseAnimationSequence(
    firstPulse: Animatable<Float, *>,
    secondPulse: Animatable<Float, *>,
) {
    val target = 1f
    firstPulse.animateTo(target, tween(450, easing = FastOutSlowInEasing))
    secondPulse.animateTo(target, tween(320, easing = FastOutSlowInEasing))
}
