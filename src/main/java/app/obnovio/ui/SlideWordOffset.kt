/*
 * Slides the word's offset to 0 over 400 ms with no delay: the second-phase version of
 * animateWordOffset.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun slideWordOffset(wordOffset: Animatable<Float, AnimationVector1D>) {
    wordOffset.animateTo(targetValue = 0f, animationSpec = tween(durationMillis = 400, delayMillis = 0))
}
