/*
 * Suspends while springing the car tilt to -3; damping 0.45 with stiffness 1500 swings it quickly
 * past the target before it rests.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateCarTiltOvershoot(carTilt: Animatable<Float, AnimationVector1D>) {
    carTilt.animateTo(targetValue = -3f, animationSpec = spring(dampingRatio = 0.45f, stiffness = 1500f))
}
