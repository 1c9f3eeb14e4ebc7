/*
 * Animates carTilt from its current value to 5 over 100 ms, suspending until it finishes.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun launchIntroCarTiltIn(carTilt: Animatable<Float, AnimationVector1D>) {
    carTilt.animateTo(5f, tween(100))
}
