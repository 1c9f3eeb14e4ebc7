/*
 * Swings skid to 90 over 300 ms with fast-out-slow-in easing, suspending the caller until the
 * swing completes.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun launchIntroSkidSwing(skid: Animatable<Float, AnimationVector1D>) {
    skid.animateTo(90f, tween(300, easing = FastOutSlowInEasing))
}
