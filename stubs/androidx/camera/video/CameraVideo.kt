// Stand-in for CameraX video capture (a device): a recording leaves a short 720p video with a
// tone, made by Debian's ffmpeg when it stops (at least 3 s, or as long as it ran), so that the
// project's mux and fit code run on a real file. The Finalize event arrives on the executor. A
// recorder whose VideoCapture no camera is bound to saves nothing and finalizes with an error.
@file:JvmName("CameraVideoStub")

package androidx.camera.video

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.concurrent.Executor
import androidx.camera.core.UseCase
import androidx.core.util.Consumer

class FileOutputOptions private constructor(val file: File) {
    class Builder(private val file: File) {
        fun build() = FileOutputOptions(file)
    }
}

open class VideoRecordEvent {
    class Finalize(val outputUri: Uri, private val error: Int) : VideoRecordEvent() {
        fun hasError() = error != 0

        companion object {
            const val ERROR_SOURCE_INACTIVE = 4
        }
    }
}

class Recorder private constructor() {
    /** Whether a camera is bound to feed this recorder. */
    internal var sourceActive = false

    class Builder {
        fun build() = Recorder()
    }

    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(options.file, sourceActive)
}

class PendingRecording(private val file: File, private val sourceActive: Boolean) {
    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>) = Recording(file, executor, listener, sourceActive)
}

class Recording(private val file: File, private val executor: Executor, private val listener: Consumer<VideoRecordEvent>,
                private val sourceActive: Boolean) {
    private val started = System.nanoTime()
    private var stopped = false

    fun stop() {
        if (stopped) return
        stopped = true
        if (!sourceActive) return executor.execute { listener.accept(VideoRecordEvent.Finalize(Uri.fromFile(file), VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE)) }
        val seconds = maxOf(3.0, (System.nanoTime() - started) / 1e9)
        Thread {
            val ok = try {
                ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc2=size=1280x720:rate=30",
                    "-f", "lavfi", "-i", "sine=frequency=440", "-t", "%.2f".format(seconds), "-c:v", "libx264", "-preset", "ultrafast",
                    "-b:v", "16M", "-minrate", "16M", "-maxrate", "16M", "-bufsize", "8M", "-x264-params", "nal-hrd=cbr",
                    "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.path)
                    .redirectErrorStream(true).start().let { p -> p.inputStream.readBytes(); p.waitFor() == 0 }
            } catch (e: Exception) { false }
            executor.execute { listener.accept(VideoRecordEvent.Finalize(Uri.fromFile(file), if (ok) 0 else 1)) }
        }.start()
    }
}

class VideoCapture<T> private constructor(val output: T) : UseCase() {
    companion object {
        @JvmStatic
        fun <T> withOutput(output: T) = VideoCapture(output)
    }
}
