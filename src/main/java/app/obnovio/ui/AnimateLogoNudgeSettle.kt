/*
 * Springs the logo nudge back to 0; damping 0.28 and stiffness 200 make a slow wobble that crosses
 * zero repeatedly.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateLogoNudgeSettle(logoNudge: Animatable<Float, AnimationVector1D>) {
    logoNudge.animateTo(targetValue = 0f, animationSpec = spring(dampingRatio = 0.28f, stiffness = 200f))
}
