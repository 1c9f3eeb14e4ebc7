// Stand-in for Compose Android's resource font: reads the font resource's bytes through the
// application's Resources and hands them to the desktop Font.
@file:JvmName("ResourceFontKt")

package androidx.compose.ui.text.font

import android.app.ActivityThread

fun Font(resId: Int, weight: FontWeight = FontWeight.Normal): Font {
    val resources = ActivityThread.currentApplication().resources
    val bytes = resources.openRawResource(resId).use { it.readBytes() }
    return androidx.compose.ui.text.platform.Font(resources.getResourceEntryName(resId), bytes, weight)
}
