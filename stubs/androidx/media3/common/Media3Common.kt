// Stand-in for androidx.media3.common (an encoder library): the media item and mime types that
// the Transformer stand-in hands on to Debian's ffmpeg.
@file:JvmName("Media3CommonStub")

package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val uri: Uri) {
    companion object {
        @JvmStatic
        fun fromUri(uri: Uri) = MediaItem(uri)
    }
}

object MimeTypes {
    const val VIDEO_H264 = "video/avc"
    const val AUDIO_AAC = "audio/mp4a-latm"
}
