package app.obnovio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import app.obnovio.AppSettings

/**
 * The record screen's controls when it is wider than tall: a rail at the end with close
 * ([onDone]), [items], the speed slider ([onChange] takes its value) and Record/Stop ([onOpen];
 * Stop while [expanded]). A tap on the prompter beside it ([onTap]) pauses or resumes its scroll;
 * [showHint] shows the tip that says so, and each showing is counted in the settings. The other
 * parameters are what the record screen passes along with them.
 */
@Composable
fun LandscapeShellControls(
    items: List<String>, settings: AppSettings, onOpen: () -> Unit, expanded: Boolean, scale: Float, showHint: Boolean,
    onChange: (Float) -> Unit, onDrag: (Float) -> Unit, onRelease: (Float) -> Unit, onTap: () -> Unit, onDone: () -> Unit,
    options: Map<String, String>, cols: Int, rows: Int,
) {
    val haptics = LocalHapticFeedback.current
    val dragging = remember { mutableStateOf(false) }
    val onValue = rememberUpdatedState(onChange)
    if (showHint) LaunchedEffect(Unit) { settings.pauseTipShownCount += 1f }
    Row(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxHeight().clickableNoRipple(onTap), contentAlignment = Alignment.BottomCenter) {
            if (showHint) Text("Tap the script to pause it, and again to go on.", color = Color.White, style = Type.footnote,
                modifier = Modifier.padding(16.dp).background(Color.Black.copy(alpha = 0.6f), CircleShape).padding(horizontal = 14.dp, vertical = 8.dp))
        }
        Column(Modifier.fillMaxHeight().width(120.dp).glass(RoundedCornerShape(0.dp)).padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            IconButton(onClick = onDone) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Close", tint = Color.White) }
            items.forEach { Text(it, color = Color.White, style = Type.footnote) }
            Box(Modifier.weight(1f).width(36.dp).speedSlider(haptics, onValue, dragging))
            PrimaryButton(if (expanded) "Stop" else "Record", color = DC.recordRed, onClick = onOpen)
        }
    }
}
