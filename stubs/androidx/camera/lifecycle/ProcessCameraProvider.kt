// Stand-in for CameraX's camera provider (a device): binding a VideoCapture gives its recorder a
// camera to record from; unbinding takes it away.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = ArrayList<Recorder>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        for (useCase in useCases) ((useCase as? VideoCapture<*>)?.output as? Recorder)?.let { it.sourceActive = true; bound += it }
    }

    fun unbindAll() {
        bound.forEach { it.sourceActive = false }
        bound.clear()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(ProcessCameraProvider())
    }
}
