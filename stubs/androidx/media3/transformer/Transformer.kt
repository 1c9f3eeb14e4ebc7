// Stand-in for Media3's Transformer (an encoder): start() hands the export on to Debian's ffmpeg
// with the builder's mime types and video bitrate, off the main thread, and reports to the
// listeners on the main looper; cancel() stops ffmpeg, and no listener hears of that export.
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes

class VideoEncoderSettings private constructor(val bitrate: Int) {
    class Builder {
        private var bitrate = -1
        fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }
        fun build() = VideoEncoderSettings(bitrate)
    }
}

class DefaultEncoderFactory private constructor(val videoSettings: VideoEncoderSettings?) {
    /**
     * The context is ignored in this stub, unlike Media3, whose encoder factory uses it.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var settings: VideoEncoderSettings? = null
        fun setRequestedVideoEncoderSettings(settings: VideoEncoderSettings) = apply { this.settings = settings }
        fun build() = DefaultEncoderFactory(settings)
    }
}

class Effects(val audioProcessors: List<Any>, val videoEffects: List<Any>)

class EditedMediaItem private constructor(val mediaItem: MediaItem) {
    class Builder(private val mediaItem: MediaItem) {
        /**
         * The effects are dropped in this stub, unlike Media3, which applies them to the item
         * during the export.
         */
        fun setEffects(@Suppress("UNUSED_PARAMETER") effects: Effects) = this
        fun build() = EditedMediaItem(mediaItem)
    }
}

class Composition(val item: EditedMediaItem)
/**
 * Carries nothing in this stub, unlike Media3, whose ExportResult reports such things as the
 * duration and file size.
 */
class ExportResult
class ExportException(message: String) : Exception(message)

class Transformer private constructor(
    private val videoMime: String?,
    private val audioMime: String?,
    private val encoders: DefaultEncoderFactory?,
    private val listeners: List<Listener>,
) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var videoMime: String? = null
        private var audioMime: String? = null
        private var encoders: DefaultEncoderFactory? = null
        private val listeners = ArrayList<Listener>()
        fun setVideoMimeType(mime: String) = apply { videoMime = mime }
        fun setAudioMimeType(mime: String) = apply { audioMime = mime }
        fun setEncoderFactory(factory: DefaultEncoderFactory) = apply { encoders = factory }
        fun addListener(listener: Listener) = apply { listeners += listener }
        fun build() = Transformer(videoMime, audioMime, encoders, listeners.toList())
    }

    private var process: Process? = null
    private var cancelled = false

    fun start(item: MediaItem, path: String) = start(EditedMediaItem.Builder(item).build(), path)

    fun cancel() = synchronized(this) { cancelled = true; process?.destroy() }

    fun start(item: EditedMediaItem, path: String) {
        val main = Handler(Looper.getMainLooper())
        val composition = Composition(item)
        Thread {
            val cmd = mutableListOf("ffmpeg", "-y", "-loglevel", "error", "-i", item.mediaItem.uri.path!!)
            if (videoMime == MimeTypes.VIDEO_H264) cmd += listOf("-c:v", "libx264")
            encoders?.videoSettings?.bitrate?.takeIf { it > 0 }?.let { cmd += listOf("-b:v", "$it", "-maxrate", "$it", "-bufsize", "${it / 2}") }
            if (audioMime == MimeTypes.AUDIO_AAC) cmd += listOf("-c:a", "aac", "-b:a", "64k")
            cmd += path
            val ok = try {
                synchronized(this) { if (cancelled) null else ProcessBuilder(cmd).redirectErrorStream(true).start().also { process = it } }
                    ?.let { p -> p.inputStream.readBytes(); p.waitFor() == 0 } ?: false
            } catch (e: Exception) { false }
            main.post {
                if (synchronized(this) { cancelled }) return@post
                for (l in listeners) {
                    if (ok) l.onCompleted(composition, ExportResult())
                    else l.onError(composition, ExportResult(), ExportException("ffmpeg failed"))
                }
            }
        }.start()
    }
}
