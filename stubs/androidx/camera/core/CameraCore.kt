// Stand-in for CameraX's core types (a device): a selector names a camera, a use case is what a
// camera is bound to.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase
