/*
 * Starts the second-phase word fade, word slide and tag fade together in the receiver scope, then
 * returns at once with the tag fade's Job.
 */
package app.obnovio.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Runs the three animations in parallel inside the given scope.
suspend fun CoroutineScope.introPartTwo(
    wordAlpha: Animatable<Float, AnimationVector1D>,
    wordOffset: Animatable<Float, AnimationVector1D>,
    tagAlpha: Animatable<Float, AnimationVector1D>
): Job {
    launch { fadeInWordAlpha(wordAlpha) }
    launch { slideWordOffset(wordOffset) }
    // All three tweens run 400 ms with no delay, so this Job finishes at about the same time as
    // the other two.
    return launch { fadeInTagAlpha(tagAlpha) }
}
