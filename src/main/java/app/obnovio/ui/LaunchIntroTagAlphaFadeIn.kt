/*
 * Raises tagAlpha to 1 over a 500 ms tween, suspending the caller until the animation finishes.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun launchIntroTagAlphaFadeIn(tagAlpha: Animatable<Float, AnimationVector1D>) {
    tagAlpha.animateTo(1f, tween(500))
}
