/*
 * Corrects timed transcription words against a script, groups them into short timed phrases, and
 * renders those phrases into a video. The intended flow is alignToScript, then phrases, then burn.
 * burn reads the source's size, rotation and bitrate, then runs a Media3 Transformer export. That
 * export uses a CaptionOverlay, which picks the phrase covering each frame's timestamp and draws
 * it. Phrase objects are mutable: alignToScript edits only copies it makes, and phrases() rewrites
 * the times of the phrases it creates.
 */
package app.obnovio.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.google.common.collect.ImmutableList
import java.io.File
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Burns word-synced captions into an MP4 using Media3. The export re-encodes
 * once at a video bitrate derived from the source.
 */
object Captioner {

    /**
     * Fields are var because alignToScript rewrites text and phrases() shifts start and end. Times
     * are in seconds, matching the seconds CaptionOverlay derives from presentation microseconds.
     */
    data class Phrase(var text: String, var start: Double, var end: Double)

    /**
     * Correct on-device transcription against the script that was being read.
     * Any word that lands close enough to a nearby script token is swapped for
     * the script's spelling (timing untouched). Numbers get a first pass:
     * contiguous runs of digit-only words (e.g. "3" "0" "5") are tried as a
     * whole against the script's numeric tokens. Words with no good match are
     * left alone.
     */
    fun alignToScript(words: List<Phrase>, script: List<String>): List<Phrase> {
        /**
         * Tokens keep their original casing and are the exact spelling written back into words.
         * Outer punctuation is trimmed and empty pieces are dropped.
         */
        val tokens = script
            .flatMap { it.split(Regex("\\s+")) }
            .map { it.trim('.', ',', '!', '?', ':', ';', '"', '(', ')') }
            .filter { it.isNotEmpty() }
        /**
         * Returns the caller's own list unchanged, not a copy, when there is nothing to align.
         */
        if (tokens.isEmpty() || words.isEmpty()) return words

        /**
         * Lowercases and keeps only letters and digits, so "Don't!" and "dont" share the key
         * "dont". Used for both heard words and script tokens.
         */
        fun key(s: String) = s.lowercase().filter { it.isLetterOrDigit() }
        val keys = tokens.map { key(it) }
        val numericKeys = keys.filter { it.isNotEmpty() && it.all { c -> c.isDigit() } }.toSet()

        // Pass 1: collapse runs of up to 4 digit-only words into a matching
        // numeric script token ("3" "0" "5" → "305").
        val collapsed = mutableListOf<Phrase>()
        var i = 0
        while (i < words.size) {
            var match: Pair<String, Int>? = null
            val k0 = key(words[i].text)
            // Only a digit-only word can start a number run.
            if (k0.isNotEmpty() && k0.all { it.isDigit() }) {
                var acc = k0
                var j = i + 1
                // Caps a run at 4 words. Later hits overwrite match, so the longest run found in
                // numericKeys wins. With "3" "0" "5" and script "305": "30" misses, and "305"
                // matches with span 3.
                while (j < words.size && (j - i) < 4) {
                    val kj = key(words[j].text)
                    if (kj.isEmpty() || !kj.all { it.isDigit() }) break
                    acc += kj
                    j++
                    if (acc in numericKeys) match = Pair(acc, j - i)
                }
            }
            // The merged phrase takes the joined digits as text, the first word's start and the
            // last word's end.
            match?.let { (spoken, span) ->
                collapsed.add(Phrase(spoken, words[i].start, words[i + span - 1].end))
                i += span
            } ?: run {
                // Copies so that pass 2's in-place text edits never touch the caller's Phrase
                // objects.
                collapsed.add(words[i].copy())
                i++
            }
        }

        // Pass 2: map each word onto the nearest unconsumed script token
        // (monotonic pointer — script order matches speaking order), swapping
        // spelling in place when similar enough.
        var ptr = 0
        for (w in collapsed) {
            val k = key(w.text)
            // Words with no letters or digits, and every word after the script runs out, are kept
            // unchanged.
            if (k.isEmpty() || ptr >= keys.size) continue

            var bestJ = -1
            var bestScore = 0.0
            // Looks at most 8 tokens ahead. A candidate must beat the best by more than 0.001, so
            // ties keep the earliest token.
            for (j in ptr until min(keys.size, ptr + 8)) {
                val s = similarity(k, keys[j])
                if (s > bestScore + 0.001) { bestScore = s; bestJ = j }
            }

            // similarity yields 1.0, 0.7, 0.0 or an edit ratio, and 0.6 is the cutoff. For
            // example, "dealer" against "dealers" scores 0.7 through the prefix rule and is
            // accepted.
            if (bestScore >= 0.6 && bestJ >= 0) {
                // An exact key match whose text already equals the token is left alone.
                if (bestScore < 1.0 || tokens[bestJ] != w.text) {
                    // Keep any trailing punctuation from what was heard.
                    var suffix = ""
                    // Finds the last character outside ".,!?" and keeps everything after it. For
                    // example, heard "cars," with token "Cars" becomes "Cars,".
                    for (idx in w.text.indices.reversed()) {
                        val c = w.text[idx]
                        if (c !in ".,!?") { suffix = w.text.substring(idx + 1); break }
                    }
                    w.text = tokens[bestJ] + suffix
                }
                // Consumes the token so it cannot match again. Tokens skipped between ptr and
                // bestJ are abandoned.
                ptr = bestJ + 1
            } else if (k.length >= 4) {
                // No good near match, but maybe it skipped ahead or repeats a
                // later script word — exact-only catch-up.
                val j = (ptr until min(keys.size, ptr + 60)).firstOrNull { keys[it] == k }
                // Only moves the pointer forward. The word's text stays as heard.
                if (j != null) ptr = j + 1
            }
        }
        /**
         * May be shorter than the input when digit runs were merged.
         */
        return collapsed
    }

