// Stand-in for androidx.core's Consumer, the listener type of the camera stand-in.
package androidx.core.util

fun interface Consumer<T> {
    fun accept(t: T)
}
