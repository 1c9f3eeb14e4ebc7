package app.obnovio.ui

import app.obnovio.services.MicCapture
import app.obnovio.services.VoskFeed

import java.io.File

import kotlin.jvm.internal.Ref

/**
 * Stops the microphone, stores the words the speech feed heard in [heard] and
 * muxes the recorded audio into [joined].
 */
internal fun toggleRecordingOk(
    thisMic: MicCapture,
    heard: Ref.ObjectRef<List<VoskFeed.Word>>,
    thisFeed: VoskFeed?,
    file: File,
    dir: File,
    stamp: Long,
    lead: Long,
    joined: File
): Boolean {
    thisMic.stop()
    // A null feed leaves heard as an empty list.
    heard.element = thisFeed?.finish() ?: emptyList()
    // A negative lead is clamped to zero, and the audio is read from walkaround-<stamp>.m4a in
    // dir.
    return MicCapture.mux(file, File(dir, "walkaround-" + stamp + ".m4a"), Math.max(0L, lead), joined)
}
