package app.obnovio.services

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Feeds pushed PCM audio to the platform speech recogniser and reports the recognised words.
 *
 * Write-granularity feed, not a mic: SpeechRecognizer has no API for push PCM. It only accepts a
 * file descriptor it will read itself (EXTRA_AUDIO_SOURCE, API 33+). So we feed it a pipe whose
 * read end is handed to the recogniser, and push every audio buffer through the write end.
 *
 * Requires API 33. Below that, [supported] is false.
 */
class SpeechFeed(
    private val context: Context,
    private val onWords: (words: List<String>, isFinal: Boolean) -> Unit,
) {
    private var running = false
    /**
     * Each listener captures the value current when it was made, and its restart runs only if the
     * value is still the same.
     */
    private var generation = 0          // bumped whenever the session is intentionally torn down
    var heardAnything = false
        private set
    private var onDevice = false

    /**
     * Read by the writer thread and swapped on the main thread, so changes must be visible across
     * threads.
     */
    @Volatile private var out: OutputStream? = null
    private var readEnd: ParcelFileDescriptor? = null
    private var recognizer: SpeechRecognizer? = null
    private val main = Handler(Looper.getMainLooper())

    // Callers only enqueue audio; the writer thread drains it into the pipe.
    private val queue = LinkedBlockingQueue<ByteArray>(200)
    @Volatile private var writerRunning = false
    private var writer: Thread? = null

    fun write(data: ByteArray, len: Int) {
        if (!writerRunning) return
        // The bytes are copied because the caller may reuse its buffer before the writer thread
        // drains the queue. When 200 buffers are waiting, offer returns false and this buffer is
        // lost.
        queue.offer(data.copyOf(len))   // full → drop the newest
    }

    fun start() {
        if (running) return
        running = true
        writerRunning = true
        writer = Thread({
            while (writerRunning) {
                val buf = try {
                    // The timed poll lets the loop notice writerRunning turning false even when no
                    // audio arrives.
                    queue.poll(200, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    null
                } ?: continue
                // Audio that arrives while no pipe is open is discarded, not re-queued.
                val stream = out ?: continue
                try { stream.write(buf) } catch (_: Exception) {
                    // Pipe broke mid-write - the recogniser restarted and listens on a new one.
                }
            }
        }, "obnovio-speech-feed").apply { start() }
        // Prefer the on-device recogniser when it is available.
        onDevice = SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        makeRecognizer()
        begin()
    }

    fun stop() {
        running = false
        writerRunning = false
        // Interrupting wakes a blocked poll. The loop then sees writerRunning is false and exits.
        writer?.interrupt()
        writer = null
        queue.clear()
        generation++      // invalidate any pending restart
        closeStreams()
        // Errors are swallowed so teardown always reaches the final null assignment.
        try { recognizer?.stopListening() } catch (_: Exception) {}
        try { recognizer?.destroy() } catch (_: Exception) {}
        recognizer = null
    }

    private fun closeStreams() {
        // The field is cleared before closing so the writer thread stops picking up this stream.
        val o = out; out = null
        try { o?.close() } catch (_: Exception) {}
        try { readEnd?.close() } catch (_: Exception) {}
        readEnd = null
    }

    private fun makeRecognizer() {
        try { recognizer?.destroy() } catch (_: Exception) {}
        recognizer = if (onDevice) SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
                     else SpeechRecognizer.createSpeechRecognizer(context)
        // This listener's callbacks use the generation captured here, so callbacks from a replaced
        // recogniser cannot restart the session.
        val gen = generation
        recognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onResults(b: Bundle?) { deliver(b, final = true); restart(gen, 150) }
            override fun onPartialResults(b: Bundle?) { deliver(b, final = false) }

            // File-source recognition is segmented: finalised utterances are reported here
            // rather than through onResults.
            override fun onSegmentResults(b: Bundle) { deliver(b, final = true) }
            override fun onEndOfSegmentedSession() { restart(gen, 150) }

            override fun onError(error: Int) {
                // The on-device recogniser failed before hearing anything: fall back to the
                // default recogniser, unless it was merely no match or a speech timeout.
                if (onDevice && !heardAnything
                    && error != SpeechRecognizer.ERROR_NO_MATCH
                    && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                ) {
                    onDevice = false
                    // Bumping the generation drops restarts already queued by the on-device
                    // listener. The default recogniser then starts at once, with no delay.
                    if (running) { generation++; closeStreams(); makeRecognizer(); begin() }
                    return
                }
                // Otherwise tear down and recreate the session.
                restart(gen, 300)
            }

            // Unused
            override fun onReadyForSpeech(p: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buf: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, p: Bundle?) {}
        })
    }

    private fun deliver(b: Bundle?, final: Boolean) {
        if (!running) return
        // Only the top hypothesis is used.
        val hyp = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: return
        val words = hyp.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return
        // Once anything was heard, errors no longer trigger the fallback recogniser.
        heardAnything = true
        onWords(words, final)
    }

    private fun restart(gen: Int, delayMs: Long) {
        main.postDelayed({
            if (!running || gen != generation) return@postDelayed
            // Bumping first means further callbacks from the session being replaced cannot queue a
            // second restart.
            generation++
            closeStreams()          // the old write end is dead with the old session
            makeRecognizer()
            begin()
        }, delayMs)
    }

    private fun begin() {
        if (!running) return
        val r = recognizer ?: return
        val pipe = try { ParcelFileDescriptor.createPipe() } catch (e: Exception) { return }
        // The read end is kept so closeStreams can release it when the session ends.
        readEnd = pipe[0]

        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)   // hint; not honoured by all clients
            // Consume this descriptor instead of the mic.
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            // These settings must match the PCM pushed through write: mono, 16-bit, 16 kHz.
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16_000)
            // Segmented session over the audio source: finals arrive per segment.
            putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
        }

        // Keep our write end; closing it is how we tell the recogniser audio has ended.
        out = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
        try {
            r.startListening(i)
        } catch (e: Exception) {
            // Retry after a pause rather than spinning.
            restart(generation, 500)
        }
    }

    companion object {
        /**
         * Audio-source recognition needs API 33 and an installed recognition service.
         */
        fun supported(context: Context): Boolean =
            Build.VERSION.SDK_INT >= 33 && SpeechRecognizer.isRecognitionAvailable(context)
    }
}
