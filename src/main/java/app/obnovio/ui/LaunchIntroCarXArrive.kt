/*
 * Moves carX to contactX over 300 ms, slowing near the end, and suspends until it arrives.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun launchIntroCarXArrive(carX: Animatable<Float, AnimationVector1D>, contactX: Float) {
    carX.animateTo(contactX, tween(300, easing = FastOutSlowInEasing))
}
