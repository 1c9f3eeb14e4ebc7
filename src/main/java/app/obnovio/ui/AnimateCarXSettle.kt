/*
 * Springs carX to 12 below contactX (contactX 300 targets 288); damping 0.45 carries it past
 * before settling.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateCarXSettle(carX: Animatable<Float, AnimationVector1D>, contactX: Float) {
    carX.animateTo(targetValue = contactX - 12f, animationSpec = spring(dampingRatio = 0.45f, stiffness = 1500f))
}
