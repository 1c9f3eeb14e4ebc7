/*
 * Each instance points at one fixed path under the app cache, so every new photo written through
 * the URI replaces the previous one. Call read only after something has written the image there.
 * Each call creates its own text recognizer and closes it once processing ends, whether it
 * succeeds or fails.
 */
package app.obnovio.ui

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Holds the cached sticker photo and its content URI, and reads the photo's text on-device.
 * Lines are returned top to bottom; any failure yields an empty string.
 */
class StickerCapture(private val context: Context) {

    val file: File = run {
        val dir = File(context.cacheDir, "stickers").apply { mkdirs() }
        File(dir, "sticker.jpg")
    }

    /**
     * The authority is the package name plus ".files", so it must match a FileProvider declared
     * with that authority whose paths cover the stickers cache folder.
     */
    val uri: Uri = FileProvider.getUriForFile(
        context, "${context.packageName}.files", file
    )

    suspend fun read(): String = suspendCancellableCoroutine { cont ->
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // fromFilePath throws when the file is missing or unreadable, for example if read runs
        // before any photo was saved.
        val image = try {
            InputImage.fromFilePath(context, uri)
        } catch (e: Exception) {
            recognizer.close()
            cont.resume("")
            return@suspendCancellableCoroutine
        }
        recognizer.process(image)
            .addOnSuccessListener { result ->
                if (cont.isActive) {
                    // Lines from every block are flattened and sorted by top edge, so order
                    // follows vertical position across blocks; a line with no bounding box counts
                    // as top 0 and sorts first.
                    val text = result.textBlocks
                        .flatMap { it.lines }
                        .sortedBy { it.boundingBox?.top ?: 0 }
                        .joinToString("\n") { it.text }
                    cont.resume(text)
                }
            }
            .addOnFailureListener { if (cont.isActive) cont.resume("") }
            .addOnCompleteListener { recognizer.close() }
    }
}
