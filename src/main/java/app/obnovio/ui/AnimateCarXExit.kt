/*
 * Suspends while moving carX to -900 in 400 ms, stopping exactly on target with no bounce.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

suspend fun animateCarXExit(carX: Animatable<Float, AnimationVector1D>) {
    // The bezier (0.42, 0, 1, 1) starts slowly and accelerates, so motion is fastest at the end.
    carX.animateTo(targetValue = -900f, animationSpec = tween(durationMillis = 400, easing = CubicBezierEasing(0.42f, 0f, 1f, 1f)))
}
