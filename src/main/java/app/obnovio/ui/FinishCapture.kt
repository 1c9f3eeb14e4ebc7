package app.obnovio.ui

import app.obnovio.services.MicCapture
import app.obnovio.services.VoskFeed

import java.io.File

import kotlin.math.max

/**
 * Stops the microphone, stores the words the speech feed heard in [heard] and
 * muxes the recorded audio into [joined].
 */
internal fun finishCapture(
    mic: MicCapture,
    heard: MutableList<VoskFeed.Word>,
    feed: VoskFeed?,
    file: File,
    dir: File,
    stamp: Long,
    lead: Long,
    joined: File
): Boolean {
    mic.stop()
    // A null feed leaves heard empty.
    heard += feed?.finish().orEmpty()
    // A negative lead is clamped to zero, and the audio is read from walkaround-<stamp>.m4a in
    // dir.
    return MicCapture.mux(file, File(dir, "walkaround-$stamp.m4a"), max(0L, lead), joined)
}
