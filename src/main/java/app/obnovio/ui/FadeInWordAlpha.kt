/*
 * Fades the word's alpha to 1 over 400 ms with no delay: a longer, undelayed version of
 * animateWordAlpha, used by introPartTwo.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun fadeInWordAlpha(wordAlpha: Animatable<Float, AnimationVector1D>) {
    wordAlpha.animateTo(targetValue = 1f, animationSpec = tween(durationMillis = 400, delayMillis = 0))
}
