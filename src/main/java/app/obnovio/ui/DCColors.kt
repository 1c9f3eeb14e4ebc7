package app.obnovio.ui

import androidx.compose.ui.graphics.Color

/**
 * Theme color tokens (light + dark) for fills, text, and dividers.
 */
data class DCColors(
    val ink: Color,
    val background: Color,
    val card: Color,
    val field: Color,
    val secondary: Color,
    val tertiary: Color,
    val chip: Color,
    /** Gradient ends for the hero tiles. */
    val heroStart: Color,
    val heroEnd: Color,
    /** Neutral hairline divider. */
    val divider: Color,
    val isDark: Boolean,
)
