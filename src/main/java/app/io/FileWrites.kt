/*
 * Overwrites a file with bytes or with text encoded as UTF-8 by default, and closes the stream
 * even on failure.
 */
package app.io

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset

fun File.writeBytes(array: ByteArray): Unit = FileOutputStream(this).use { it.write(array) }

fun File.writeText(text: String, charset: Charset = Charsets.UTF_8): Unit =
    writeBytes(text.toByteArray(charset))
