/*
 * Springs logoNudge to 16. Damping 0.5 makes it overshoot and oscillate, and stiffness 10,000
 * keeps the bounce brief. The call suspends until the spring settles.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun launchIntroLogoNudge(logoNudge: Animatable<Float, AnimationVector1D>) {
    logoNudge.animateTo(16f, spring(dampingRatio = 0.5f, stiffness = 10_000f))
}
