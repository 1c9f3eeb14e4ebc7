// Stand-in for androidx.media3.effect: the overlay types the caption burn builds. The ffmpeg
// hand-on of the Transformer stand-in does not draw overlays.
@file:JvmName("Media3EffectStub")

package androidx.media3.effect

import android.graphics.Bitmap

abstract class BitmapOverlay {
    abstract fun getBitmap(presentationTimeUs: Long): Bitmap
}

class OverlayEffect(val overlays: List<BitmapOverlay>)
