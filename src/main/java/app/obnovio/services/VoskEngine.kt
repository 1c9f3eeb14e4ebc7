package app.obnovio.services

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.vosk.Model

/** On-device speech recognition model.
 *
 *  The small English Vosk model lives in app-local storage. It is downloaded once
 *  and then loaded from disk; recognition itself runs on the device. */
object VoskEngine {

    enum class Status { MISSING, DOWNLOADING, LOADING, READY, FAILED }

    var status by mutableStateOf(Status.MISSING)
        private set
    var progress by mutableStateOf(0f)   // 0..1 while downloading
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile var model: Model? = null
        private set

    val isReady get() = model != null

    private const val MODEL_NAME = "vosk-model-small-en-us-0.15"
    // The zip unpacks to MODEL_NAME/.
    private const val MODEL_URL = "https://alphacephei.com/vosk/models/$MODEL_NAME.zip"

    private fun dir(context: Context) = File(context.filesDir, "vosk")
    private fun modelDir(context: Context) = File(dir(context), MODEL_NAME)

    /** Download (first run) and load the model. Safe to call repeatedly. */
    fun ensure(context: Context) {
        when (status) {
            Status.READY, Status.DOWNLOADING, Status.LOADING -> return
            else -> Unit
        }
        // Set before the launch, so a second call straight after returns above.
        status = Status.LOADING
        val app = context.applicationContext
        scope.launch {
            try {
                val target = modelDir(app)
                if (!File(target, "conf/model.conf").exists() &&
                    !File(target, "am/final.mdl").exists()
                ) {
                    status = Status.DOWNLOADING; progress = 0f
                    download(app)
                }
                status = Status.LOADING
                model = Model(target.absolutePath)
                status = Status.READY
            } catch (e: Throwable) {
                status = Status.FAILED
            }
        }
    }

    private fun download(context: Context) {
        val outDir = dir(context).apply { mkdirs() }
        val zip = File(outDir, "model.zip")
        val conn = URL(MODEL_URL).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        try {
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: 41_000_000L
            conn.inputStream.use { input ->
                FileOutputStream(zip).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var got = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n); got += n
                        progress = (got.toFloat() / total).coerceIn(0f, 0.99f)
                    }
                }
            }
        } finally { conn.disconnect() }
        // Extract into a staging dir first, so the live model is only replaced
        // once the archive has been unpacked.
        val staging = File(outDir, "staging").apply { deleteRecursively(); mkdirs() }
        ZipInputStream(zip.inputStream().buffered()).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                val out = File(staging, entry.name)
                // guard against zip-slip outside the staging dir: such entries are skipped
                if (out.canonicalPath.startsWith(staging.canonicalPath)) {
                    if (entry.isDirectory) out.mkdirs() else {
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { zin.copyTo(it) }
                    }
                }
                entry = zin.nextEntry
            }
        }
        zip.delete()
        val extracted = File(staging, MODEL_NAME).let { if (it.isDirectory) it else staging }
        val target = modelDir(context)
        target.deleteRecursively()
        if (!extracted.renameTo(target)) extracted.copyRecursively(target, overwrite = true)
        staging.deleteRecursively()
        progress = 1f
    }
}
