// Stand-in for androidx.core's window insets controller: shows and hides the system bars
// through the window's own controller.
@file:JvmName("WindowInsetsStub")

package androidx.core.view

import android.view.View
import android.view.Window

class WindowInsetsCompat {
    object Type {
        @JvmStatic
        fun systemBars(): Int = android.view.WindowInsets.Type.systemBars()
    }
}

class WindowInsetsControllerCompat(private val window: Window, view: View) {
    fun show(types: Int) { window.insetsController?.show(types) }
    fun hide(types: Int) { window.insetsController?.hide(types) }
}
