/*
 * Lets a CameraRolePill call be built as a value and rendered afterward. Invoking the object
 * inside composition emits the pill with the stored arguments.
 */
package app.obnovio.ui

import androidx.compose.runtime.Composable

/**
 * Holds every argument for one CameraRolePill call so it can be run later as a composable.
 */
class RecordScreenPill(
    private val index: Int,
    private val title: String,
    private val enabled: Boolean,
    private val visible: Boolean,
    private val onPrimary: () -> Unit,
    private val onSecondary: () -> Unit,
    private val subtitle: String,
    private val hint: String,
    private val highlighted: Boolean,
    private val onClose: () -> Unit,
    private val isRecording: Boolean,
    private val isReference: Boolean,
    private val camGranted: Boolean,
    private val caption: String,
    private val onAction: () -> Unit,
    private val tag: String,
    private val onSelect: (String) -> Unit,
    private val checked: Boolean,
    private val onFirst: () -> Unit,
    private val onSecond: () -> Unit,
    private val onThird: () -> Unit,
    private val width: Int,
    private val height: Int,
    private val padding: Int
) {

    /**
     * The invoke operator makes the object callable like a composable function, reusing the same
     * captured values and callbacks on each render.
     */
    @Composable
    operator fun invoke() {
        // Twenty-four arguments are forwarded positionally. Many share a type, such as the
        // Booleans, Ints and () -> Unit callbacks, so reordering them would compile but feed the
        // wrong parameters.
        CameraRolePill(index, title, enabled, visible, onPrimary, onSecondary, subtitle, hint, highlighted, onClose, isRecording, isReference, camGranted, caption, onAction, tag, onSelect, checked, onFirst, onSecond, onThird, width, height, padding)
    }
}
