// Stand-in for ML Kit text recognition (on-device OCR): hands the image on to Debian's
// tesseract-ocr (`tesseract IMAGE - tsv`) off the main thread and groups its words into lines
// with their boxes, one block per tesseract block.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer {
    fun process(image: InputImage): Task<Text> {
        val task = Task<Text>()
        Thread {
            try {
                val p = ProcessBuilder("tesseract", image.file.path, "-", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val rows = p.inputStream.bufferedReader().readLines().drop(1).map { it.split("\t") }
                    .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
                p.waitFor()
                val blocks = rows.groupBy { it[2] }.values.map { block ->
                    Text.TextBlock(block.groupBy { it[3] + "/" + it[4] }.values.map { words ->
                        val n = words.map { w -> w.subList(6, 10).map(String::toInt) }
                        Text.Line(words.joinToString(" ") { it[11] },
                            Rect(n.minOf { it[0] }, n.minOf { it[1] }, n.maxOf { it[0] + it[2] }, n.maxOf { it[1] + it[3] }))
                    })
                }
                task.finish(Text(blocks), null)
            } catch (e: Exception) {
                task.finish(null, e)
            }
        }.start()
        return task
    }

    fun close() {}
}
