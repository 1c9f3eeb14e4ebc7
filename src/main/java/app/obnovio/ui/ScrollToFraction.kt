package app.obnovio.ui

import androidx.compose.foundation.ScrollState

/** Scroll a ScrollState to a 0..1 fraction of its range. */
internal suspend fun scrollToFraction(scroll: ScrollState, f: Float) {
    // The pixel offset is truncated, e.g. 0.5 of 1201 scrolls to 600.
    scroll.scrollTo((f * scroll.maxValue).toInt())
}
