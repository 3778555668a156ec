package coroutine

import kotlin.coroutines.Continuation
import kotlinx.coroutines.internal.b0_2
import kotlinx.coroutines.internal.e_2
import kotlinx.coroutines.internal.w_2
import kotlinx.coroutines.scheduling.i_2

/**
 * [Continuation] 分发器
 */
internal abstract class DispatchedTask<in T>(
    @JvmField public var mode: Int
) : i_2() {
    internal abstract fun getDelegate(): Continuation<T>

    internal abstract fun takeState(): Any?

    @Suppress("UNCHECKED_CAST")
    internal open fun <T> getSuccessfulResult(state: Any?): T = state as T

    /**
     * Only CompletedExceptionally states count as failures; any other state, including null,
     * yields null.
     */
    internal open fun getExceptionalResult(state: Any?): Throwable? =
        (state as? CompletedExceptionally)?.let { it.cause }

    open fun onCancellation(state: Any?, cause: Throwable?) {}

    final override fun run() {
        assert { mode != -1 } // should have been set before dispatching
        val taskContext = this.c
        var fatalException: Throwable? = null
        try {
            val delegate = getDelegate() as e_2<T>
            val continuation = delegate.f
            val countOrElement = delegate.h
            val savedContext = continuation.context
            // switch to the continuation's thread context while it is resumed
            val oldValue = b0_2.c(savedContext, countOrElement)
            val undispatchedCompletion =
                if (oldValue !== b0_2.a_5) updateUndispatchedCompletion(continuation, savedContext, oldValue) else null
            try {
                val context = continuation.context
                val state = takeState() // NOTE: Must take state in any case, even if cancellation is requested
                val exception = getExceptionalResult(state)
                // Only a successful state in a cancellable mode is checked against the job; an
                // exceptional state resumes with its own exception even if cancelled.
                val job = if (exception == null && isCancellableMode(mode)) context[Job] else null

                // An inactive job turns the resume into a failure carrying its cancellation
                // exception, after onCancellation sees the taken state.
                if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    onCancellation(state, cause)
                    val result = Result.failure<T>(
                        if (Assertions.recoverStackTraces && continuation is ua.e_2) w_2.a(
                            cause,
                            continuation
                        ) else cause
                    )
                    continuation.resumeWith(result)
                } else {
                    if (exception != null) {
                        val result = Result.failure<T>(exception)
                        continuation.resumeWith(result)
                    } else {
                        val result = getSuccessfulResult<T>(state)
                        continuation.resumeWith(Result.success(result))
                    }
                }
            } finally {
                // The thread context is restored unless an undispatched completion exists and
                // clearThreadContext returns false.
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    b0_2.a(savedContext, oldValue)
                }
            }
        } catch (e: Throwable) {
            fatalException = e
        } finally {
            // Runs even when resuming threw; its own failure is captured, not thrown, so both
            // errors reach handleFatalException.
            val resultState = runCatching { taskContext.q() }
            handleFatalException(fatalException, resultState.exceptionOrNull())
        }
    }
    /**
     * Nothing is reported when both are null; when both are set, the second is attached to the
     * first as suppressed.
     */
    fun handleFatalException(exception: Throwable?, finalException: Throwable?) {
        if (exception === null && finalException === null) return
        if (exception !== null && finalException !== null) {
            exception.addSuppressed(finalException)
        }
        val cause = exception ?: finalException
        val reason = "Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers"
        // The early return guarantees at least one is non-null here.
        coroutineDispatcher.handleException(getDelegate().context, CoroutinesInternalError(reason, cause!!))
    }
}
