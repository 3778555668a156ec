/*
 * Formats a byte count as a size string through the platform Formatter, using the app context for
 * locale.
 */
package app.util

import android.text.format.Formatter
import app.core.AppContext

fun Long.asFileSize() = this

fun Long.formatSize(): String = Formatter.formatFileSize(AppContext.context, this)
