/*
 * Fades the tag's alpha to 1 over 400 ms with no delay, suspending until the tween completes.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun fadeInTagAlpha(tagAlpha: Animatable<Float, AnimationVector1D>) {
    tagAlpha.animateTo(targetValue = 1f, animationSpec = tween(durationMillis = 400, delayMillis = 0))
}
