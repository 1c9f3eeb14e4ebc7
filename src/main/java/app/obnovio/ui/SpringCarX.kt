package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Springs the car to x = -98 with a medium bounce. */
private suspend fun springCarX(carX: Animatable<Float, AnimationVector1D>) {
    // A damping ratio below 1 makes the car swing past -98 before settling.
    carX.animateTo(-98f, spring(dampingRatio = 0.5f, stiffness = 400f))
}
