/*
 * Fades stars to 0 over 300 ms, suspending the caller until it ends or is cancelled.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateStarsFade(stars: Animatable<Float, AnimationVector1D>) {
    stars.animateTo(0f, tween(300))
}
