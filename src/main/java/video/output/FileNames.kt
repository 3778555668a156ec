/*
 * Makes text usable as a file name by replacing runs of reserved characters with one underscore
 * and shortening long names.
 */
package video.output

object FileNames {
    private val illegalCharsPattern = "[\\\\/\":*|<>]+".toRegex()

    fun sanitize(fileName: String): String {
        val sanitized = illegalCharsPattern.replace(fileName, "_")
        // Longer names keep their first and last 50 characters around "...", so a 150-character
        // name becomes 103 characters.
        return if (sanitized.length <= 100) {
            sanitized
        } else {
            val prefix = sanitized.substring(0, 50)
            val suffix = sanitized.substring(sanitized.length - 50)
            "$prefix...$suffix"
        }
    }
}

fun String.sanitize(): String {
    return FileNames.sanitize(this)
}
