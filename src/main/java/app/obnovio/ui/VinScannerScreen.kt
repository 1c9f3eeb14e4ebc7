/*
 * Lets the user photograph a VIN label and hands the VIN found in it to onCaptured. One
 * StickerCapture supplies the uri the camera writes to and then reads the photo's text, which
 * StickerParser.extractVIN searches for a VIN. note holds the instruction or the last failure, and
 * reading drives the button's loading state.
 */
package app.obnovio.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.obnovio.services.StickerParser
import kotlinx.coroutines.launch

/** Scan a VIN: a photo of the VIN label, its text read on the device, the VIN found in it. */
@Composable
fun VinScannerScreen(onCaptured: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered once, so the uri the camera writes to is the same one read afterwards.
    val capture = remember { StickerCapture(context) }
    var reading by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("Take a photo of the VIN label in the door jamb or under the windshield.") }

    // ok is false when no photo is saved, and the note then asks for a retry.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) note = "No photo taken. Try again."
        else scope.launch {
            // reading is set around the read so the button shows loading while the photo's text is
            // read.
            reading = true
            val vin = StickerParser.extractVIN(capture.read())
            reading = false
            // A found VIN goes to onCaptured, and this screen does not close itself; otherwise the
            // note asks for another try.
            if (vin != null) onCaptured(vin) else note = "No VIN found in that photo. Try again, closer and in good light."
        }
    }

    BackHandler(onBack = onClose)
    Column(
        Modifier.fillMaxSize().background(colors.background).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Close", tint = colors.ink) }
            Text("Scan a VIN", color = colors.ink, style = Type.title2)
        }
        Text(note, color = colors.secondary, style = Type.body)
        PrimaryButton("Take a photo", icon = Icons.Rounded.PhotoCamera, loading = reading) { takePicture.launch(capture.uri) }
    }
}
