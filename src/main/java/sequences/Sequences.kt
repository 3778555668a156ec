/*
 * Sequence factory and wrapping helpers.
 */
package sequences

public fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
    return if (this is OnceSequence<*>) this else OnceSequence(this)
}

internal fun <T> emptySequence(): Sequence<T> = EmptySequence

/**
 * constrainOnce makes a second iterator call throw rather than hand back the same spent iterator.
 */
public fun <T> asSequence(iterator:Iterator<T>): Sequence<T> = object : Sequence<T>{
    override fun iterator(): Iterator<T> {
        return iterator
    }
}.constrainOnce()
