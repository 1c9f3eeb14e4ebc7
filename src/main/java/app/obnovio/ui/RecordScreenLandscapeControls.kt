/*
 * Packs the arguments of one LandscapeShellControls call into an object so it can be rendered
 * later inside composition.
 */
package app.obnovio.ui

import androidx.compose.runtime.Composable

import app.obnovio.AppSettings

class RecordScreenLandscapeControls(
    private val items: List<String>,
    private val settings: AppSettings,
    private val onOpen: () -> Unit,
    private val expanded: Boolean,
    private val scale: Float,
    private val showHint: Boolean,
    private val onChange: (Float) -> Unit,
    private val onDrag: (Float) -> Unit,
    private val onRelease: (Float) -> Unit,
    private val onTap: () -> Unit,
    private val onDone: () -> Unit,
    private val options: Map<String, String>,
    private val cols: Int,
    private val rows: Int
) {

    @Composable
    operator fun invoke() {
        // Arguments are forwarded positionally. The three (Float) -> Unit callbacks share a type,
        // so swapping them would still compile.
        LandscapeShellControls(items, settings, onOpen, expanded, scale, showHint, onChange, onDrag, onRelease, onTap, onDone, options, cols, rows)
    }
}
