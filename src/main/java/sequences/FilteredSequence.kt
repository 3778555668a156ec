/*
 * Lazily yields the wrapped sequence's elements whose predicate result equals negate: with negate
 * true, matching items are kept; with false, the rest are.
 */
package sequences

internal class FilteredSequence<T>(
    private val sequence: Sequence<T>,
    private val negate: Boolean,
    private val predicate: (T) -> Boolean
) : Sequence<T> {

    override fun iterator(): Iterator<T> = object : Iterator<T> {

        private val iterator = this@FilteredSequence.sequence.iterator()
        // -1 表示尚未计算，0 表示没有下一个元素，1 表示 nextItem 已就绪
        private var state: Int = -1
        private var nextItem: T? = null

        // Advances the source only until one kept item is found and caches it, so repeated hasNext
        // calls consume nothing more.
        private fun calcNext() {
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (predicate(item) == negate) {
                    nextItem = item
                    state = 1
                    return
                }
            }
            state = 0
        }

        override fun next(): T {
            if (state == -1)
                calcNext()
            if (state == 0)
                throw NoSuchElementException()
            val result = nextItem
            // Resetting state to -1 makes the next call search again; clearing nextItem drops the
            // reference.
            nextItem = null
            state = -1
            return result as T
        }

        override fun hasNext(): Boolean {
            if (state == -1)
                calcNext()
            return state == 1
        }
    }
}
