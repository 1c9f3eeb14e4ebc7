/*
 * Drives speed to 1 within 100 ms; another animateTo on the same Animatable cancels this run.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateSpeed(speed: Animatable<Float, AnimationVector1D>) {
    speed.animateTo(1f, tween(durationMillis = 100))
}
