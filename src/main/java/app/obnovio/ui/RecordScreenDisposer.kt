package app.obnovio.ui

import android.view.View

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import app.obnovio.services.MicCapture
import app.obnovio.services.VoskFeed

/**
 * Lets the screen turn off again, shows the system bars and releases the recording,
 * speech feed, microphone and camera when the record screen leaves composition.
 */
class RecordScreenDisposer(
    private val decorView: View,
    private val bars: WindowInsetsControllerCompat?,
    private val recording: MutableState<Recording?>,
    private val feed: MutableState<VoskFeed?>,
    private val mic: MutableState<MicCapture?>,
    private val cameras: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        decorView.keepScreenOn = false
        bars?.show(WindowInsetsCompat.Type.systemBars())
        // Each release step skips a null value, so disposing before the camera or mic exists is
        // harmless.
        recording.value?.stop(); feed.value?.cancel()
        // The microphone stops on a new thread, so dispose does not wait for it and the camera may
        // be unbound first.
        mic.value?.let { Thread(RecordScreenMicStopper(it)).start() }
        cameras.value?.unbindAll()
    }
}
