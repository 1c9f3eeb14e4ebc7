// Stand-in for androidx.activity's result contracts. TakePicture stands in for the camera (a
// device): its picture is the image file that the system property camera.picture names, copied
// to the given file uri; with none set, no picture is taken.
package androidx.activity.result.contract

import android.content.Context
import android.net.Uri
import java.io.File

abstract class ActivityResultContract<I, O> {
    /** What the device answers for [input]. */
    abstract fun answer(context: Context, input: I): O
}

object ActivityResultContracts {
    class TakePicture : ActivityResultContract<Uri, Boolean>() {
        override fun answer(context: Context, input: Uri): Boolean {
            val picture = System.getProperty("camera.picture")?.let(::File)?.takeIf { it.isFile } ?: return false
            picture.copyTo(File(input.path!!), overwrite = true)
            return true
        }
    }
}
