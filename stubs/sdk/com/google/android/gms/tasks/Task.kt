// Stand-in for play-services Tasks (not served by any registry here): a task that is already
// complete when it is handed out, and calls each listener with itself.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val isSuccessful: Boolean, val result: T?) {
    /**
     * The listener runs at once here. Play services posts it to the main thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
