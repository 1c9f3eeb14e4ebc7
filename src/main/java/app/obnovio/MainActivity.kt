/*
 * Hosts the app's single activity and its Compose root. A saveable flag keeps the launch intro on
 * screen until its onDone callback clears it, and then ObnoVioRoot takes over. The root holds
 * which screen is open as a few remembered state variables, derives one Screen value from them in
 * a fixed priority order, and lets AnimatedContent switch screens with direction-aware slides. On
 * first composition, two effects log the app opening, refresh remote rules, tidy saved settings
 * and re-check the store code, which can clear didSetUpDealer and send the user back to dealer
 * setup.
 */
package app.obnovio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.obnovio.model.Vehicle
import app.obnovio.services.DealerSiteReader
import app.obnovio.services.RecentCustomers
import app.obnovio.services.RemoteRules
import app.obnovio.services.StoreAccess
import app.obnovio.services.Usage
import app.obnovio.ui.DealerSetupScreen
import app.obnovio.ui.HomeScreen
import app.obnovio.ui.LaunchIntro
import app.obnovio.ui.ObnoVioTheme
import app.obnovio.ui.SettingsScreen
import app.obnovio.ui.VehicleScriptScreen
import app.obnovio.ui.VinScannerScreen
import app.obnovio.ui.VehicleStateSaver

