/*
 * Fades the logo's alpha to fully opaque over 200 ms with no delay, suspending until the tween
 * completes.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateLogoAlpha(logoAlpha: Animatable<Float, AnimationVector1D>) {
    logoAlpha.animateTo(targetValue = 1f, animationSpec = tween(durationMillis = 200, delayMillis = 0))
}
