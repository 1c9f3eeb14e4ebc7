/*
 * Holds the app's settings as properties that Compose can observe and that are saved to
 * SharedPreferences. Each delegate reads its key once when it is built, keeps the value in a
 * mutableStateOf, and returns that state on reads. On a write, the delegate updates the state and
 * then saves to prefs. The other-stores list is kept as one encoded string: it is decoded on every
 * read of otherStoreList and re-encoded by the add and remove methods. Recent vehicles go through
 * Vehicle's JSON helpers.
 */
package app.obnovio

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.obnovio.model.Vehicle
import app.obnovio.services.DealerSiteReader
import kotlin.reflect.KProperty

/**
 * App-wide settings, persisted to SharedPreferences and observable by Compose.
 */
class AppSettings(private val prefs: SharedPreferences) {

    /**
     * The key is read only at construction, so a later change to the same key made directly
     * through prefs is not seen by this property.
     */
    inner class BoolPref(private val key: String, def: Boolean) {
        private val state = mutableStateOf(prefs.getBoolean(key, def))
        operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = state.value
        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            // The state is set first, so readers in composition see the new value at once; apply()
            // queues the disk write without blocking the caller.
            state.value = value; prefs.edit().putBoolean(key, value).apply()
        }
    }
    inner class FloatPref(private val key: String, def: Float) {
        private val state = mutableStateOf(prefs.getFloat(key, def))
        operator fun getValue(thisRef: Any?, property: KProperty<*>): Float = state.value
        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Float) {
            state.value = value; prefs.edit().putFloat(key, value).apply()
        }
    }
    inner class StringPref(private val key: String, def: String) {
        /**
         * getString is typed as nullable, so the elvis falls back to def and keeps the property
         * non-null.
         */
        private val state = mutableStateOf(prefs.getString(key, def) ?: def)
        operator fun getValue(thisRef: Any?, property: KProperty<*>): String = state.value
        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            state.value = value; prefs.edit().putString(key, value).apply()
        }
    }

    var storeTurnedOff by StringPref("storeTurnedOff", "")

    // ── Dealer ─────────────────────────────────────────────────────────────
    var demoMode by BoolPref("demoMode", false)

    var sendWith by StringPref("sendWith", "matador")

    var dealerName by StringPref("dealerName", "")

    var installId by StringPref("installId", "")

    var dealerWebsite by StringPref("dealerWebsite", "")

    var salespersonName by StringPref("salespersonName", "")

    var dealerPlatform by StringPref("dealerPlatform", "")

    /** Other stores as "name|website|platform" entries joined by "\n". */
    var otherStores by StringPref("otherStores", "")

    var didSetUpDealer by BoolPref("didSetUpDealer", false)

    var storeCode by StringPref("storeCode", "")

    /**
     * This is plain Compose state with no pref behind it, so it is not persisted and starts as
     * null for each new AppSettings.
     */
    var pendingJoinCode by mutableStateOf<String?>(null)

    var inventoryFeedURL by StringPref("inventoryFeedURL", "")

    /** Switches to the demo store and marks the dealer as set up. */
    fun startDemo() {
        // Sets the demo store's name and blanks its website and platform, then sets
        // didSetUpDealer; storeTurnedOff is reset to empty.
        demoMode = true
        dealerName = "LotTake Demo Store"
        dealerWebsite = ""
        dealerPlatform = ""
        storeTurnedOff = ""
        didSetUpDealer = true
    }

    /** One entry of [otherStores]. */
    data class Store(val name: String, val website: String, val platform: String)

    /** Decoded other-stores list (may be empty). */
    val otherStoreList: List<Store>
        get() = otherStores.split("\n").mapNotNull { line ->
            val p = line.split("|")
            /**
             * An entry needs a non-empty website in the second field; the platform is optional.
             * Example: "Lot A|lota.com" gives Store("Lot A", "lota.com", ""), while "Lot A|" is
             * dropped. An empty otherStores splits to [""], which has one part, so the list is
             * empty.
             */
            if (p.size >= 2 && p[1].isNotEmpty()) Store(p[0], p[1], p.getOrElse(2) { "" }) else null
        }

    /** Adds a store, replacing any with the same normalized website; ignores empty or own-dealer sites. */
    fun addOtherStore(name: String, website: String, platform: String) {
        val key = DealerSiteReader.normalize(website)
        if (key.isEmpty() || key == DealerSiteReader.normalize(dealerWebsite)) return
        // The new store is appended after the filtered list, so re-adding a known website replaces
        // the old entry and moves it to the end.
        val updated = otherStoreList.filter { DealerSiteReader.normalize(it.website) != key } + Store(name, website, platform)
        otherStores = updated.joinToString("\n") { "${it.name}|${it.website}|${it.platform}" }
    }

    fun removeOtherStore(website: String) {
        val key = DealerSiteReader.normalize(website)
        // Matches by normalized website. If nothing matches, the same list is written back
        // unchanged.
        val updated = otherStoreList.filter { DealerSiteReader.normalize(it.website) != key }
        otherStores = updated.joinToString("\n") { "${it.name}|${it.website}|${it.platform}" }
    }

    // ── Teleprompter ───────────────────────────────────────────────────────
    var prompterSpeed by FloatPref("prompterSpeedV2", 12f)
    var prompterFontSize by FloatPref("prompterFontSize", 30f)
    var talkingPoints by BoolPref("talkingPoints", true)
    var prompterMode by StringPref("prompterMode", "voice")
    var classicPrompter by BoolPref("classicPrompter", false)
    val captionsOn: Boolean
        get() = false

    // ── General ────────────────────────────────────────────────────────────
    var walkMode by StringPref("walkMode", "quick")
    var recentVehicles by StringPref("recentVehicles", "[]")   // JSON list of saved recents

    /**
     * A count kept in a FloatPref because only Bool, Float and String delegates exist here.
     */
    var pauseTipShownCount by FloatPref("pauseTipShownCount", 0f)

    var closer by StringPref("closer", "testDrive")
    var showShotGuide by BoolPref("showShotGuide", true)
    var showTips by BoolPref("showTips", true)

    var carMemory by StringPref("carMemory", "{}")

    var recentCustomers by StringPref("recentCustomers", "[]")

    var usageLog by StringPref("usageLog", "[]")

    var introFullPlayedOn by StringPref("introFullPlayedOn", "")

    /** Recent vehicles; only the first 8 are stored. */
    var recents: List<Vehicle>
        get() = Vehicle.listFromJson(recentVehicles)
        set(value) { recentVehicles = Vehicle.listToJson(value.take(8)) }
}
