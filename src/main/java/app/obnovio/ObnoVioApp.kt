package app.obnovio

import android.app.Application
import android.content.Context

import app.obnovio.services.Browser
import app.obnovio.services.Cache
import app.obnovio.services.KeyValueStore
import app.obnovio.services.VoskEngine
import app.obnovio.web.WebViewPage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One-time app wiring: settings, the Cache store backed by prefs, and the headless Browser. */
class ObnoVioApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set first so anything reached later in onCreate can already read instance.
        instance = this
        val prefs = getSharedPreferences("obnovio", Context.MODE_PRIVATE)
        settings = AppSettings(prefs)

        Cache.store = object : KeyValueStore {
            override fun getString(key: String): String? = prefs.getString(key, null)
            override fun putString(key: String, value: String?) {
                // apply() writes to disk in the background, but a read from prefs right after
                // still sees the new value.
                prefs.edit().putString(key, value).apply()
            }
        }
        // just-in-time: the page is only created when the factory is invoked
        Browser.factory = { withContext(Dispatchers.Main) { WebViewPage(this@ObnoVioApp) } }

        // Start the offline speech model at launch when captions or voice prompting need it.
        if (settings.captionsOn || settings.prompterMode == "voice") VoskEngine.ensure(this)
    }

    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var settings: AppSettings
        private set

    companion object {
        lateinit var instance: ObnoVioApp
            private set
    }
}
