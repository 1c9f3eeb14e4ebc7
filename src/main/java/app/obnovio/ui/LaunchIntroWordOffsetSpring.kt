/*
 * Springs wordOffset back to 0. Damping 0.75 allows a slight overshoot, and the low stiffness of
 * 200 makes it settle slowly.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun launchIntroWordOffsetSpring(wordOffset: Animatable<Float, AnimationVector1D>) {
    wordOffset.animateTo(0f, spring(dampingRatio = 0.75f, stiffness = 200f))
}
