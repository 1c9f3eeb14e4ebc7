/*
 * Defines the app's fixed scale of text styles as shared TextStyle values in the Geist family,
 * from 34 sp titles down to 11 sp captions.
 */
package app.obnovio.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object Type {
    /**
     * Larger sizes get tighter negative letter spacing, starting at -0.6 sp for 34 sp. Footnote
     * and caption styles keep the default spacing.
     */
    val largeTitle = TextStyle(fontFamily = Geist, fontWeight = FontWeight.Bold, fontSize = 34.sp, letterSpacing = (-0.6).sp)
    /**
     * title is smaller than largeTitle but heavier.
     */
    val title = TextStyle(fontFamily = Geist, fontWeight = FontWeight.ExtraBold, fontSize = 28.sp, letterSpacing = (-0.5).sp)
    val title2 = TextStyle(fontFamily = Geist, fontWeight = FontWeight.Bold, fontSize = 22.sp, letterSpacing = (-0.3).sp)
    val title3 = TextStyle(fontFamily = Geist, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, letterSpacing = (-0.2).sp)
    val headline = TextStyle(fontFamily = Geist, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, letterSpacing = (-0.2).sp)
    /**
     * body matches headline's size and spacing and differs only in using the default weight.
     */
    val body = TextStyle(fontFamily = Geist, fontSize = 17.sp, letterSpacing = (-0.2).sp)
    val subheadline = TextStyle(fontFamily = Geist, fontSize = 15.sp, letterSpacing = (-0.1).sp)
    val footnote = TextStyle(fontFamily = Geist, fontSize = 13.sp)
    val caption = TextStyle(fontFamily = Geist, fontSize = 12.sp)
    val caption2 = TextStyle(fontFamily = Geist, fontSize = 11.sp)
}
