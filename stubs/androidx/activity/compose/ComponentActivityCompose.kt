// Stand-in for androidx.activity.compose: setContent keeps the content, inside LocalContext, on
// the activity; BackHandler answers the activity's back press while it is composed.
@file:JvmName("ComponentActivityComposeKt")

package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = { CompositionLocalProvider(LocalContext provides this) { content() } }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as? ComponentActivity ?: return
    val current = rememberUpdatedState(onBack)
    DisposableEffect(activity, enabled) {
        val handler = { current.value() }
        if (enabled) activity.backHandlers.add(handler)
        onDispose { activity.backHandlers.remove(handler) }
    }
}
