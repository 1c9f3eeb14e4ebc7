package app.obnovio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The take's state on the record screen: a dot (red while recording, green with the camera
 * allowed, grey without it), the title, the subtitle, and the caption or, while there is none,
 * the hint. The other parameters are what the record screen passes along with them.
 */
@Composable
fun CameraRolePill(
    index: Int, title: String, enabled: Boolean, visible: Boolean, onPrimary: () -> Unit, onSecondary: () -> Unit,
    subtitle: String, hint: String, highlighted: Boolean, onClose: () -> Unit, isRecording: Boolean, isReference: Boolean,
    camGranted: Boolean, caption: String, onAction: () -> Unit, tag: String, onSelect: (String) -> Unit, checked: Boolean,
    onFirst: () -> Unit, onSecond: () -> Unit, onThird: () -> Unit, width: Int, height: Int, padding: Int,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(if (isRecording) DC.recordRed else if (camGranted) DC.green else Color.Gray, CircleShape))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = Color.White, style = Type.headline)
            if (subtitle.isNotEmpty()) Text(subtitle, color = Color.White, style = Type.footnote)
            caption.ifEmpty { hint }.takeIf { it.isNotEmpty() }?.let { Text(it, color = DC.coralLight, style = Type.footnote) }
        }
    }
}
