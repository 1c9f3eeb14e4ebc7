/*
 * Springs the logo tilt back to 0; damping 0.28 and stiffness 200 make it sway past zero several
 * times.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateLogoTiltSettle(logoTilt: Animatable<Float, AnimationVector1D>) {
    logoTilt.animateTo(targetValue = 0f, animationSpec = spring(dampingRatio = 0.28f, stiffness = 200f))
}
