// Stand-in for androidx.activity's result contracts. TakePicture stands in for the camera (a
// device): its picture is the image file that the system property camera.picture names, copied
// to the given file uri; with none set, no picture is taken. RequestMultiplePermissions asks
// through Activity.requestPermissions; the activity's onRequestPermissionsResult answers.
package androidx.activity.result.contract

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.ComponentActivity
import java.io.File

abstract class ActivityResultContract<I, O> {
    /** Asks the device (or the user, through the activity) for [input]; the answer goes to [onAnswer]. */
    abstract fun ask(context: Context, input: I, onAnswer: (O) -> Unit)
}

object ActivityResultContracts {
    class TakePicture : ActivityResultContract<Uri, Boolean>() {
        override fun ask(context: Context, input: Uri, onAnswer: (Boolean) -> Unit) {
            val picture = System.getProperty("camera.picture")?.let(::File)?.takeIf { it.isFile } ?: return onAnswer(false)
            picture.copyTo(File(input.path!!), overwrite = true)
            onAnswer(true)
        }
    }

    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun ask(context: Context, input: Array<String>, onAnswer: (Map<String, Boolean>) -> Unit) {
            val activity = context as ComponentActivity
            val code = activity.permissionRequests.size + 1
            activity.permissionRequests[code] = { names, results ->
                onAnswer(names.indices.associate { names[it] to (results[it] == PackageManager.PERMISSION_GRANTED) })
            }
            activity.requestPermissions(input, code)
        }
    }
}
