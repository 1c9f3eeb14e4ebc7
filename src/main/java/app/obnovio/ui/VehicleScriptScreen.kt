package app.obnovio.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.obnovio.AppSettings
import app.obnovio.model.Vehicle
import app.obnovio.services.Closer
import app.obnovio.services.Interest

// Filled by the issue "The vehicle script screen, and reading the window sticker".
@Composable
fun VehicleScriptScreen(
    settings: AppSettings,
    car: Vehicle,
    onClose: () -> Unit,
    followUpName: String,
    followUpInterests: Set<Interest>,
    followUpCloser: Closer?,
) {
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(colors.background).padding(20.dp)) {
        Text(car.title, color = colors.ink, style = Type.largeTitle)
        SoftButton("Close", DC.sky, onClick = onClose)
    }
}
