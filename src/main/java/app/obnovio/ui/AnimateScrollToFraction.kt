package app.obnovio.ui

import androidx.compose.foundation.ScrollState

/** Animate a ScrollState to a 0..1 fraction of its range. */
private suspend fun animateScrollToFraction(scroll: ScrollState, f: Float) {
    // The pixel offset is truncated, e.g. 0.5 of 1201 goes to 600.
    scroll.animateScrollTo((f * scroll.maxValue).toInt())
}
