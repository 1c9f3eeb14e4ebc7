// Stand-in for what MediaMetadataRetriever reads from a video: a Robolectric shadow that hands
// on to Debian's ffprobe for the duration (ms), size and rotation. Registered in
// robolectric.properties.
package standin

import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Reads duration, width and height through ffprobe; rotation is always "0" and other keys give
 * null, unlike Android, which reads them from the file.
 */
@Implements(MediaMetadataRetriever::class)
class FfprobeMediaMetadataRetriever : ShadowMediaMetadataRetriever() {
    private var path: String? = null

    @Implementation
    override fun setDataSource(path: String) { this.path = path }

    @Implementation
    override fun extractMetadata(keyCode: Int): String? {
        val p = path ?: return null
        val entry = when (keyCode) {
            MediaMetadataRetriever.METADATA_KEY_DURATION -> "format=duration"
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> "stream=width"
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> "stream=height"
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> return "0"
            else -> return null
        }
        val out = try {
            ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry, "-of", "csv=p=0", p)
                .start().let { pr -> pr.inputStream.readBytes().toString(Charsets.UTF_8).trim().also { pr.waitFor() } }
        } catch (e: Exception) { return null }
        val v = out.lines().firstOrNull()?.toDoubleOrNull() ?: return null
        return if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) Math.round(v * 1000).toString() else v.toInt().toString()
    }
}
