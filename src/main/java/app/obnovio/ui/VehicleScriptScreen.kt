/*
 * Shows and edits the walkaround script for one vehicle, then opens the recorder or copies a
 * follow-up text. ScriptBuilder.build turns the vehicle, customer name, interests and closer into
 * `built`, and `script` is that build with any saved CarMemory edits applied over it. Changes to
 * those inputs call rebuild, which rebuilds and reapplies the saved edits; hand edits go through
 * edit, which stores the new lines in CarMemory against the current build. Reading the window
 * sticker runs readStickerAndApply on the shared state holders and then rebuilds. While recordOpen
 * is true, RecordScreen is shown in place of this screen.
 */
package app.obnovio.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import app.obnovio.AppSettings
import app.obnovio.model.ScriptLine
import app.obnovio.model.Vehicle
import app.obnovio.model.WalkaroundScript
import app.obnovio.services.CarMemory
import app.obnovio.services.Closer
import app.obnovio.services.Interest
import app.obnovio.services.LineLibrary
import app.obnovio.services.RecentCustomers
import app.obnovio.services.ScriptBuilder
import app.obnovio.services.ShotGuide
import app.obnovio.services.Usage
import app.obnovio.services.WalkMode
import kotlinx.coroutines.launch

/** The car's walkaround script: customer, lines to say, details and sticker, follow-up text. */
@Composable
fun VehicleScriptScreen(
    settings: AppSettings,
    car: Vehicle,
    onClose: () -> Unit,
    followUpName: String,
    followUpInterests: Set<Interest>,
    followUpCloser: Closer?,
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // A closer passed in for the follow-up wins over the one in settings; this is recomputed on
    // every composition, not remembered.
    val closer = followUpCloser ?: Closer.from(settings.closer)
    // Vehicle and customer name are saveable and keyed on car, so they survive activity recreation
    // and reset when a different car is passed.
    val vehicle = rememberSaveable(car, saver = RequiredVehicleStateSaver) { mutableStateOf(car) }
    val customerName = rememberSaveable(car) { mutableStateOf(followUpName) }
    // Interests use plain remember keyed on car, so after recreation they fall back to
    // followUpInterests while the name and vehicle keep their edits.
    var interests by remember(car) { mutableStateOf(followUpInterests) }

    // Reads vehicle, name and interests at call time, so callers must update those before calling
    // it.
    fun build() = ScriptBuilder.build(WalkMode.from(settings.walkMode), vehicle.value, customerName.value,
        settings.salespersonName, settings.dealerName, interests = interests, closer = closer)
    // Applies this vehicle's saved edits from CarMemory over the given script, or returns it
    // unchanged when nothing is saved.
    fun remembered(b: WalkaroundScript) = CarMemory.load(settings, vehicle.value)?.let { CarMemory.apply(it, b) } ?: b

    var built by remember(car) { mutableStateOf(build()) }
    val script = rememberSaveable(car, saver = ScriptStateSaver) { mutableStateOf(remembered(built)) }
    // Library groups are computed from the vehicle once per car and refreshed only by
    // QuickAddCard's change callback and by the sticker reader, which receives this holder.
    val libraryGroups = remember(car) { mutableStateOf(LineLibrary.groups(vehicle.value)) }
    val openGroup = remember(car) { mutableStateOf<Int?>(null) }
    val stickerNote = remember(car) { mutableStateOf<String?>(null) }
    // These four are not keyed on car, so they keep their values when a different car is passed;
    // sticker holds one StickerCapture whose uri the camera writes to.
    val readingSticker = remember { mutableStateOf(false) }
    val sticker = remember { StickerCapture(context) }
    var note by remember { mutableStateOf("") }
    var recordOpen by remember { mutableStateOf(false) }

    // built must be replaced first, because remembered applies the saved edits to the build it is
    // handed.
    fun rebuild() {
        built = build()
        script.value = remembered(built)
    }
    // Every hand edit is saved in CarMemory together with the current build, so later rebuilds can
    // reapply it.
    fun edit(lines: List<ScriptLine>) {
        script.value = WalkaroundScript(lines)
        CarMemory.save(settings, vehicle.value, built, script.value)
    }
    // Records the trimmed customer name, interests, closer, vehicle and current time as a recent
    // customer.
    fun useScript() = RecentCustomers.record(settings,
        RecentCustomers.Entry(customerName.value.trim(), interests, closer, vehicle.value, System.currentTimeMillis()))

    // ok is false when the camera is cancelled or no photo is saved.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) stickerNote.value = "No photo taken."
        else scope.launch {
            // interests is passed as its value at launch time, while the other state goes in as
            // holders so the reader can update it.
            readStickerAndApply(sticker, readingSticker, haptics, vehicle, openGroup, libraryGroups, settings, interests,
                customerName, script, stickerNote)
            // Rebuilt here too, so the script that edits are kept against matches what is shown.
            rebuild()
        }
    }

    // Returning early skips everything below, including the BackHandler, while the state
    // remembered above stays intact for when recording closes.
    if (recordOpen) {
        RecordScreen(settings, script.value.prompterText, onClose = { recordOpen = false })
        return
    }
    BackHandler(onBack = onClose)
    Column(
        Modifier.fillMaxSize().background(colors.background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Close", tint = colors.ink) }
            Text(vehicle.value.colorAndTitle, color = colors.ink, style = Type.title3, modifier = Modifier.weight(1f))
            if (vehicle.value.stockNumber.isNotEmpty()) KeyTag(vehicle.value.stockNumber)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            for (s in StickerStats.stats(vehicle.value)) Column {
                Text("${s.value} ${s.unit}".trim(), color = colors.ink, style = Type.headline)
                Text(s.label, color = colors.secondary, style = Type.caption2)
            }
        }
        Column(Modifier.fillMaxWidth().card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each keystroke rebuilds the script; rebuild reapplies the saved edits, so they are
            // not lost.
            OutlinedTextField(customerName.value, { customerName.value = it; rebuild() }, Modifier.fillMaxWidth(),
                label = { Text("Customer name") }, singleLine = true)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip adds or removes one interest from the set, then rebuilds with the new
                // set.
                for (i in Interest.entries) FilterChip(i in interests, { interests = if (i in interests) interests - i else interests + i; rebuild() },
                    label = { Text(i.title) })
            }
        }
        Column(Modifier.fillMaxWidth().card(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("The script", color = colors.ink, style = Type.headline, modifier = Modifier.weight(1f))
                Text("About " + ShotGuide.format(ShotGuide.seconds(script.value.prompterText)), color = colors.secondary, style = Type.footnote)
            }
            for (line in script.value.lines) {
                Row(Modifier.fillMaxWidth().clickable {
                    // Lines are matched by id, so two lines with the same text toggle separately;
                    // the flipped list is saved through edit.
                    edit(script.value.lines.map { if (it.id == line.id) it.copy(isIncluded = !it.isIncluded) else it })
                }, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(if (line.isIncluded) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked, null,
                        tint = if (line.isIncluded) DC.green else colors.tertiary, modifier = Modifier.size(20.dp))
                    Text(line.text, color = if (line.isIncluded) colors.ink else colors.tertiary, style = Type.body)
                }
            }
            if (CarMemory.load(settings, vehicle.value) != null) {
                SoftButton("Reset my edits", DC.sky) { CarMemory.reset(settings, vehicle.value); rebuild() }
            }
        }
        PrimaryButton("Record the walkaround", brush = DC.coralGradient) { useScript(); recordOpen = true }
        PrimaryButton("Copy follow-up text", color = DC.sky) {
            // The follow-up text uses the trimmed name and goes to the clipboard under the label
            // Follow-up; copying also logs usage and records the recent customer.
            val text = closer.message(customerName.value.trim(), vehicle.value, settings.salespersonName, settings.dealerName)
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Follow-up", text))
            Usage.log(settings, Usage.Event.TEXT_COPIED)
            useScript()
            note = "Copied the follow-up text."
        }
        if (note.isNotEmpty()) Text(note, color = colors.secondary, style = Type.footnote)
        // onChange reads vehicle.value at the moment it runs to recompute the library groups, then
        // rebuilds the script.
        QuickAddCard(vehicle.value, onVehicle = { vehicle.value = it }, onChange = { libraryGroups.value = LineLibrary.groups(vehicle.value); rebuild() })
        SoftButton("Read the window sticker", DC.coral) { takePicture.launch(sticker.uri) }
        if (readingSticker.value) ActivityDots(DC.coral)
        stickerNote.value?.let { Text(it, color = colors.secondary, style = Type.footnote) }
        Lines(libraryGroups, openGroup, script) { text ->
            val lines = script.value.lines.toMutableList()
            // A new line goes before the first fun fact or closing line, or at the end when there
            // is none; with three lines whose third is CLOSING and none FUN_FACT, at is 2 and the
            // new feature becomes the third line.
            val at = lines.indexOfFirst { it.kind == ScriptLine.Kind.FUN_FACT || it.kind == ScriptLine.Kind.CLOSING }.let { if (it < 0) lines.size else it }
            lines.add(at, ScriptLine(ScriptLine.Kind.FEATURE, text))
            edit(lines)
        }
    }
}

/** The groups of LineLibrary, one open at a time, each line added to the script with a tap. */
@Composable
private fun Lines(groups: MutableState<List<LineLibrary.Group>>, open: MutableState<Int?>, script: MutableState<WalkaroundScript>, onAdd: (String) -> Unit) {
    // openGroup stores a position, so when groups is replaced, the same index opens whichever
    // group now sits there.
    groups.value.forEachIndexed { i, g ->
        Column(Modifier.fillMaxWidth().card(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(g.title, color = colors.ink, style = Type.headline, modifier = Modifier.fillMaxWidth().clickable {
                open.value = if (open.value == i) null else i
            })
            // Library lines already in the script by exact text are hidden, whether that script
            // line is included or not.
            if (open.value == i) for (l in g.lines.filter { l -> script.value.lines.none { it.text == l } }) {
                Row(Modifier.fillMaxWidth().clickable { onAdd(l) }, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Rounded.AddCircle, "Add", tint = DC.sky, modifier = Modifier.size(20.dp))
                    Text(l, color = colors.ink, style = Type.subheadline)
                }
            }
        }
    }
}
