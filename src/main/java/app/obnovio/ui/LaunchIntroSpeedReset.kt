/*
 * Eases speed back to 0 over 100 ms, suspending until it gets there.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun launchIntroSpeedReset(speed: Animatable<Float, AnimationVector1D>) {
    speed.animateTo(0f, tween(100))
}
