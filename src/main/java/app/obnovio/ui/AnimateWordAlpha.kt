/*
 * Fades the word's alpha to 1 over 250 ms after a 50 ms delay, so the word trails the undelayed
 * logo animations in introPartOne.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateWordAlpha(wordAlpha: Animatable<Float, AnimationVector1D>) {
    wordAlpha.animateTo(targetValue = 1f, animationSpec = tween(durationMillis = 250, delayMillis = 50))
}
