/*
 * Runs encode jobs as foreground work and shows their progress in notifications. submitTask wraps
 * an EncodeTask in a ConvertTask with a new id, stores it in the shared workers map and sends an
 * intent to WorkerService. The service launches the task on a background coroutine and posts its
 * progress notification as the foreground one. Once registered with ProgressDispatcher, the task
 * gets progress callbacks and turns each accepted one into another intent, so the service
 * refreshes that notification. On finish the task leaves the map, clears its notification, opens
 * the result screen or posts a completion notice, then sends a finished intent that stops the
 * service.
 */
package com.mimevan.videomerger.convert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.ffmpeg.EncodeTask
import app.ffmpeg.MergeProgressListener
import app.ffmpeg.ProgressDispatcher
import app.picker.MediaEntity
import com.mimevan.videomerger.R
import com.mimevan.videomerger.main.MainDialogManager
import com.mimevan.videomerger.result.MediaResultActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.core.AppContext
import app.util.getCurrentTimeMillis
import app.util.getStringFormatted
import app.util.logDebug
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object ConvertManager {

    /**
     * Every command reaches this service through sendToWorkerService, with the task id in the
     * KEY_DATA extra; ids not in workers are ignored.
     */
    class WorkerService : Service() {
        /**
         * SupervisorJob keeps one failed task from cancelling the coroutines of other tasks in the
         * same scope.
         */
        private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

        private fun handleIntent(intent: Intent, startId: Int) {
            val taskId = intent.getIntExtra(KEY_DATA, 0)
            val action = intent.action
            if (action == actionPerformConvert) {
                val task = workers[taskId]
                if (task != null) {
                    // run only registers the listener and starts the encode state, so the launch
                    // returns at once and startForeground below follows right after.
                    scope.launch {
                        task.run()
                    }
                    val notification = task.buildProgressNotification()
                    startForeground(task.id, notification)
                }
            } else if (action == actionUpdateProgress) {
                val task = workers[taskId]
                if (task != null) {
                    // Reusing the task id as the notification id makes startForeground replace the
                    // existing progress notification instead of adding a new one.
                    val notification = task.buildProgressNotification()
                    startForeground(task.id, notification)
                }
            } else if (action == actionConvertFinished) {
                // stopSelf with this startId stops the service only if no later start command has
                // arrived, so a task submitted meanwhile keeps it alive.
                stopSelf(startId)
            }
        }

        override fun onBind(intent: Intent?): IBinder? {
            return null
        }

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            intent?.let { theIntent ->
                handleIntent(theIntent, startId)
            }
            // START_STICKY may restart the service with a null intent, which the let above skips.
            return START_STICKY
        }

        override fun onDestroy() {
            super.onDestroy()
            // Cancelling the scope stops any coroutine still running a task once the service is
            // destroyed.
            scope.cancel()
        }
    }

    class ConvertTask(val id: Int, private val task: EncodeTask) : MergeProgressListener, Runnable {
        private var progress = 0F
        /**
         * resultFiles is read as a pair of display name and output file, the same shape
         * getTaskResult returns.
         */
        private val name by lazy { getResult().first }
        private val resultFile by lazy { getResult().second }
        private val pendingIntent by lazy { ConvertActivity.createPendingIntent(id) }
        private val progressBuilder by lazy {
            NotificationCompat.Builder(AppContext.get(), channelConverting).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.icon_logo_notification).setOnlyAlertOnce(true).setOngoing(false).setAutoCancel(true)
                .setContentIntent(pendingIntent)
        }

        fun getResult() = task.resultFiles

        fun cancel() {
            task.cancel()
            cancelNotification()
        }

        /**
         * progress is truncated for display; for example, 42.9 shows as "name 42%" with the bar at
         * 42 of 100.
         */
        fun buildProgressNotification(): Notification {
            val value = progress.toInt()
            return progressBuilder.setProgress(100, value, false)
                .setContentTitle("$name ${value}%").setWhen(getCurrentTimeMillis()).build()
        }

        override fun onProgressFinished(isCanceled: Boolean, entity: MediaEntity?) {
            // Removing the entry first means showRunningTask and getTaskResult no longer see this
            // task once it has finished.
            workers.remove(id)
            cancelNotification()
            if (!isCanceled && entity != null) {
                MainDialogManager.checkShow()
                // If the converting screen is visible, the result screen opens directly; otherwise
                // a high-priority notification with a full-screen intent is used.
                if (ConvertActivity.isInForeground()) {
                    MediaResultActivity.createPendingIntent(entity).send()
                } else {
                    showCompletion(entity)
                }
            }
            // Sent on a cancel or failure too, so the service is always told to stop.
            sendToWorkerService(id, actionConvertFinished)
        }

        private fun showCompletion(entity: MediaEntity) {
            val pendingIntentEntity = MediaResultActivity.createPendingIntent(entity)
            val builder = NotificationCompat.Builder(AppContext.get(), channelFinished)
                .setContentTitle(getStringFormatted(R.string.convert_completed)).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.icon_logo_notification).setOnlyAlertOnce(true).setAutoCancel(true).setContentIntent(pendingIntentEntity)
                .setWhen(getCurrentTimeMillis()).setFullScreenIntent(pendingIntentEntity, true)
            // All completion notices share this fixed id, so a newer one replaces an older one
            // rather than stacking.
            notificationManager.notify(8888, builder.build())
        }

        private var lastUpdateTime = 0L
        override fun onProgressUpdate(progress: Float) {
            this.progress = progress
            val now = getCurrentTimeMillis()
            val delta = now - lastUpdateTime
            // Throttles service intents to one per 50 ms; for example, with the last send at 1000
            // a call at 1030 only stores progress, and one at 1060 sends. The stored value is what
            // the next refresh shows.
            if (delta < 50) {
                return
            }
            lastUpdateTime = getCurrentTimeMillis()
            sendToWorkerService(id, actionUpdateProgress)
        }

        /**
         * Removes the progress notification posted under this task's id; the completion notice
         * uses its own id and stays.
         */
        private fun cancelNotification() {
            notificationManager.cancel(id)
        }

        /**
         * Registers the listener for this task's progress; the dispatcher is marked running from
         * submitTask on.
         */
        override fun run() {
            ProgressDispatcher.addProgressListener(this)
            ProgressDispatcher.markRunning()
            task.clearState()
        }
    }

    /**
     * Fetched once, when the object is first used, and shared by all tasks and channel setup.
     */
    private val notificationManager: NotificationManager =
        AppContext.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private const val KEY_DATA = "key_data"
    /**
     * Ids count up from 222 and double as notification ids for the foreground progress
     * notification.
     */
    private val taskIdCounter = AtomicInteger(222)
    private val workers: ConcurrentHashMap<Int, ConvertTask> by lazy { ConcurrentHashMap() }

    val actionPerformConvert = "${AppContext.get().packageName}.ACTION_PERFORM_CONVERT"
    private val actionUpdateProgress = "${AppContext.get().packageName}.ACTION_UPDATE_PROGRESS"
    private val actionConvertFinished = "${AppContext.get().packageName}.ACTION_CONVERT_FINISHED"
    private val channelConverting = "${AppContext.get().packageName}.CONVERTING"
    private val channelFinished = "${AppContext.get().packageName}.FINISHED"

    /**
     * Runs after the channel-id properties above, because object initializers run in text order;
     * channels exist before any notification is built.
     */
    init {
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // since API 26
            createNotificationChannel(channelConverting, "Worker", NotificationManager.IMPORTANCE_DEFAULT)
            createNotificationChannel(channelFinished, "Finished", NotificationManager.IMPORTANCE_HIGH)
        }
    }

    @Suppress("SameParameterValue")
    private fun createNotificationChannel(id: String, name: String, importance: Int) {
        // since API 26
        val channel = NotificationChannel(id, name, importance)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(channel)
    }

    private fun sendToWorkerService(id: Int, action: String) {
        val intent = Intent(AppContext.get(), WorkerService::class.java)
        intent.action = action
        intent.putExtra(KEY_DATA, id)
        // startForegroundService is needed because the app may be in the background when a task
        // starts or reports progress.
        ContextCompat.startForegroundService(AppContext.get(), intent)
    }

    fun showRunningTask(): Boolean {
        // Picks whichever key the map iterates first, which need not be the oldest task; returns
        // false when no task is active.
        val runningTaskId = workers.keys.firstOrNull()
        if (runningTaskId != null) {
            logDebug("ConvertManager", "正在进行的任务id：${runningTaskId}")
            ConvertActivity.createPendingIntent(runningTaskId).send()
            return true
        } else {
            logDebug("ConvertManager", "没有正在进行的任务")
        }
        return false
    }

    fun cancelTask(taskId: Int) {
        // Unknown or already finished ids do nothing, since finished tasks are removed from the
        // map.
        workers[taskId]?.cancel()
    }

    fun submitTask(task: EncodeTask): Int {
       // getAndIncrement makes ids unique even if tasks are submitted from several threads.
       val convertTask = ConvertTask(taskIdCounter.getAndIncrement(), task)
        val returnId = convertTask.id
        workers[returnId] = convertTask
        // Running from the submit on, so the progress screen opened next stays for this task.
        ProgressDispatcher.markRunning()
        sendToWorkerService(returnId, actionPerformConvert)
        return returnId
    }

    fun getTaskResult(taskId: Int): Pair<String, File>? {
        // Gives null once the task has finished, because onProgressFinished removes it from
        // workers.
        return workers[taskId]?.getResult()
    }
}
