// Stand-in for Compose Android's LocalContext: the activity that shows the content.
@file:JvmName("AndroidLocalContextKt")

package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext is not provided") }
