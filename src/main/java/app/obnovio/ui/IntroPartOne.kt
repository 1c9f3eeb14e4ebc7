/*
 * Starts the four first-phase animations as concurrent children of the receiver scope and returns
 * at once without waiting for any of them.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Runs the four animations in parallel inside the given scope.
suspend fun CoroutineScope.introPartOne(
    logoScale: Animatable<Float, AnimationVector1D>,
    logoAlpha: Animatable<Float, AnimationVector1D>,
    wordAlpha: Animatable<Float, AnimationVector1D>,
    wordOffset: Animatable<Float, AnimationVector1D>
): Job {
    launch { animateLogoScale(logoScale) }
    launch { animateLogoAlpha(logoAlpha) }
    launch { animateWordAlpha(wordAlpha) }
    // Only the offset's Job is returned, so joining it covers the word tweens, which end at 300
    // ms, but not the logo spring.
    return launch { animateWordOffset(wordOffset) }
}
