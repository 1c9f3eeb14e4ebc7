/*
 * Captures microphone audio to an AAC MP4 file, and can later combine that file with a video
 * recording. start() creates the recorder, the encoder and the muxer in that order, releasing
 * whatever was already created if a later step fails, and then launches a worker thread. That
 * thread reads PCM chunks, feeds them to the encoder, optionally passes a 16 kHz copy to
 * speechSink, and drains encoded frames into the muxer. The muxer starts only once the encoder
 * reports its output format. stop() clears the shared running flag and waits for the thread, which
 * then sends end-of-stream, drains and releases everything.
 */
package app.obnovio.services

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer

/**
 * Records the microphone (camcorder audio source) to an AAC audio-only .m4a,
 * 48 kHz mono, on a background thread.
 *
 * The recorded file can afterwards be remuxed together with a video file
 * through [mux].
 *
 * PTS alignment: each input buffer is timestamped with its PCM sample
 * offset, so the encoder's own delay does not shift the audio.
 */
class MicCapture(private val outFile: File) {

    /**
     * Written by start and stop and polled by the worker loop, so volatile makes the stop request
     * visible across threads.
     */
    @Volatile private var running = false
    private var thread: Thread? = null

    /** System.nanoTime() at the moment recording started.
     *  Valid after [start] succeeds. */
    @Volatile var startNanos: Long = 0L
        private set

    /**
     * When set, each recorded chunk is also handed to the sink, downsampled
     * to 16 kHz mono s16, together with the number of valid bytes.
     * Null = only write the m4a file (the default).
     */
    @Volatile var speechSink: ((ByteArray, Int) -> Unit)? = null

