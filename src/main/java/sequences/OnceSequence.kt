/*
 * Allows one iteration: getAndSet atomically swaps in null, so any later or racing iterator call
 * throws IllegalStateException.
 */
package sequences

import java.util.concurrent.atomic.AtomicReference

internal class OnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequence = AtomicReference(sequence)
    override fun iterator(): Iterator<T> {
        val sequence = sequence.getAndSet(null)
            ?: throw IllegalStateException("This sequence can be consumed only once.")

        return sequence.iterator()
    }
}
