/*
 * Open base class whose one method throws NullPointerException, whatever kind is passed.
 */
package app.stub

open class StubBase {
    /** 调用即抛出 NullPointerException。 */
    fun throwUnsupported(@Suppress("UNUSED_PARAMETER") kind: Int) {
        throw NullPointerException()
    }
}
