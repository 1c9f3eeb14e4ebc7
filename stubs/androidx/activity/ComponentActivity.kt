// Stand-in for androidx.activity's ComponentActivity: an Activity that keeps the Compose content
// set on it for the host to show, and hands the back press to the innermost BackHandler.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
    val backHandlers = ArrayList<() -> Unit>()

    @Deprecated("Android's own back press")
    override fun onBackPressed() {
        backHandlers.lastOrNull()?.invoke() ?: @Suppress("DEPRECATION") super.onBackPressed()
    }
}
