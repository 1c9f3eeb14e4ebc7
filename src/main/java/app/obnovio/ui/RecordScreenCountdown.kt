/*
 * Runs the pre-record countdown. It drives a shared nullable countdown state through 3, 2, 1 and
 * 0, then hands every piece of record-screen state to toggleRecording. Null in that state means no
 * countdown is in progress.
 */
package app.obnovio.ui

import android.content.Context

import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import app.obnovio.AppSettings
import app.obnovio.services.MicCapture
import app.obnovio.services.VoiceFollower
import app.obnovio.services.VoskFeed

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Counts down from three with a haptic tick per step, then starts the take.
 * Stops early if the countdown is cleared while waiting.
 */
internal suspend fun runCountdown(
    haptics: HapticFeedback,
    countdown: MutableState<Int?>,
    context: Context,
    isVoiceMode: Boolean,
    isReference: Boolean,
    settings: AppSettings,
    follower: VoiceFollower,
    spokenLines: List<String>,
    videoCapture: VideoCapture<Recorder>,
    isRecording: MutableState<Boolean>,
    voiceActive: MutableState<Boolean>,
    recording: MutableState<Recording?>,
    camGranted: MutableState<Boolean>,
    offset: MutableFloatState,
    saved: MutableState<Boolean>,
    lastClip: MutableState<File?>,
    plainClip: MutableState<File?>,
    captionedClip: MutableState<File?>,
    captionNote: MutableState<String?>,
    fitted: MutableState<Boolean>,
    voiceNote: MutableState<String?>,
    videoStartNanos: MutableState<Long>,
    micGranted: MutableState<Boolean>,
    mic: MutableState<MicCapture?>,
    speech: MutableState<VoskFeed?>,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    wrapCount: MutableIntState,
    elapsed: MutableFloatState,
    takeTime: MutableState<Long>,
    captioning: MutableState<Boolean>,
) {
    // i takes the values 3, 2 and 1, and each is held for 600 ms, so toggleRecording is reached
    // about 1.8 s after the call.
    var i = 3
    while (i > 0) {
        countdown.value = i
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        delay(600L)
        // If other code sets countdown to null during a wait, no take starts. The check runs only
        // after each delay, so a cancel during the last 600 ms still stops the call.
        if (countdown.value == null) return
        i--
    }
    // Zero is written before toggleRecording and kept through the 550 ms wait below, then cleared
    // to null.
    countdown.value = 0
    // Arguments are positional, so adding or reordering a parameter needs the same change in
    // toggleRecording's signature.
    toggleRecording(
        haptics, context, isVoiceMode, isReference, settings, follower, spokenLines, videoCapture,
        isRecording, voiceActive, recording, camGranted, offset, saved, lastClip, plainClip,
        captionedClip, captionNote, fitted, voiceNote, videoStartNanos, micGranted, mic, speech,
        scope, errorMessage, wrapCount, elapsed, takeTime, captioning
    )
    // Unlike the loop, this wait does not look for a cancel. Countdown ends as null whatever
    // happens.
    delay(550L)
    countdown.value = null
}