    // Cheap similarity for script words: exact = 1, same 3-char prefix and
    // similar length = 0.7, else edit-distance ratio. Words shorter than 4
    // characters only match exactly.
    private fun similarity(a: String, b: String): Double {
        if (a == b) return 1.0
        // Short words therefore score 0.0 unless identical, which is below the 0.6 cutoff.
        if (a.length < 4 || b.length < 4) return 0.0
        if (a.take(3) == b.take(3) && abs(a.length - b.length) <= 2) return 0.7
        // The distance is divided by the longer length. For example, a distance of 2 between two
        // 8-character keys gives 0.75.
        val d = VoiceFollower.distance(a, b).toDouble()
        return 1.0 - d / max(a.length, b.length)
    }

    /** Group timed words into short on-screen phrases (≤6 words, ≤2.4 s, or gap-broken). */
    fun phrases(words: List<Phrase>): List<Phrase> {
        val out = ArrayList<Phrase>()
        val cur = ArrayList<Phrase>()
        for (w in words) {
            val last = cur.lastOrNull()
            if (last != null) {
                val gap = w.start - last.end
                val span = w.end - cur.first().start
                // Closes the group before adding w if it already holds 6 words, if w would stretch
                // it past 2.4 s, or if the silence before w exceeds 0.6 s.
                if (cur.size >= 6 || span > 2.4 || gap > 0.6) {
                    flush(cur, out)
                }
            }
            cur.add(w)
        }
        // Flushes whatever group remains at the end.
        flush(cur, out)
        // Small readability lead-in.
        for (p in out) p.start = max(0.0, p.start - 0.12)

        // Each end gets 0.3 s of tail and lasts at least 0.8 s past start, clipped to the next
        // phrase's already-shifted start so phrases never overlap. The last phrase is capped at
        // end + 0.5. For example, start 1.0, end 1.2 and next 3.0 give min(max(1.5, 1.8), 3.0) =
        // 1.8.
        for (idx in out.indices) {
            val next = if (idx + 1 < out.size) out[idx + 1].start else out[idx].end + 0.5
            out[idx].end = min(max(out[idx].end + 0.3, out[idx].start + 0.8), next)
        }
        return out
    }

    /**
     * Joins texts with single spaces, spans from the first start to the last end, and clears cur
     * so the caller can keep filling it.
     */
    private fun flush(cur: MutableList<Phrase>, out: MutableList<Phrase>) {
        if (cur.isEmpty()) return
        out.add(Phrase(cur.joinToString(" ") { it.text }, cur.first().start, cur.last().end))
        cur.clear()
    }