    /**
     * Returns false if any setup step fails, and no thread is started in that case; returns true
     * once recording is running.
     */
    fun start(): Boolean {
        val sampleRate = RATE
        val chMask = AudioFormat.CHANNEL_IN_MONO
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, chMask, AudioFormat.ENCODING_PCM_16BIT)
        // A zero or negative value is an error code from getMinBufferSize, so recording cannot
        // start.
        if (minBuf <= 0) return false
        val rec: AudioRecord = try {
            AudioRecord(
                MediaRecorder.AudioSource.CAMCORDER, sampleRate, chMask,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 4096) * 4
            )
        } catch (e: Exception) {
            return false
        }
        // A recorder that failed to initialise must still be released.
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return false }

        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            // Each loop chunk is 4096 bytes, well under this limit.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        }
        val codec: MediaCodec = try {
            MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
        } catch (e: Exception) {
            rec.release()
            return false
        }

        val muxer: MediaMuxer = try {
            MediaMuxer(outFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            codec.release()
            rec.release()
            return false
        }

        // On failure, all three objects created so far are released.
        try { rec.startRecording() } catch (e: Exception) {
            codec.release()
            rec.release()
            muxer.release()
            return false
        }

        // Set before the thread starts so the loop's first check sees true.
        running = true
        startNanos = System.nanoTime()
        thread = Thread({ loop(rec, codec, muxer) }, "obnovio-mic").also { it.start() }
        return true
    }

    /**
     * Returns after at most 3 s even if the worker is still finishing; the worker does the
     * releasing, not this method.
     */
    fun stop() {
        running = false
        thread?.join(3000)
        thread = null
    }

    /**
     * Runs only on the worker thread and owns rec, codec and muxer until its finally block
     * releases them.
     */
    private fun loop(rec: AudioRecord, codec: MediaCodec, muxer: MediaMuxer) {
        // 4096 bytes is 2048 mono 16-bit samples, about 42.7 ms at 48 kHz.
        val buf = ByteArray(4096)
        // Scratch for the sink's 3:1 downsample (48 kHz → 16 kHz mono),
        // allocated once — not per chunk.
        val downBuf = ByteArray(buf.size / 3 + 6)
        // Counts 16-bit samples already queued, and is the basis of every input timestamp.
        var totalSamples = 0L
        var muxStarted = false
        var track = -1
        val info = MediaCodec.BufferInfo()

        // When not at end of stream it polls without waiting and returns at the first empty poll.
        // At end of stream it waits 10 ms per poll and gives up after 50 empty polls.
        fun drain(endOfStream: Boolean) {
            var idleTries = 0
            while (true) {
                val oi = codec.dequeueOutputBuffer(info, if (endOfStream) 10000L else 0L)
                when {
                    oi == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        if (!endOfStream) return
                        if (++idleTries > 50) return  // encoder won't cough up EOS; give up cleanly
                    }
                    // The muxer needs its track added before start, so this happens on the first
                    // format change only.
                    oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> if (!muxStarted) {
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start(); muxStarted = true
                    }
                    oi >= 0 -> {
                        val out = codec.getOutputBuffer(oi)
                        // Codec-config buffers are never written as samples; their data reaches
                        // the muxer through the output format.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0
                        // Output that arrives before the muxer has started is dropped.
                        if (out != null && info.size > 0 && muxStarted) {
                            out.position(info.offset); out.limit(info.offset + info.size)
                            muxer.writeSampleData(track, out, info)
                        }
                        codec.releaseOutputBuffer(oi, false)
                        // The end-of-stream flag means the encoder has finished, so draining
                        // stops.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
                    }
                }
            }
        }

        // Splits one chunk across as many input buffers as needed. Each dequeue waits up to 10 ms;
        // when none is free, draining output lets the encoder free one. After 200 misses the rest
        // of the chunk is dropped.
        fun feed(data: ByteArray, n: Int) {
            var off = 0
            var tries = 0
            while (off < n && tries < 200) {
                val ii = codec.dequeueInputBuffer(10000L)
                if (ii < 0) { drain(false); tries++; continue }
                val ib = codec.getInputBuffer(ii) ?: continue
                ib.clear()
                val len = minOf(ib.remaining(), n - off)
                ib.put(data, off, len)
                // PTS = sample offset → exact audio position regardless of encoder delay
                codec.queueInputBuffer(ii, 0, len, totalSamples * 1_000_000L / RATE, 0)
                // Two bytes per mono sample, so a 4096-byte chunk advances the count by 2048.
                totalSamples += (len / 2).toLong()
                off += len
            }
        }

        try {
            while (running) {
                val n = rec.read(buf, 0, buf.size)
                // Zero or negative results from read are skipped, and the flag is checked again.
                if (n <= 0) continue
                feed(buf, n)
                // Sink tee: 48 kHz mono s16 → 16 kHz mono s16 by averaging
                // each three samples.
                speechSink?.let { sink ->
                    var di = 0
                    var si = 0
                    // Only complete groups of three samples are converted; trailing bytes that do
                    // not fill a group are not passed on.
                    while (si + 5 < n) {
                        // Masking the low byte and shifting the sign-extended high byte gives a
                        // signed 16-bit value; for example, 0x00 and 0xFF decode to -256.
                        val s = ((buf[si].toInt() and 0xff) or (buf[si + 1].toInt() shl 8)) +
                            ((buf[si + 2].toInt() and 0xff) or (buf[si + 3].toInt() shl 8)) +
                            ((buf[si + 4].toInt() and 0xff) or (buf[si + 5].toInt() shl 8))
                        // Integer division truncates toward zero, so a sum of -7 gives -2.
                        val m = s / 3
                        // Written back little-endian, low byte first.
                        downBuf[di++] = (m and 0xff).toByte()
                        downBuf[di++] = ((m shr 8) and 0xff).toByte()
                        si += 6
                    }
                    try {
                        // The same buffer is reused for every chunk, so the sink must use or copy
                        // the data before it returns.
                        sink(downBuf, di)
                    } catch (_: Exception) {
                        // sink failures must not stop the m4a encode
                    }
                }
                // Draining after every chunk keeps output buffers flowing so feed rarely runs out
                // of input buffers.
                drain(false)
            }
            // EOS flush — feed an empty EOS buffer so the encoder drains & finalizes
            val ii = codec.dequeueInputBuffer(50000L)
            // The marker carries the timestamp just past the last queued sample.
            if (ii >= 0) codec.queueInputBuffer(ii, 0, 0, totalSamples * 1_000_000L / RATE,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
        } catch (e: Exception) {
            // any failure: still finalize below
        } finally {
            // Teardown order is recorder, then encoder, then muxer. The muxer is stopped only if
            // it was started, because MediaMuxer rejects stop before start.
            try { rec.stop() } catch (_: Exception) {}
            rec.release()
            try { codec.stop() } catch (_: Exception) {}
            codec.release()
            try { if (muxStarted) muxer.stop() } catch (_: Exception) {}
            try { muxer.release() } catch (_: Exception) {}
        }
    }

    companion object {
        /**
         * Used both as the capture rate and as the divisor when turning sample counts into
         * microseconds.
         */
        const val RATE = 48_000

        /**
         * Remuxes the first video track of [video] and the first audio track of
         * [audio] (if any) into [out]. Audio timestamps are shifted back by
         * [audioLeadUs]; audio samples that land before 0 or more than 100 ms
         * past the video's duration are dropped. Returns false on failure.
         */
        fun mux(video: File, audio: File, audioLeadUs: Long, out: File): Boolean {
            // Declared outside the try block so that the finally block can release them on every
            // path.
            val vEx = MediaExtractor(); val aEx = MediaExtractor(); var muxer: MediaMuxer? = null
            try {
                vEx.setDataSource(video.path); aEx.setDataSource(audio.path)
                val vt = (0 until vEx.trackCount).firstOrNull {
                    vEx.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
                } ?: return false
                val at = (0 until aEx.trackCount).firstOrNull {
                    aEx.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                }
                vEx.selectTrack(vt)
                val m = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                muxer = m
                val mr = MediaMetadataRetriever()
                // Clamp the audio track to the video duration (+100 ms tolerance).
                var audioEndUs = Long.MAX_VALUE
                try {
                    mr.setDataSource(video.path)
                    // Carry over the video's rotation.
                    m.setOrientationHint(
                        mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                            ?.toIntOrNull() ?: 0
                    )
                    // Duration is in milliseconds; for example, 10,000 ms gives an audio limit of
                    // 10,000,000 + 100,000 = 10,100,000 µs.
                    mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull()?.let { audioEndUs = it * 1000 + 100_000 }
                } catch (_: Exception) {
                } finally {
                    mr.release()
                }
                val vFormat = vEx.getTrackFormat(vt)
                val vIdx = m.addTrack(vFormat)
                var aIdx = -1
                // Both tracks are added before start, because MediaMuxer takes no tracks after
                // starting.
                if (at != null) { aEx.selectTrack(at); aIdx = m.addTrack(aEx.getTrackFormat(at)) }
                m.start()
                // Buffer at least 4 MB, larger if the track reports a bigger
                // max input size.
                val reported = if (vFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    // Uses 1 MiB when the format has no size hint.
                    vFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1 shl 20
                // At least 4,194,304 bytes; a reported size of 6,000,000 is used as is.
                val bufSize = maxOf(reported, 1 shl 22)
                val buf = ByteBuffer.allocate(bufSize)
                val info = MediaCodec.BufferInfo()
                // The video is copied in full and unshifted, then the audio is shifted and
                // clipped.
                copySamples(buf, info, m, vEx, vIdx, 0, Long.MAX_VALUE)
                if (aIdx >= 0) copySamples(buf, info, m, aEx, aIdx, audioLeadUs, audioEndUs)
                m.stop()
                return true
            } catch (e: Exception) {
                return false
            } finally {
                // Release errors are swallowed so that both extractors are still released.
                try { muxer?.release() } catch (_: Exception) {}
                vEx.release(); aEx.release()
            }
        }

        /**
         * Copies every sample of the selected track until readSampleData reports the end with a
         * negative size. Each sample's time is moved back by shift, and only times from 0 to
         * limitUs inclusive are written.
         */
        private fun copySamples(
            buf: ByteBuffer, info: MediaCodec.BufferInfo, m: MediaMuxer,
            ex: MediaExtractor, track: Int, shift: Long, limitUs: Long,
        ) {
            while (true) {
                buf.clear()
                val size = ex.readSampleData(buf, 0)
                if (size < 0) break
                // For example, a sample at 250,000 µs with a shift of 300,000 gives -50,000 and is
                // skipped.
                val t = ex.sampleTime - shift
                if (t in 0..limitUs) {
                    // The extractor's sync flag becomes the muxer's key-frame flag, so seek points
                    // are kept.
                    info.set(0, size, t, if ((ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    m.writeSampleData(track, buf, info)
                }
                // Advances even after a skipped sample so the loop always moves forward.
                ex.advance()
            }
        }
    }
}
