/*
 * Slides the word's offset to 0 with the same 250 ms tween and 50 ms delay as animateWordAlpha, so
 * the slide and the fade stay in step.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateWordOffset(wordOffset: Animatable<Float, AnimationVector1D>) {
    wordOffset.animateTo(targetValue = 0f, animationSpec = tween(durationMillis = 250, delayMillis = 50))
}
