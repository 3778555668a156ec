/*
 * Decides whether to open the purchase screen as a one-time guide for a launch, running a chain of
 * checks: launch count, network, billing readiness, the config flag, the guide count limit, the
 * interval since the last guide, and whether this launch already guided. The guide count and last
 * time are persisted through PreferenceDelegate and are written before the purchase screen opens.
 * A "Success" result swaps the toolbar's navigation icon to the active one. Analytics events carry
 * the guide's ordinal.
 */
package app.billing

import com.mimevan.videomerger.R
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.core.AppContext
import app.util.PreferenceDelegate
import app.util.PreferenceStore
import app.util.findFragmentActivity
import app.util.getCurrentTimeMillis
import app.util.getDrawableCompat
import app.util.getStringFormatted
import app.util.isNetworkConnected
import app.util.logDebug
import app.util.showToast
import com.library.billing.BillingActivity

object BillingGuide {

    private const val TAG = "BillingGuide"

    /**
     * guideMaxTimes is compared with the count read at startup, and guideIntervalDays is converted
     * to milliseconds in tryShowGuide.
     */
    data class BillingConfig(
        val animateIcon: Boolean,
        val userGuide: Boolean,
        val guideMaxTimes: Int,
        val guideIntervalDays: Int,
    )

    /**
     * Persisted counters that are always written together by recordGuideRun.
     */
    private var userGuideTimes by PreferenceDelegate(0)
    private var lastGuideTime by PreferenceDelegate(0L)

    // Guide count as read once at startup; allows at most one guide per app launch
    private val initialGuideTimes: Int = userGuideTimes

    private val defaultConfig by lazy {
        // Declaration order: animateIcon true, userGuide true, at most 2 guides, 1 day apart.
        BillingConfig(true, true, 2, 1)
    }

    /**
     * Runs after a successful purchase, so a click shows a toast instead of reopening the purchase
     * screen.
     */
    private fun applyToolbar(toolbar: Toolbar) {
        logDebug(TAG, "已是VIP，不显示购买按钮")
        toolbar.setNavigationIcon(R.drawable.ic_vip_active.getDrawableCompat())
        toolbar.setNavigationOnClickListener {
            onNavigationClick(it)
        }
    }

    private fun onNavigationClick(v: View): Unit = showToast(getStringFormatted(R.string.vip_icon_clicked))

    /**
     * Both values are written inside one transaction, so the count and the timestamp are committed
     * together.
     */
    private fun recordGuideRun(times: Int) {
        PreferenceStore.run {
            beginTransaction()
            userGuideTimes = times
            lastGuideTime = getCurrentTimeMillis()
            commit()
        }
    }

    /**
     * Each check logs and returns on failure, so a guide opens only when every check passes in
     * order.
     */
    fun tryShowGuide(toolbar: Toolbar, billingConfig: BillingConfig = defaultConfig) {
        if (AppContext.getLaunchCount() <= 1) {
            logDebug(TAG, "用户引导Billing失败：新用户第一次不引导")
            return
        }
        if (!isNetworkConnected()) {
            logDebug(TAG, "用户引导Billing失败：网络不可用")
            return
        }

        if (!Billing.isBillingReady()) {
            logDebug(TAG, "用户引导Billing失败：已经是VIP或者不具备购买条件")
            return
        }

        if (!billingConfig.userGuide) {
            logDebug(TAG, "用户引导Billing失败：远程配置已关闭")
            return
        }

        // With the default max of 2, startup counts 0 and 1 pass and 2 stops.
        if (initialGuideTimes >= billingConfig.guideMaxTimes) {
            logDebug(TAG, "用户引导Billing失败：次数已达${billingConfig.guideMaxTimes}上限")
            return
        }

        // One day is 86,400,000 ms. The 24L keeps the product in Long. A lastGuideTime of 0 (never
        // guided) gives a huge difference, so this check passes.
        if (getCurrentTimeMillis() - lastGuideTime < billingConfig.guideIntervalDays * 24L * 3600 * 1000) {
            logDebug(TAG, "用户引导Billing失败：距离上次引导时间未超过${billingConfig.guideIntervalDays}天")
            return
        }

        // After a guide in this launch, the stored count is initialGuideTimes + 1, so later calls
        // stop here until restart.
        if (initialGuideTimes < userGuideTimes) {
            logDebug(TAG, "用户引导Billing失败：本次启动app已经被引导过了")
            return
        }

        // Without a hosting activity the method returns before anything is recorded.
        val activity = toolbar.findFragmentActivity() ?: return

        // The run is recorded before launching, so dismissing the screen still counts as a guide.
        recordGuideRun(initialGuideTimes + 1)

        logDebug(TAG, "用户引导Billing成功执行${initialGuideTimes + 1}次")
        // Every token is logged, e.g. "Iap_MainGuide1_Success"; only "Success" updates the
        // toolbar.
        BillingActivity.launch(activity, 1) { token ->
            if (token == "Success") {
                applyToolbar(toolbar)
            }
            AppContext.logEvent("Iap_MainGuide${initialGuideTimes + 1}_$token")
        }
        AppContext.logEvent("Iap_MainGuide${initialGuideTimes + 1}_Enter")
    }
}
