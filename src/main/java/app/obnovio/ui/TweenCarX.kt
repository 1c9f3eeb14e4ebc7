package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Eases the car to x = -80 over 900 ms, with no overshoot. */
private suspend fun tweenCarX(carX: Animatable<Float, AnimationVector1D>) {
    // Starts from wherever carX is now, and any animation already running on it stops.
    carX.animateTo(-80f, tween(900, easing = FastOutSlowInEasing))
}
