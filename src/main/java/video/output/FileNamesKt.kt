package video.output

fun String.sanitize(): String {
    // Extension form of FileNames.sanitize.
    return FileNames.sanitize(this);
}
