/*
 * Fades skid to 0 over 400 ms with the default tween easing, suspending until finished.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateSkidFade(skid: Animatable<Float, AnimationVector1D>) {
    skid.animateTo(0f, tween(400))
}
