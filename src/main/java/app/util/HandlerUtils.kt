package app.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import java.util.concurrent.atomic.AtomicInteger

/**
 * 创建并管理 Handler 实例的工具类。
 *
 * [createHandler] 在 background 为 true 时会将线程优先级设置为 [Process.THREAD_PRIORITY_BACKGROUND]，
 * 否则为 [Process.THREAD_PRIORITY_DEFAULT]。
 */
object HandlerUtils {

    /**
     * Created on first use; anything posted here runs on the main thread.
     */
    private val mainHandler by lazyNone { Handler(Looper.getMainLooper()) }
    /**
     * The shared background thread is started only when this handler is first used.
     */
    private val backgroundHandler by lazyNone { createHandler(true) }
    /**
     * Gives each HandlerThread a distinct name: LooperThread-0, LooperThread-1, and so on.
     */
    private val threadCounter by lazyNone { AtomicInteger() }

    init {
        Looper.getMainLooper() == Looper.myLooper()
    }

    /**
     * 创建一个持有新开启线程的 [Handler], 通过 [Looper] 进行调度
     */
    fun createHandler(background: Boolean): Handler = HandlerThread(
        "LooperThread-${threadCounter.getAndIncrement()}",
        if (background) Process.THREAD_PRIORITY_BACKGROUND else Process.THREAD_PRIORITY_DEFAULT
    )
        .apply { start() }
        .run { Handler(looper) }

    /**
     * 延迟执行 [runnable],在这之前可以使用 [removeCallbacks] 进行取消
     *
     * @param handler 默认使用的是 **mainThread** 的 [Handler] , 如需指定,请正确传入
     */
    fun postDelayed(runnable: Runnable, delayMillis: Long, handler: Handler = mainHandler): Boolean =
        handler.postDelayed(runnable, delayMillis)

    /**
     * 将以 [value] 为参数执行 [block] 的任务放在任务队列中，返回的任务可以使用 [removeCallbacks] 进行取消
     *
     * @param handler 默认使用的是 **mainThread** 的 [Handler] , 如需指定,请正确传入
     * @return 提交失败时返回 null
     */
    fun <T> postBlock(value: T, handler: Handler = mainHandler, block: (T) -> Unit): CancellableRunnable? {
        val runnable: CancellableRunnable = object : CancellableRunnable {
            override fun run() {
                block.invoke(value)
            }
        }
        // Handler.post returns false when the looper is quitting. Null then tells the caller
        // nothing was queued and there is nothing to cancel.
        return if (handler.post(runnable)) runnable else null
    }

    /**
     * 将 [Runnable] 任务从任务队列中移除
     *
     * [postDelayed],[postBlock] 等都属于任务队列，如需取消，尽量使用这个方法
     *
     * @param handler 默认使用的是 **mainThread** 的 [Handler] , 如需指定,请正确传入
     */
    fun removeCallbacks(runnable: Runnable, handler: Handler = mainHandler) {
        // Removal matches by instance. Pass the same Runnable that was posted, on the same handler
        // it was posted to.
        handler.removeCallbacks(runnable)
    }
}
