package app.obnovio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Tracks each vertical drag on the slider, updating the value from the finger's
 * y position, and gives a haptic tick when the finger lifts.
 */
internal suspend fun PointerInputScope.trackSliderDrag(
    haptics: HapticFeedback,
    onValueState: State<(Float) -> Unit>,
    hPx: Float,
    range: ClosedFloatingPointRange<Float>,
    dragging: MutableState<Boolean>,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        dragging.value = true
        // The value jumps to the touch point on the first down, before any movement.
        updateSliderValue(hPx, onValueState, range, down.position.y)
        while (true) {
            val event = awaitPointerEvent()
            // An event with no changes ends the drag as if the finger lifted.
            val change = event.changes.firstOrNull() ?: break
            if (!change.pressed) break
            updateSliderValue(hPx, onValueState, range, change.position.y)
            // Consuming each move keeps parent scroll handlers from also acting on the drag.
            change.consume()
        }
        dragging.value = false
        // Runs once per gesture, after the finger lifts, not on every move.
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
}

/** The prompter's speed slider, darker while dragged: drag up for faster. */
internal fun Modifier.speedSlider(haptics: HapticFeedback, onValueState: State<(Float) -> Unit>, dragging: MutableState<Boolean>) =
    background(Color.Black.copy(alpha = if (dragging.value) 0.5f else 0.25f), CircleShape)
        .pointerInput(Unit) { trackSliderDrag(haptics, onValueState, size.height.toFloat(), 2f..40f, dragging) }

/** Sets the value for a finger at [y] on a slider [hPx] tall: the top is the range's end, the bottom its start. */
internal fun updateSliderValue(
    hPx: Float,
    onValueState: State<(Float) -> Unit>,
    range: ClosedFloatingPointRange<Float>,
    y: Float,
) {
    val f = 1f - (y / hPx).coerceIn(0f, 1f)
    onValueState.value(range.start + f * (range.endInclusive - range.start))
}
