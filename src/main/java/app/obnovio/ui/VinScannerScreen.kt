package app.obnovio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Filled by the issue "The VIN scanner".
@Composable
fun VinScannerScreen(onCaptured: (String) -> Unit, onClose: () -> Unit) {
    Column(Modifier.fillMaxSize().background(colors.background).padding(20.dp)) {
        Text("Scan a VIN", color = colors.ink, style = Type.largeTitle)
        SoftButton("Close", DC.sky, onClick = onClose)
    }
}
