// Stand-in for Play services' Task: a result that arrives later, handed to its success, failure
// and complete listeners on the main looper.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> {
    private val main = Handler(Looper.getMainLooper())
    private var done = false
    private var result: T? = null
    private var error: Exception? = null
    private val success = ArrayList<(T) -> Unit>()
    private val failure = ArrayList<(Exception) -> Unit>()
    private val complete = ArrayList<(Task<T>) -> Unit>()

    @Synchronized
    fun finish(value: T?, e: Exception?) {
        result = value; error = e; done = true
        main.post { deliver() }
    }

    @Synchronized
    private fun deliver() {
        if (!done) return
        // A finish with neither a value nor an error calls no success listener in this stub,
        // unlike Play services, which calls them with a null result.
        error?.let { e -> failure.forEach { it(e) } } ?: result?.let { r -> success.forEach { it(r) } }
        complete.forEach { it(this) }
        success.clear(); failure.clear(); complete.clear()
    }

    fun addOnSuccessListener(l: (T) -> Unit) = apply { synchronized(this) { success += l }; main.post { deliver() } }
    fun addOnFailureListener(l: (Exception) -> Unit) = apply { synchronized(this) { failure += l }; main.post { deliver() } }
    fun addOnCompleteListener(l: (Task<T>) -> Unit) = apply { synchronized(this) { complete += l }; main.post { deliver() } }
}
