package app.obnovio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.obnovio.AppSettings
import app.obnovio.services.DealerSearch
import app.obnovio.services.StoreAccess
import kotlinx.coroutines.launch

/**
 * Dealer setup: the salesperson's name, then the dealership found by name and unlocked with its
 * store code, or the demo store. With [finishOnly] only the name step shows.
 */
@Composable
fun DealerSetupScreen(settings: AppSettings, finishOnly: Boolean, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(settings.salespersonName) }
    var query by remember { mutableStateOf("") }
    var places by remember { mutableStateOf<List<DealerSearch.Place>>(emptyList()) }
    var picked by remember { mutableStateOf<DealerSearch.Place?>(null) }
    var code by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var roadBlock by remember { mutableStateOf(false) }

    fun demo() {
        settings.salespersonName = name.trim()
        settings.startDemo()
        onClose()
    }

    Column(
        Modifier.fillMaxSize().background(colors.background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        val store = picked
        if (roadBlock && store != null) {
            RoadBlockContent(store.name, onPickAnother = { roadBlock = false; picked = null; code = "" }, onDemo = ::demo)
            return@Column
        }
        Text("Set up your store", color = colors.ink, style = Type.largeTitle)
        if (settings.storeTurnedOff.isNotEmpty()) {
            Text(
                "${settings.storeTurnedOff} has been turned off. Enter your store's new code, or pick another store.",
                color = DC.coral, style = Type.subheadline, modifier = Modifier.card(),
            )
        }
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Your name") }, singleLine = true)
        if (finishOnly) {
            PrimaryButton("Done") {
                if (name.isBlank()) note = "Enter your name first." else {
                    settings.salespersonName = name.trim(); settings.didSetUpDealer = true; onClose()
                }
            }
        } else if (store == null) {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Dealership name") }, singleLine = true)
            PrimaryButton("Find my dealership", loading = busy) {
                busy = true; note = ""
                scope.launch {
                    places = DealerSearch.search(query)
                    if (places.isEmpty()) note = "No dealership found for \"${query.trim()}\"."
                    busy = false
                }
            }
            for (p in places) {
                Column(Modifier.fillMaxWidth().card(14.dp).bouncyClick { picked = p; note = "" }) {
                    Text(p.name, color = colors.ink, style = Type.headline)
                    if (p.address.isNotEmpty()) Text(p.address, color = colors.secondary, style = Type.footnote)
                }
            }
            SoftButton("Try the demo store", DC.coral, icon = carSide, onClick = ::demo)
        } else {
            Text(store.name, color = colors.ink, style = Type.title3)
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Store code") }, singleLine = true)
            PrimaryButton("Unlock", loading = busy) {
                when {
                    name.isBlank() -> note = "Enter your name first."
                    code.isBlank() -> note = "Enter your store code."
                    else -> {
                        busy = true; note = ""
                        scope.launch {
                            when (val r = StoreAccess.unlock(code)) {
                                is StoreAccess.Result.Unlocked -> {
                                    settings.salespersonName = name.trim()
                                    settings.dealerName = r.store.name.ifEmpty { store.name }
                                    settings.dealerWebsite = r.store.website.ifEmpty { store.website }
                                    settings.dealerPlatform = r.store.platform
                                    settings.storeCode = StoreAccess.clean(code) ?: code
                                    settings.storeTurnedOff = ""
                                    settings.didSetUpDealer = true
                                    onClose()
                                }
                                StoreAccess.Result.NotFound -> roadBlock = true
                                StoreAccess.Result.Offline -> note = "You're offline. Check your connection and try again."
                            }
                            busy = false
                        }
                    }
                }
            }
            SoftButton("Pick another store", DC.sky) { picked = null; code = "" }
        }
        if (note.isNotEmpty()) Text(note, color = DC.coral, style = Type.subheadline)
    }
}
