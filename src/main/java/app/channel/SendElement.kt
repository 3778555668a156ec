package app.channel

import jb.k_2
import jb.r0_2
import jb.s0_2
import kotlinx.coroutines.internal.x_2

/**
 * Carries one element and resumes the suspended sender through cont once the element has been
 * taken.
 */
internal open class SendElement<E>(
  private val element: E,
  @JvmField val cont: k_2<Unit>,
) : SendNode() {
  override fun resumeSend() = cont.p(jb.m_2.a)
  override fun getPollResult(): E = element
  override fun resumeReceiveClosed(closed: Closed<*>) {
    cont.h(Result.failure(closed.L()))
  }

  override fun tryResumeSend(op: kotlinx.coroutines.internal.m_2.b_2?): x_2? {
    // A null token from cont.d makes this return null and leaves the continuation untouched.
    val token = cont.d(Unit, null) ?: return null
    // This check runs only while r0_2.a() is true.
    if (r0_2.a() && token !== jb.m_2.a) {
      throw AssertionError()
    }
    return jb.m_2.a
  }

  override fun toString(): String = "${s0_2.a(this)}@${s0_2.b(this)}(${getPollResult()})"
}
