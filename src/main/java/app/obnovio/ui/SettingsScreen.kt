package app.obnovio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.activity.compose.BackHandler
import app.obnovio.AppSettings

// Filled by the issue "Settings, other stores and the store check".
@Composable
fun SettingsScreen(settings: AppSettings, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(colors.background).padding(20.dp)) {
        Text("Settings", color = colors.ink, style = Type.largeTitle)
        SoftButton("Close", DC.sky, onClick = onClose)
    }
}
