// Stand-in for androidx.activity's ComponentActivity: an Activity that keeps the Compose content
// set on it for the host to show, hands the back press to the innermost BackHandler and the
// answer to a permission request to the launcher that asked.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
    val backHandlers = ArrayList<() -> Unit>()
    val permissionRequests = HashMap<Int, (Array<out String>, IntArray) -> Unit>()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionRequests.remove(requestCode)?.invoke(permissions, grantResults)
    }

    @Deprecated("Android's own back press")
    override fun onBackPressed() {
        backHandlers.lastOrNull()?.invoke() ?: @Suppress("DEPRECATION") super.onBackPressed()
    }
}
