/*
 * Suspends while springing the logo tilt to 10; a damping ratio below 1 lets it overshoot before
 * settling.
 */
package app.obnovio.ui

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring

internal suspend fun animateLogoTilt(logoTilt: Animatable<Float, AnimationVector1D> ) {
    logoTilt.animateTo(
        10f,
        spring(dampingRatio = 0.5f, stiffness = 10000f), // fast, springy tilt
    )
}
