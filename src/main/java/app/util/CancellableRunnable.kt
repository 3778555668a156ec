package app.util

/**
 * 可被取消的任务.
 */
interface CancellableRunnable : Runnable
