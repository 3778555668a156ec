/*
 * Splits file names at the last dot, so "a.tar.gz" gives "gz" and "a.tar".
 */
package app.io

import java.io.File

val File.extension: String
    get() = name.substringAfterLast('.', missingDelimiterValue = "")

val File.nameWithoutExtension: String
    get() = name.substringBeforeLast(".")
