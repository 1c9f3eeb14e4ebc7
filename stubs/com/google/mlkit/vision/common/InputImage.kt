// Stand-in for ML Kit's InputImage: the image file behind a file uri.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

class InputImage private constructor(val file: File) {
    companion object {
        @JvmStatic
        fun fromFilePath(context: Context, uri: Uri): InputImage =
            File(uri.path ?: throw IOException("No path")).takeIf { it.isFile }?.let(::InputImage) ?: throw IOException("No image at $uri")
    }
}
