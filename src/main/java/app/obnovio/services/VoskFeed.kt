package app.obnovio.services

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/** A live word recogniser: decodes PCM as it arrives, reports streaming partials
 *  and final words as they come, and keeps word-level timestamps. */
class VoskFeed(model: Model, private val onWords: (words: List<String>, isFinal: Boolean) -> Unit) {

    /** One recognised word plus where it sits in the audio. */
    data class Word(val text: String, val start: Double, val end: Double)

    private val recognizer = Recognizer(model, 16_000f).apply { setWords(true) }
    // Bounded so a stalled decoder can't grow memory forever while we drop audio.
    private val queue = LinkedBlockingQueue<ByteArray>(400)
    @Volatile private var running = true
    private val words = mutableListOf<Word>()
    private var lastPartial = ""

    private val thread = Thread(::loop, "obnovio-vosk").also { it.start() }

    fun write(data: ByteArray, len: Int) {
        if (!running) return
        queue.offer(data.copyOf(len))
    }

    private fun loop() {
        try {
            while (running || queue.isNotEmpty()) {
                val chunk = queue.poll(150, TimeUnit.MILLISECONDS) ?: continue
                if (recognizer.acceptWaveForm(chunk, chunk.size)) {
                    takeFinal(recognizer.result)
                } else {
                    val partial = try {
                        JSONObject(recognizer.partialResult).optString("partial")
                    } catch (e: Exception) { "" }
                    if (partial.isNotBlank() && partial != lastPartial) {
                        lastPartial = partial
                        onWords(partial.split(' ').filter { it.isNotBlank() }, false)
                    }
                }
            }
        } catch (e: Throwable) {
            // Any failure ends decoding.
        }
    }

    private fun takeFinal(json: String) {
        lastPartial = ""
        val obj = try { JSONObject(json) } catch (e: Exception) { return }
        val arr = obj.optJSONArray("result")
        val heard = mutableListOf<String>()
        if (arr != null) {
            for (j in 0 until arr.length()) {
                val w = arr.optJSONObject(j) ?: continue
                val text = w.optString("word")
                if (text.isBlank()) continue
                heard += text
                synchronized(words) {
                    words += Word(text, w.optDouble("start"), w.optDouble("end"))
                }
            }
        } else {
            heard += obj.optString("text").split(' ').filter { it.isNotBlank() }
        }
        if (heard.isNotEmpty()) onWords(heard, true)
    }

    /** Stop decoding and return everything heard, in order. */
    fun finish(): List<Word> {
        running = false
        // The whole backlog is decoded first: the recogniser is not thread-safe.
        try { thread.join() } catch (e: InterruptedException) { /* best effort */ }
        // Flush whatever the recogniser is still holding.
        runCatching { takeFinal(recognizer.finalResult) }
        runCatching { recognizer.close() }
        return synchronized(words) { words.toList() }
    }

    /** Tear down without an answer. Safe while the decode thread is live. */
    fun cancel() {
        running = false
        queue.clear()
        Thread {
            runCatching {
                thread.join(3_000)
                recognizer.close()
            }
        }.start()
    }
}
