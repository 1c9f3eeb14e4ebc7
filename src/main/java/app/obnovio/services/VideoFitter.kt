package app.obnovio.services

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Make it fit to send — shrink a saved video to a size the user's texting
 * tool can actually accept, while keeping the FULL 1080p frame (the ONLY
 * thing that touches quality is the bitrate).
 */
object VideoFitter {

    /** Shrink `file` so it fits under [maxBytes]. Returns the ORIGINAL file
     *  untouched if it's already under the cap, the fitted copy when it
     *  shrinks, or null if the duration can't be read, the shrink failed or the copy is still
     *  over the cap (never silently ships an oversized file's same-size twin). */
    suspend fun fit(context: Context, file: File, maxBytes: Long): File? {
        // A file exactly at the cap counts as fitting.
        if (file.length() <= maxBytes) return file
        val seconds = withContext(Dispatchers.IO) {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(file.path)
                (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000.0
            } catch (_: Exception) { 0.0 } finally { r.release() }
        }
        // A zero duration means the retriever failed or returned nothing, and it would make the
        // bitrate divide by zero.
        if (seconds <= 0) return null

        // Bitrate that lands just under the cap, with room for audio
        // (64k on the tight 5 MB bucket, 128k on Matador's ~19 MB).
        // Resolution + fps untouched.
        val audio = if (maxBytes < 10_000_000) 64_000.0 else 128_000.0
        // Worked example for OTHER on a 60 s clip: 4,700,000 × 8 × 0.93 / 60 − 64,000 ≈ 518,800
        // bps. The 0.93 keeps 7% headroom under the cap, and the result never drops below 250
        // kbps.
        val videoBps = max(250_000.0, (maxBytes * 8 * 0.93) / seconds - audio).toInt()

        // The timestamp keeps each fitted copy from overwriting an earlier one in the source's
        // folder.
        val out = File(file.parentFile, "obnovio-fit-${System.currentTimeMillis()}.mp4")
        // The Transformer is built and started on Main so it has a Looper thread, and its listener
        // callbacks arrive there.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<File?> { cont ->
                val factory = DefaultEncoderFactory.Builder(context.applicationContext)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder().setBitrate(videoBps).build(),
                    ).build()
                val transformer = Transformer.Builder(context.applicationContext)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(factory)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            // A copy still over the cap (the 250 kbps floor on a long clip) doesn't
                            // fit, so it is removed and null reported.
                            val fits = out.length() <= maxBytes
                            if (!fits) out.delete()
                            // isActive stops a second resume, or one after the caller cancelled.
                            if (cont.isActive) cont.resume(if (fits) out else null)
                        }
                        override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                            // A failed export may leave a partial file, so it is removed before
                            // reporting null.
                            out.delete()
                            if (cont.isActive) cont.resume(null)
                        }
                    })
                    .build()
                transformer.start(MediaItem.fromUri(Uri.fromFile(file)), out.path)
                // A cancelled caller stops the export and drops its partial file.
                cont.invokeOnCancellation { transformer.cancel(); out.delete() }
            }
        }
    }

    enum class SendWith(
        val raw: String,
        val title: String,
        val maxBytes: Long?,
        val buttonLabel: String,
    ) {
        MATADOR("matador", "Matador", 19_000_000, "Make it fit to send (still 1080p)"),
        /**
         * A null maxBytes means no shrinking, so the button label is empty.
         */
        MESSAGES("messages", "Messages (my phone)", null, ""),
        OTHER("other", "Other texting tool", 4_700_000, "Make it fit to send (under 5 MB)");

        val footer: String get() = when (this) {
            MATADOR -> "Matador takes videos up to 20 MB. Longer videos get a \"Make it fit\" button that keeps them 1080p."
            MESSAGES -> "Sends full quality, no shrinking. Texts to iPhones from Android can get squeezed by the carrier."
            OTHER -> "Most texting tools cap videos at 5 MB, so longer videos lose quality. Keep these under a minute for the best look."
        }

        companion object {
            /**
             * An unknown or empty raw value falls back to MATADOR.
             */
            fun from(raw: String) = entries.firstOrNull { it.raw == raw } ?: MATADOR
        }
    }
}
