package app.obnovio.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import app.obnovio.AppSettings
import app.obnovio.model.Vehicle
import app.obnovio.services.Interest
import app.obnovio.services.LineLibrary.Group as ScriptGroup

// Reads the sticker photo, then applies the read text to the screen state.
suspend fun readStickerAndApply(
    sticker: StickerCapture,
    readingSticker: MutableState<Boolean>,
    haptics: HapticFeedback,
    vehicle: MutableState<Vehicle?>,
    openGroup: MutableState<Int?>,
    libraryGroups: MutableState<List<ScriptGroup>>,
    settings: AppSettings,
    interests: Set<Interest>,
    customerName: MutableState<String>,
    script: MutableState<String>,
    stickerNote: MutableState<String?>,
) {
    // Raised before the suspending read so the screen can show progress while it runs.
    readingSticker.value = true
    val parsed = sticker.read()
    // Cleared before applying, so the progress flag is already down when the parsed result reaches
    // the screen state.
    readingSticker.value = false
    applySticker(haptics, vehicle, openGroup, libraryGroups, settings, interests, customerName,
        script, stickerNote, parsed)
}
