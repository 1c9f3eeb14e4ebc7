package app.obnovio.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Shared ObnoVio palette. */
object DC {
    /**
     * These hold the same values as coral and coralLight but are separate constants, so editing
     * one pair leaves the other unchanged.
     */
    val sky = Color(0xFFE5322B)
    val skyLight = Color(0xFFF1544A)
    val coral = Color(0xFFE5322B)        // same value as sky
    val coralLight = Color(0xFFF1544A)
    val coralDeep = Color(0xFFB81E18)
    val carbon = Color(0xFF161618)
    val keyTag = Color(0xFFFFB300)
    val recordRed = Color(0xFFFF3B30)
    val green = Color(0xFF34C759)
    val amber = Color(0xFFE69500)
    val orange = Color(0xFFFF9500)

    /**
     * A new Brush is built on every read, running from coralLight to coral.
     */
    val coralGradient: Brush
        get() = Brush.linearGradient(listOf(coralLight, coral))
}
