package app.obnovio.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** A car seen from the side: a placeholder, one solid shape (body with a cabin on top). */
val carSide: ImageVector = ImageVector.Builder("carSide", 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black)) {
    moveTo(2f, 17f); lineTo(2f, 12f); lineTo(6f, 11f); lineTo(9f, 7f); lineTo(16f, 7f)
    lineTo(19f, 11f); lineTo(22f, 12f); lineTo(22f, 17f); close()
}.build()
