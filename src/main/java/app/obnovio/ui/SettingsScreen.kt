/*
 * Renders the settings page as one scrolling column of cards whose controls read AppSettings
 * fields and write each change straight back to them, so there is no separate save step.
 * Remembered local state holds only the dealer search query and results, plus the store check's
 * results, status, running flag and site. Dealer search runs in the screen's coroutine scope, and
 * an added store is written through settings.addOtherStore and dropped from the results. The store
 * check hands its state holders to runStoreCheck to fill in. Pick and Toggle are the shared
 * layouts for chip choices and switch rows.
 */
package app.obnovio.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.obnovio.AppSettings
import app.obnovio.services.Closer
import app.obnovio.services.DealerSearch
import app.obnovio.services.StoreAccess
import app.obnovio.services.StoreCheck
import app.obnovio.services.VideoFitter
import kotlinx.coroutines.launch

/** Settings: salesperson, feed, sending, prompter, style, closer, other stores, store check. */
@Composable
fun SettingsScreen(settings: AppSettings, onClose: () -> Unit) {
    // Coroutines launched from this scope, for the dealer search and the store check, are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var places by remember { mutableStateOf<List<DealerSearch.Place>>(emptyList()) }
    // A snapshot state list, so clearing it or adding cars recomposes the result rows below;
    // runStoreCheck receives the list itself and fills it.
    val results = remember { mutableStateListOf<StoreCheck.Car>() }
    // Status, running and site are kept as MutableState holders rather than delegated vars because
    // runStoreCheck takes the holders and writes through them.
    val status = remember { mutableStateOf("") }
    val running = remember { mutableStateOf(false) }
    // Seeded once from settings.dealerWebsite; remember has no key, so a later change to that
    // setting does not reach this value while the screen stays composed.
    val site = remember { mutableStateOf(settings.dealerWebsite) }

    BackHandler(onBack = onClose)
    Column(
        Modifier.fillMaxSize().background(colors.background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Close", tint = colors.ink) }
            Text("Settings", color = colors.ink, style = Type.largeTitle)
        }
        Column(Modifier.fillMaxWidth().card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(settings.salespersonName, { settings.salespersonName = it }, Modifier.fillMaxWidth(),
                label = { Text("Your name") }, singleLine = true)
            // The value is trimmed on every change and the field shows the setting back, so a
            // pasted value with a trailing space is stored and displayed without it.
            OutlinedTextField(settings.inventoryFeedURL, { settings.inventoryFeedURL = it.trim() }, Modifier.fillMaxWidth(),
                label = { Text("Inventory feed URL") }, singleLine = true)
            // Chips are built from the SendWith entries as raw-to-title pairs; settings.sendWith
            // stores the raw key, and SendWith.from turns it back into an entry for the footer.
            Pick("Send videos with", VideoFitter.SendWith.entries.map { it.raw to it.title }, settings.sendWith) { settings.sendWith = it }
            Text(VideoFitter.SendWith.from(settings.sendWith).footer, color = colors.secondary, style = Type.footnote)
        }
        Column(Modifier.fillMaxWidth().card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Pick("Teleprompter", listOf("voice" to "Follows my voice", "speed" to "Scrolls at my speed"), settings.prompterMode) { settings.prompterMode = it }
            // toInt truncates, so a slider value of 12.9 is labelled Speed 12.
            Text("Speed ${settings.prompterSpeed.toInt()}", color = colors.ink, style = Type.subheadline)
            // The slider has no steps, so any float from 2 to 40 is written straight to settings
            // while dragging.
            Slider(settings.prompterSpeed, { settings.prompterSpeed = it }, valueRange = 2f..40f)
            Text("Text size ${settings.prompterFontSize.toInt()}", color = colors.ink, style = Type.subheadline)
            Slider(settings.prompterFontSize, { settings.prompterFontSize = it }, valueRange = 18f..60f)
            Toggle("Classic prompter (white on black)", settings.classicPrompter) { settings.classicPrompter = it }
            Toggle("Talking points instead of full lines", settings.talkingPoints) { settings.talkingPoints = it }
            Toggle("Shot guide", settings.showShotGuide) { settings.showShotGuide = it }
            Toggle("Tips", settings.showTips) { settings.showTips = it }
        }
        Column(Modifier.fillMaxWidth().card()) { StylePickers(settings) }
        Column(Modifier.fillMaxWidth().card()) {
            Pick("End with", Closer.entries.map { it.raw to it.title }, settings.closer) { settings.closer = it }
        }
        Column(Modifier.fillMaxWidth().card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(settings.dealerName, color = colors.ink, style = Type.headline)
            if (settings.storeCode.isNotEmpty()) Text("Store code ${StoreAccess.pretty(settings.storeCode)}", color = colors.secondary, style = Type.footnote)
            Text("Other stores", color = colors.ink, style = Type.subheadline)
            // Each listed store is removed by its website, not by its name.
            for (s in settings.otherStoreList) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.name, color = colors.ink, style = Type.body, modifier = Modifier.weight(1f))
                Text("Remove", color = DC.coral, style = Type.footnote, modifier = Modifier.clickableNoRipple { settings.removeOtherStore(s.website) })
            }
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Add a store by name") }, singleLine = true)
            // The search runs in the screen scope and replaces places with its results; places
            // with an empty website are dropped, since stores are added and removed by website.
            SoftButton("Search", DC.sky) { scope.launch { places = DealerSearch.search(query).filter { it.website.isNotEmpty() } } }
            for (p in places) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.name, color = colors.ink, style = Type.body, modifier = Modifier.weight(1f))
                Text("Add", color = DC.sky, style = Type.footnote, modifier = Modifier.clickableNoRipple {
                    // Adding a place also takes it out of places, so the same result cannot be
                    // added twice from this list; the third argument is passed empty.
                    settings.addOtherStore(p.name, p.website, ""); places = places - p
                })
            }
            // Only clears settings.didSetUpDealer; nothing in this screen closes it or changes
            // dealerName.
            SoftButton("Switch store", DC.coral) { settings.didSetUpDealer = false }
        }
        if (site.value.isNotEmpty()) Column(Modifier.fillMaxWidth().card(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Store check", color = colors.ink, style = Type.headline)
            PrimaryButton("Check my site", loading = running.value) {
                // Results are cleared and running is set before the launch, so old rows vanish and
                // the button shows loading at once rather than after the coroutine starts.
                results.clear(); running.value = true
                scope.launch { runStoreCheck(results, status, site, running) }
            }
            if (status.value.isNotEmpty()) Text(status.value, color = colors.secondary, style = Type.subheadline)
            for (car in results) Text("${car.grade.label}: ${car.title} · ${car.lines} lines", color = colors.ink, style = Type.footnote)
        }
    }
}

/**
 * A caption over a wrapping row of chips; a chip is selected when its raw key equals selected, and
 * tapping any chip, even the selected one, passes its raw key to onPick.
 */
@Composable
private fun Pick(title: String, options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    Text(title, color = colors.ink, style = Type.subheadline)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((raw, label) in options) FilterChip(raw == selected, { onPick(raw) }, label = { Text(label) })
    }
}

/**
 * The title takes all spare width through weight, which pushes the switch to the end of the row.
 */
@Composable
private fun Toggle(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = colors.ink, style = Type.body, modifier = Modifier.weight(1f))
        IOSSwitch(checked, onChange)
    }
}
