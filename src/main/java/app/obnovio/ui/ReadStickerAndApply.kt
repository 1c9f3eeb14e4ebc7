/*
 * Turns the text read from a sticker photo into updates of the screen's shared Compose state.
 * readStickerAndApply raises a reading flag while StickerCapture.read runs, then passes the raw
 * text to applySticker. applySticker parses the text and merges the colours, features and fuel
 * economy into the vehicle. It then rebuilds the line groups and the script from that new car, so
 * the vehicle must be updated first. stickerNote gets a message on both the failure path and the
 * success path.
 */
package app.obnovio.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import app.obnovio.AppSettings
import app.obnovio.model.Vehicle
import app.obnovio.model.WalkaroundScript
import app.obnovio.services.CarMemory
import app.obnovio.services.Closer
import app.obnovio.services.Interest
import app.obnovio.services.LineLibrary
import app.obnovio.services.LineLibrary.Group as ScriptGroup
import app.obnovio.services.ScriptBuilder
import app.obnovio.services.StickerParser
import app.obnovio.services.WalkMode

// Reads the sticker photo, then applies the read text to the screen state.
suspend fun readStickerAndApply(
    sticker: StickerCapture,
    readingSticker: MutableState<Boolean>,
    haptics: HapticFeedback,
    vehicle: MutableState<Vehicle>,
    openGroup: MutableState<Int?>,
    libraryGroups: MutableState<List<ScriptGroup>>,
    settings: AppSettings,
    interests: Set<Interest>,
    customerName: MutableState<String>,
    script: MutableState<WalkaroundScript>,
    stickerNote: MutableState<String?>,
) {
    // The flag is set before the suspending read, so the UI can show progress while it runs.
    readingSticker.value = true
    val parsed = sticker.read()
    readingSticker.value = false
    applySticker(haptics, vehicle, openGroup, libraryGroups, settings, interests, customerName,
        script, stickerNote, parsed)
}

// Fills the car from the sticker's text (colours, features, fuel economy), then rebuilds the line
// groups and the script and says what was read.
fun applySticker(
    haptics: HapticFeedback,
    vehicle: MutableState<Vehicle>,
    openGroup: MutableState<Int?>,
    libraryGroups: MutableState<List<ScriptGroup>>,
    settings: AppSettings,
    interests: Set<Interest>,
    customerName: MutableState<String>,
    script: MutableState<WalkaroundScript>,
    stickerNote: MutableState<String?>,
    parsed: String,
) {
    val sticker = StickerParser.parse(parsed)
    // The read counts as failed only when all four parsed parts are empty. In that case the
    // vehicle, groups and script are left unchanged.
    if (sticker.exterior.isEmpty() && sticker.interior.isEmpty() && sticker.features.isEmpty() && sticker.mpg.isEmpty()) {
        stickerNote.value = "Couldn't read the sticker. Try again with the whole sticker in the photo."
        return
    }
    var car = vehicle.value
    // An empty parsed colour keeps the car's current one. Sticker features are appended after the
    // existing ones, skipping any the car already has; for example, [A, B] plus [B, C] gives [A,
    // B, C].
    car = car.copy(
        exteriorColor = sticker.exterior.ifEmpty { car.exteriorColor },
        interiorColor = sticker.interior.ifEmpty { car.interiorColor },
        features = car.features + sticker.features.filter { it !in car.features },
    )
    // Fuel economy is stored as a spec under the key StickerMPG, and only when something was read.
    if (sticker.mpg.isNotEmpty()) car = car.withSpec("StickerMPG", sticker.mpg)
    vehicle.value = car
    libraryGroups.value = LineLibrary.groups(car)
    // Any open group is collapsed because the group list has just been replaced.
    openGroup.value = null
    val built = ScriptBuilder.build(WalkMode.from(settings.walkMode), car, customerName.value, settings.salespersonName,
        settings.dealerName, interests = interests, closer = Closer.from(settings.closer))
    // If CarMemory has saved data for this car, it is applied over the freshly built script.
    // Otherwise the built script is used as is.
    script.value = CarMemory.load(settings, car)?.let { CarMemory.apply(it, built) } ?: built
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    // The count covers every feature the sticker listed, including ones the car already had.
    stickerNote.value = "Read ${sticker.features.size} features from the sticker."
}
