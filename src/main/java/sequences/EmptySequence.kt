/*
 * A sequence with no elements, shared as one object.
 */
package sequences

/**
 * 空序列
 */
internal object EmptySequence : Sequence<Nothing> {
    override fun iterator(): Iterator<Nothing> = emptyList<Nothing>().iterator()
}
