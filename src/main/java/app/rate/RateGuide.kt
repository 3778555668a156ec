/*
 * Decides when to ask for a rating and shows one of two dialogs, keeping the prompt count, the
 * last prompt time and a rated flag in preference-backed properties. showRateGuide asks the
 * current RatePolicy using those stored values, then shows the rating-bar dialog when the JSON
 * config says it is not legacy style, or RatingDialog otherwise. After either dialog is shown,
 * recordPrompt raises the count and stamps the time. In the rating-bar dialog a rating at or above
 * the threshold opens the store listing, and a lower one opens a feedback dialog.
 */
package app.rate

import com.mimevan.videomerger.R
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import app.core.AppContext
import app.util.PreferenceDelegate
import app.util.PreferenceStore
import app.util.dpToPxRounded
import app.util.getStringFormatted
import app.util.openStoreListing
import app.util.runOnActivityStopped
import app.util.showKeyboard
import app.util.showToast

object RateGuide {
    private val rateGuideTimesStore = PreferenceDelegate(0)
    private val lastRateGuideTimeStore = PreferenceDelegate(0L)
    private val alreadyRatedStore = PreferenceDelegate(false)

    private var rateGuideTimes by rateGuideTimesStore
    private var lastRateGuideTime by lastRateGuideTimeStore
    private var isAlreadyRated by alreadyRatedStore

    private var policy: RatePolicy = DefaultRatePolicy()

    /**
     * Reads the count before opening the transaction, then writes the new count and the current
     * time together between beginTransaction and commit.
     */
    private fun recordPrompt() {
        val times = rateGuideTimes
        PreferenceStore.beginTransaction()
        rateGuideTimes = times + 1
        lastRateGuideTime = System.currentTimeMillis()
        PreferenceStore.commit()
    }

    /**
     * The rated flag is set in the callback given to runOnActivityStopped rather than right after
     * the listing is opened.
     */
    fun openAppStore(activity: Activity) {
        openStoreListing(activity)
        activity.runOnActivityStopped { isAlreadyRated = true }
    }

    fun hasPrompted(): Boolean {
        return rateGuideTimes > 0
    }

    fun showRateGuide(
        activity: Activity?,
        json: String?,
        listener: RateListener? = null,
        dismissCallback: ((Dialog) -> Unit)? = null
    ): Boolean {
        // A missing or finishing activity returns false without touching the stored count or time.
        if (activity == null || activity.isFinishing) {
            return false
        }

        if (!policy.shouldShowPrompt(
                lastRateGuideTime,
                rateGuideTimes,
                isAlreadyRated
            )
        ) {
            return false
        }

        // A null JSON, a true isLegacyStyle, or JSON that fails to parse in a non-debug build all
        // fall through to RatingDialog below; in debug builds the exception is rethrown instead.
        if (json != null) {
            try {
                val jsonObj = JSONObject(json)
                val isLegacyStyle = jsonObj.optBoolean("isLegacyStyle")
                // Without a minRateStars key the threshold is 4, so a rating of 3.5 leads to
                // feedback and 4.0 to the store.
                val minRateStars = jsonObj.optInt("minRateStars", 4)
                if (!isLegacyStyle) {
                    showRatingBarDialog(activity, minRateStars, listener, dismissCallback)
                    recordPrompt()
                    return true
                }
            } catch (e: Exception) {
                if (AppContext.isDebug()) {
                    throw e
                }
            }
        }

        RatingDialog(activity, listener, dismissCallback).show()
        recordPrompt()
        return true
    }

    private fun showFeedbackDialog(activity: Activity) {
        val editText = EditText(activity)
        editText.setHint(getStringFormatted(R.string.feedback_hint))
        editText.setTextSize(14f)
        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        val padding = 20.dpToPxRounded()
        container.setPadding(padding, padding, padding, padding)
        val textView = TextView(activity)
        val subPadding = 2.dpToPxRounded()
        textView.setPadding(subPadding, subPadding, subPadding, subPadding)
        textView.setTextSize(12f)
        textView.text = getStringFormatted(R.string.feedback_message)
        container.addView(editText)
        container.addView(textView)
        // The listener removes itself on its first call, so the keyboard is requested only once,
        // and post defers that request until the current layout pass has finished.
        editText.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    editText.post { editText.showKeyboard() }
                    editText.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.feedback_title)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val transcript = editText.text?.toString()
                // A blank entry only shows a toast, and the dialog still closes as on any positive
                // click.
                if (transcript.isNullOrBlank()) {
                    showToast(getStringFormatted(R.string.feedback_empty))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun showRatingBarDialog(
        activity: Activity,
        minRateStars: Int,
        listener: RateListener?,
        dismissCallback: ((Dialog) -> Unit)?
    ) {
        // Cleared by the positive button, so the dismiss listener reports onCancel only for
        // cancel, back or other dismissals, while dismissCallback runs on every dismissal.
        var cancelOnDismiss = true
        val view = View.inflate(activity, R.layout.rating_bar_dialog, null)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.rate_title)
            .setView(view)
            .setPositiveButton(R.string.rate_button) { _, _ ->
                cancelOnDismiss = false
                val bar = view.findViewById<RatingBar>(R.id.rating_bar)
                // The float rating is compared directly against the integer threshold.
                if (bar.rating >= minRateStars) {
                    openStoreListing(activity)
                } else {
                    showFeedbackDialog(activity)
                }
                // Set on both branches, so a low rating that leads to feedback also stops further
                // prompts under DefaultRatePolicy.
                isAlreadyRated = true
                listener?.onRated()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnDismissListener {
            if (cancelOnDismiss) listener?.onCancel()
            dismissCallback?.invoke(dialog)
        }
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // Here onShown fires right after show, whereas RatingDialog fires it from onCreate.
        listener?.onShown()
    }

    interface RatePolicy {
        @Throws(PackageManager.NameNotFoundException::class)
        fun shouldShowPrompt(lastTime: Long, count: Int, alreadyRated: Boolean): Boolean
    }

    interface RateListener {
        fun onRated()

        fun onShown()

        fun onCancel()
    }
}
