/*
 * Raises wordAlpha to 1 over 350 ms, quicker than the tag fade, suspending until complete.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun launchIntroWordAlphaFadeIn(wordAlpha: Animatable<Float, AnimationVector1D>) {
    wordAlpha.animateTo(1f, tween(350))
}
