/*
 * Lazily maps each element of the wrapped sequence through transformer as next is called; each
 * iterator call starts a new pass over the source.
 */
package sequences

internal class TransformingSequence<T, R>
constructor(private val sequence: Sequence<T>, private val transformer: (T) -> R) : Sequence<R> {
    override fun iterator(): Iterator<R> {

        return object : Iterator<R> {
            private val iterator = sequence.iterator()
            override fun next(): R {
                return transformer(iterator.next())
            }

            override fun hasNext(): Boolean {

                return iterator.hasNext()
            }

        }
    }
}
