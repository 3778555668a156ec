/*
 * Closes a Closeable after use. If an earlier failure is passed in, any exception from close is
 * added to it as suppressed and not thrown.
 */
package app.io

import java.io.Closeable

fun closeFinally(cursor: Closeable?, cause: Throwable?) {
    when {
        cursor == null -> {}
        cause == null -> cursor.close()
        else -> try {
            cursor.close()
        } catch (closeException: Throwable) {
            cause.addSuppressed(closeException)
        }
    }
}