/** Shows the launch intro once, then the app. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The settings instance comes from the application object, and every screen below is
        // handed this same reference.
        val settings = (application as ObnoVioApp).settings
        setContent {
            ObnoVioTheme {
                // Because the flag is saveable, the intro does not replay after a configuration
                // change or a restored activity.
                var intro by rememberSaveable { mutableStateOf(true) }
                if (intro) LaunchIntro(onDone = { intro = false }, settings = settings) else ObnoVioRoot(settings)
            }
        }
    }
}

@Composable
private fun ObnoVioRoot(settings: AppSettings) {
    // A Vehicle needs the custom VehicleStateSaver to be saveable, and a non-null car is what
    // selects the car screen.
    var car by rememberSaveable(saver = VehicleStateSaver) { mutableStateOf<Vehicle?>(null) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showScanner by rememberSaveable { mutableStateOf(false) }
    // Holds a captured VIN until HomeScreen calls onScannedVINConsumed, so a scan is not lost
    // across recreation.
    var scannedVIN by rememberSaveable { mutableStateOf<String?>(null) }
    // A recent contact chosen to follow up on.
    var followUp by remember { mutableStateOf<RecentCustomers.Entry?>(null) }

    // With a Unit key, each effect runs once when ObnoVioRoot enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        Usage.log(settings, Usage.Event.APP_OPENED)
        RemoteRules.refresh()
    }
    LaunchedEffect(Unit) {
        // Replace "ObnoVio" in the saved dealer name with "LotTake".
        if (settings.dealerName.contains("ObnoVio")) {
            settings.dealerName = settings.dealerName.replace("ObnoVio", "LotTake")
        }
        RecentCustomers.purgeOld(settings)
        // Only a dealer that has finished setup has a store code worth re-checking.
        if (!settings.didSetUpDealer) return@LaunchedEffect
        // Re-check the saved store code and refresh the website/platform from the
        // store record; an unknown or missing code turns the store off.
        if (settings.demoMode) return@LaunchedEffect // demo store: no code to check
        val code = settings.storeCode
        // An empty code counts as deactivated straight away, without calling StoreAccess.
        var deactivated = code.isEmpty()
        if (!deactivated) {
            // Unlocked syncs website and platform, NotFound turns the store off, and Offline
            // leaves everything untouched, so a lack of network never deactivates a store.
            when (val result = StoreAccess.unlock(code)) {
                is StoreAccess.Result.Unlocked -> {
                    val store = result.store
                    // Comparing normalized forms stops a stored address that differs only in ways
                    // normalize ignores from being overwritten. An empty store website never
                    // clears the saved one.
                    if (store.website.isNotEmpty() &&
                        DealerSiteReader.normalize(store.website) !=
                        DealerSiteReader.normalize(settings.dealerWebsite)
                    ) {
                        settings.dealerWebsite = store.website
                    }
                    if (store.platform.isNotEmpty() && store.platform != settings.dealerPlatform) {
                        settings.dealerPlatform = store.platform
                    }
                }
                StoreAccess.Result.NotFound -> deactivated = true
                StoreAccess.Result.Offline -> Unit // offline: keep the current settings
            }
        }
        if (deactivated) {
            // Records the store name, or "Your store" when no name is saved, and clearing
            // didSetUpDealer routes the root to dealer setup below.
            settings.storeTurnedOff = settings.dealerName.ifEmpty { "Your store" }
            settings.didSetUpDealer = false
        }
    }

    // While setup is unfinished, this gate replaces all navigation, and the early return skips
    // AnimatedContent entirely.
    if (!settings.didSetUpDealer) {
        DealerSetupScreen(
            settings = settings,
            finishOnly = false,
            onClose = { car = null; showSettings = false },
        )
        return
    }

    // The order sets priority. For example, with car set and showSettings true, the car screen
    // shows, and closing it reveals settings.
    val screen = when {
        showScanner -> Screen(ScreenKind.SCANNER, null)
        car != null -> Screen(ScreenKind.CAR, car)
        showSettings -> Screen(ScreenKind.SETTINGS, null)
        else -> Screen(ScreenKind.HOME, null)
    }

    // Keying by kind means a new Screen of the same kind, such as a different car, updates in
    // place without a transition.
    AnimatedContent(
        targetState = screen,
        contentKey = { it.kind },
        label = "screen",
        transitionSpec = {
            // Moving to an equal or deeper screen slides in from the right;
            // going back slides the other way.
            val forward = targetState.kind.depth >= initialState.kind.depth
            val transform = if (forward) {
                // The entering screen starts a full width to the right, and the old one drifts
                // left by a quarter. At 1080 px wide, the new screen enters from 1080 and the old
                // one exits to -270.
                slideInHorizontally(animationSpec = tween(380, easing = FastOutSlowInEasing)) { w -> w } +
                    fadeIn(tween(280, easing = FastOutSlowInEasing)) togetherWith
                    slideOutHorizontally(animationSpec = tween(380, easing = FastOutSlowInEasing)) { w -> -w / 4 } +
                    fadeOut(tween(280, easing = FastOutSlowInEasing))
            } else {
                // This mirrors the forward case: the entering screen comes from a quarter width to
                // the left, and the old one leaves a full width to the right.
                slideInHorizontally(animationSpec = tween(380, easing = FastOutSlowInEasing)) { w -> -w / 4 } +
                    fadeIn(tween(280, easing = FastOutSlowInEasing)) togetherWith
                    slideOutHorizontally(animationSpec = tween(380, easing = FastOutSlowInEasing)) { w -> w } +
                    fadeOut(tween(280, easing = FastOutSlowInEasing))
            }
            // The entering screen is drawn on top when moving forward.
            transform.targetContentZIndex = if (forward) 1f else 0f
            transform
        },
    ) { target ->
        when (target.kind) {
            // The BackHandler is composed only while the scanner is shown, so it stops
            // intercepting back once the scanner closes.
            ScreenKind.SCANNER -> {
                // Device back on the scanner closes it.
                BackHandler { showScanner = false }
                // On capture, the scanner closes and the VIN is stored. With car still null, the
                // screen falls back to home, which receives scannedVIN.
                VinScannerScreen(
                    onCaptured = { vin -> showScanner = false; scannedVIN = vin },
                    onClose = { showScanner = false },
                )
            }
            // Reading target.car rather than the car state lets the exiting screen keep its
            // vehicle while it animates out after car is cleared.
            ScreenKind.CAR -> target.car?.let { d ->
                VehicleScriptScreen(
                    settings = settings,
                    car = d,
                    onClose = { car = null; followUp = null },
                    followUpName = followUp?.customer.orEmpty(),
                    followUpInterests = followUp?.interests ?: emptySet(),
                    followUpCloser = followUp?.closer,
                )
            }
            ScreenKind.SETTINGS -> SettingsScreen(
                settings = settings,
                onClose = { showSettings = false },
            )
            ScreenKind.HOME -> HomeScreen(
                settings = settings,
                onPick = { car = it },
                onSettings = { showSettings = true },
                onScanVIN = { showScanner = true },
                scannedVIN = scannedVIN,
                onScannedVINConsumed = { scannedVIN = null },
                // Opens the entry's car together with its follow-up details.
                onFollowUp = { entry ->
                    followUp = entry
                    car = entry.car
                },
            )
        }
    }
}
