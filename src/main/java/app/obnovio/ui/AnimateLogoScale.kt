/*
 * Springs the logo's scale to 1 with damping 0.6, so it can overshoot before settling; suspends
 * until it comes to rest.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateLogoScale(logoScale: Animatable<Float, AnimationVector1D>) {
    logoScale.animateTo(targetValue = 1f, animationSpec = spring(dampingRatio = 0.6f, stiffness = 1500f))
}
