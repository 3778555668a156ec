/*
 * Shows the progress of a running task until it ends or is cancelled. The task index arrives as
 * the "key_data" extra through ConvertViewModel. The screen registers with ProgressDispatcher for
 * progress and completion callbacks and unregisters in onDestroy. A one-shot back handler offers
 * to cancel the task, leave it running, or stay.
 */
package com.mimevan.videomerger.convert

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.sydetec.BannerAdLoader
import app.core.AppContext
import com.mimevan.videomerger.R
import com.mimevan.videomerger.main.MainActivity
import app.binding.ConvertBinding
import app.picker.MediaEntity
import app.ffmpeg.MergeProgressListener
import app.ffmpeg.ProgressDispatcher
import app.base.BaseActivity
import app.util.logError
import app.util.lazyNone

class ConvertActivity : BaseActivity(), MergeProgressListener {
    private val binding by lazyNone { ConvertBinding.inflate(layoutInflater) }

    class ConvertViewModel(stateHandle: SavedStateHandle) : ViewModel() {
        /**
         * The default viewModels() factory seeds SavedStateHandle from the intent extras, so this
         * reads the index put there by start or createPendingIntent. Launching without that extra
         * throws.
         */
        val taskIndex = stateHandle.get<Int>("key_data")!!
    }

    private val viewModel: ConvertViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val index = viewModel.taskIndex

        // Bails out before inflating the layout or registering a listener when no task is in
        // progress.
        if (!ProgressDispatcher.isRunning()) {
            logError("ConvertTask", "错误：启动了Convert界面，但是没有要执行的任务！")
            finish()
            return
        }

        ProgressDispatcher.addProgressListener(this)

        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        ConvertManager.getTaskResult(index)?.let {
            binding.toolbar.title = it.first
            binding.fileInfo.text = it.second.name
        }
        BannerAdLoader.loadBanner(binding.adContainer)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!isFinishing && !isDestroyed) {
                    val dialog = AlertDialog.Builder(this@ConvertActivity).setTitle(android.R.string.dialog_alert_title)
                        .setMessage(R.string.converting_hint)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            ConvertManager.cancelTask(index)
                            // Cancels the task, then closes. The neutral button instead finishes
                            // the whole task stack without cancelling.
                            finish()
                        }
                        .setNeutralButton(R.string.convert_background) { _, _ -> finishAffinity() }
                        .setNegativeButton(android.R.string.cancel, null).create()
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                }

                // The callback removes itself after its first use, so later back presses fall
                // through to the default handling, which finishes the screen.
                remove()
            }
        })
    }

    override fun onProgressUpdate(progress: Float) {
        // Fractional progress is truncated, so 42.9 shows as 42%.
        val progressVal = progress.toInt()
        binding.progressBar.progress = progressVal
        binding.progressValue.text = "$progressVal%"
    }

    override fun onProgressFinished(isCanceled: Boolean, newFile: MediaEntity?) {
        // Closes when the task was cancelled or produced a file; only when neither happened does
        // it show a failure dialog that closes the screen on dismissal.
        if (isCanceled || newFile != null) {
            finish()
        } else {
            val dialog = AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.operation_failure).setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                .create()
            // Pressing back cancels the dialog without pressing OK, so this listener closes the
            // screen as well.
            dialog.setOnCancelListener { finish() }
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    override fun onDestroy() {
        // isInForeground is a companion field shared by every instance. It becomes true in
        // onResume and false on leave-hint or destroy, but not in onPause.
        isInForeground = false
        ProgressDispatcher.removeProgressListener(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        isInForeground = true
    }

    override fun onUserLeaveHint() {
        isInForeground = false
    }

    companion object {
        private var isInForeground = false

        fun isInForeground() = isInForeground

        fun start(host: BaseActivity, index: Int) {
            val intent = Intent(host, ConvertActivity::class.java)
            intent.putExtra("key_data", index)
            host.startActivity(intent)
        }

        fun createPendingIntent(index: Int): PendingIntent {
            val appContext = AppContext.get()
            val callIntent = MainActivity.createIntent(appContext)
            val contentIntent = Intent(appContext, ConvertActivity::class.java)
            contentIntent.putExtra("key_data", index)
            // getActivities puts MainActivity beneath ConvertActivity, so pressing back from the
            // opened screen lands on the main screen. PendingIntent matching ignores extras and
            // the request code is fixed, so each call updates the same PendingIntent to carry the
            // latest index.
            return PendingIntent.getActivities(appContext, 888, arrayOf(callIntent, contentIntent), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}
