package app.obnovio.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Shared ObnoVio palette. */
object DC {
    /**
     * These hold the same values as Coral and CoralLight but are separate constants, so editing
     * one pair leaves the other unchanged.
     */
    val Sky = Color(0xFFE5322B)
    val SkyLight = Color(0xFFF1544A)
    val Coral = Color(0xFFE5322B)        // same value as Sky
    val CoralLight = Color(0xFFF1544A)
    val CoralDeep = Color(0xFFB81E18)
    val Carbon = Color(0xFF161618)
    val KeyTag = Color(0xFFFFB300)
    val RecordRed = Color(0xFFFF3B30)
    val Green = Color(0xFF34C759)
    val Amber = Color(0xFFE69500)
    val Orange = Color(0xFFFF9500)

    /**
     * A new Brush is built on every read, running from CoralLight to Coral.
     */
    val coralGradient: Brush
        get() = Brush.linearGradient(listOf(CoralLight, Coral))
}
