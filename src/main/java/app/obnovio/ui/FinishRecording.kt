package app.obnovio.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.obnovio.AppSettings
import app.obnovio.services.Captioner
import app.obnovio.services.MicCapture
import app.obnovio.services.VoskFeed
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finish the clip once recording stops.
 *
 * Finishes the capture off the main thread, then burns captions onto the clip if
 * they are on and words were heard during this take.
 */
internal suspend fun finishRecording(
    dir: File,
    stamp: Long,
    file: File,
    settings: AppSettings,
    lead: Long,
    context: Context,
    mic: MicCapture,
    feed: VoskFeed?,
    // State
    speech: MutableState<VoskFeed?>,
    plainClip: MutableState<File?>,
    lastClip: MutableState<File?>,
    spokenLines: List<String>,
    captionedClip: MutableState<File?>,
    captionNote: MutableState<String?>,
    captioning: MutableState<Boolean>,
) {
    // The combined audio + video lands in one MP4. If that didn't come out,
    // the original file is the clip.
    val avFile = File(dir, "walkaround-$stamp-av.mp4")
    // finishCapture fills this in; it starts empty so a take where nothing is set gets no
    // captions.
    val heardWords = mutableListOf<VoskFeed.Word>()
    val mixed = withContext(Dispatchers.IO) {
        finishCapture(mic, heardWords, feed, file, dir, stamp, lead, avFile)
    }
    // The clip is set only after finishCapture returns, so state never points at a half-written
    // file.
    speech.value = null
    val clip = if (mixed) avFile else file
    plainClip.value = clip
    lastClip.value = clip

    // Captions need both the setting and at least one heard word; either missing still clears
    // captioning.
    if (!settings.captionsOn || heardWords.isEmpty()) {
        // Nothing to caption; the video stands on its own.
        if (settings.captionsOn) captionNote.value = "No words heard, so no captions this time."
        captioning.value = false
        return
    }

    // Shift word times (seconds) back by the lead (microseconds) onto video time;
    // times before the start clamp to zero.
    val leadSec = max(0L, lead) / 1_000_000.0
    val words = heardWords.map {
        Captioner.Phrase(it.text, max(0.0, it.start - leadSec), max(0.0, it.end - leadSec))
    }.filter { it.end > 0.05 }
    // Grouping words into phrases is CPU work, so it runs on Default rather than IO.
    val phrases = withContext(Dispatchers.Default) { captionPhrases(words, spokenLines) }
    // A null result means the burn failed, and the plain clip stays as lastClip.
    val captioned = Captioner.burn(context, clip, phrases)
    if (captioned != null) {
        captionedClip.value = captioned
        lastClip.value = captioned
    } else {
        captionNote.value = "Couldn't add captions this time."
    }
    captioning.value = false
}
