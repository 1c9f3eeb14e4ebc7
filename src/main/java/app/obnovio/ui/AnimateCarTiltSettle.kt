/*
 * Springs the car tilt back to 0; damping 0.6 and stiffness 400 give a slower, milder wobble than
 * the overshoot.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateCarTiltSettle(carTilt: Animatable<Float, AnimationVector1D>) {
    carTilt.animateTo(targetValue = 0f, animationSpec = spring(dampingRatio = 0.6f, stiffness = 400f))
}
