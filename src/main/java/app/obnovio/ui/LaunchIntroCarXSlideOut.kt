/*
 * Moves carX 60 below contactX over 380 ms with an ease-in curve, so it starts slowly and speeds
 * up.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

suspend fun launchIntroCarXSlideOut(carX: Animatable<Float, AnimationVector1D>, contactX: Float) {
    // With contactX 200, carX ends at 140.
    carX.animateTo(contactX - 60f, tween(380, easing = CubicBezierEasing(0.42f, 0f, 1f, 1f)))
}