    /**
     * Burn captions into [file]; returns the captioned MP4 (a new file), or
     * null when there are no phrases or the export fails.
     */
    suspend fun burn(context: Context, file: File, phrases: List<Phrase>): File? {
        // Returns early without reading or writing any file.
        if (phrases.isEmpty()) return null
        val (w, h, bitrate) = withContext(Dispatchers.IO) {
            val m = MediaMetadataRetriever()
            try {
                m.setDataSource(file.path)
                val width = m.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                )?.toIntOrNull() ?: 1080
                val height = m.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
                )?.toIntOrNull() ?: 1920
                val rotation = m.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
                )?.toIntOrNull() ?: 0
                val br = m.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_BITRATE
                )?.toIntOrNull() ?: 0
                // For 90 or 270 rotation, swaps width and height so the overlay matches the
                // displayed orientation.
                if (rotation == 90 || rotation == 270) Triple(height, width, br)
                else Triple(width, height, br)
            } catch (e: Exception) {
                // Any metadata failure falls back to 1080x1920 with an unknown bitrate of 0.
                Triple(1080, 1920, 0)
            } finally {
                // Runs in finally so the retriever is released on success and failure alike.
                m.release()
            }
        }

        val overlay = CaptionOverlay(phrases, w, h)
        // Writes beside the source under a timestamped name, so the source is never overwritten.
        val out = File(file.parentFile, "obnovio-captions-${System.currentTimeMillis()}.mp4")
        // Subtracts 128_000 from the container bitrate with a 6 Mbps floor, or uses 12 Mbps when
        // it is unknown. For example, 10_000_000 gives 9_872_000, and 5_000_000 gives 6_000_000.
        val videoBitrate = if (bitrate > 0) max(6_000_000, bitrate - 128_000) else 12_000_000

        // The Transformer is built and started on the main thread, and its listener callbacks
        // arrive on that thread.
        return withContext(Dispatchers.Main) {
            // Suspends until a listener callback resumes it. The isActive checks prevent a second
            // resume or a resume after cancellation.
            suspendCancellableCoroutine<File?> { cont ->
                val encoders = DefaultEncoderFactory.Builder(context.applicationContext)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder().setBitrate(videoBitrate).build()
                    )
                    .build()
                // No audio processors are added. The only video effect is the caption overlay.
                val item = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(file)))
                    .setEffects(
                        Effects(emptyList(), listOf(OverlayEffect(ImmutableList.of(overlay))))
                    )
                    .build()
                val transformer = Transformer.Builder(context.applicationContext)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setEncoderFactory(encoders)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            if (cont.isActive) cont.resume(out)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException
                        ) {
                            // Removes any partial output before reporting null.
                            out.delete()
                            if (cont.isActive) cont.resume(null)
                        }
                    })
                    .build()
                // Starts the export asynchronously, and the result arrives through the listener.
                transformer.start(item, out.path)
                // A cancelled caller stops the export and drops its partial file.
                cont.invokeOnCancellation { transformer.cancel(); out.delete() }
            }
        }
    }

    /** Draws the current phrase over each exported frame. Two alternating
     * bitmaps plus change detection avoid allocating a bitmap per frame. */
    class CaptionOverlay(
        private val phrases: List<Phrase>,
        private val w: Int,
        private val h: Int
    ) : BitmapOverlay() {
        /**
         * A transparent frame returned whenever no phrase covers the current time.
         */
        private val blank: Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        /**
         * Drawing alternates between the two buffers, so a new phrase never draws into the bitmap
         * handed out on the previous change.
         */
        private val buffers = arrayOf(
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888),
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        )
        private var which = 0
        /**
         * -2 differs from -1 (no phrase) and from every index, so the first call always evaluates
         * the frame.
         */
        private var shown = -2 // index of the phrase currently in `last`
        private var last: Bitmap = blank

        /**
         * 5.6% of width with a 22 px floor. For example, a width of 1080 gives about 60.5 px.
         */
        private val fontSize = max(22f, w * 0.056f)
        private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = fontSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        /**
         * An alpha of 153/255 makes a black box at about 60% opacity.
         */
        private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(153, 0, 0, 0) }

        override fun getBitmap(presentationTimeUs: Long): Bitmap {
            val t = presentationTimeUs / 1_000_000.0
            // Linear scan for the first phrase whose half-open [start, end) contains t.
            val idx = phrases.indexOfFirst { t >= it.start && t < it.end }
            // While the same phrase, or no phrase, stays active, the previous bitmap is reused
            // without redrawing.
            if (idx == shown) return last
            shown = idx
            if (idx < 0) {
                last = blank
                return last
            }
            which = 1 - which
            val bmp = buffers[which]
            bmp.eraseColor(Color.TRANSPARENT)
            val canvas = Canvas(bmp)

            // Wraps text at 84% of the frame width. For example, 1080 gives 907 px.
            val maxTextW = (w * 0.84f).toInt()
            val layout = StaticLayout(
                phrases[idx].text, paint, maxTextW,
                Layout.Alignment.ALIGN_CENTER, 1.05f, 0f, false
            )
            var textW = 0f
            // The box width comes from the widest wrapped line rather than maxTextW, so the box
            // hugs the text.
            for (ln in 0 until layout.lineCount) {
                textW = max(textW, layout.getLineWidth(ln))
            }
            val padX = fontSize * 0.55f
            val padY = fontSize * 0.3f
            val boxW = textW + padX * 2
            val boxH = layout.height + padY * 2
            val left = (w - boxW) / 2f
            // The box's bottom edge sits 20% of the height above the frame bottom. For example,
            // 1920 gives 1536.
            val bottom = h - h * 0.20f
            val top = bottom - boxH
            canvas.drawRoundRect(RectF(left, top, left + boxW, bottom), fontSize * 0.45f, fontSize * 0.45f, box)
            canvas.save()
            // Centers the maxTextW-wide layout horizontally. Its center-aligned lines then fall
            // inside the centered box, offset by padY from the box top.
            canvas.translate((w - maxTextW) / 2f, top + padY)
            layout.draw(canvas)
            canvas.restore()
            last = bmp
            return last
        }
    }
}
