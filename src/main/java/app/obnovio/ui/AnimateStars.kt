package app.obnovio.ui

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring

/** Pops the stars in with a bouncy spring to full scale. */
internal suspend fun animateStars(stars: Animatable<Float, AnimationVector1D> ) {
    // A damping ratio below 1 makes the scale briefly overshoot 1 before it settles.
    stars.animateTo(
        1f,
        spring(dampingRatio = 0.45f, stiffness = 1500f), // bouncy overshoot
    )
}
