package app.suspend

/**
 * Resumer that ignores the resumed value and always throws the preset error; error must be set
 * before resume.
 */
class ThrowableResumer : Resumer<Any?> {
    lateinit var error: Throwable
    override suspend fun resume(value: Any?) {
        throw error
    }
}
