/*
 * Keeps a per-day ad click count, stored as a "millis,count" string, and reads its limits once
 * from AdConfig's JSON when the object initializes. onAdClick bumps or resets the count, and
 * isUnderDailyLimit compares today's count with dayMaxClicks. reportDayClicks logs an event for
 * the highest threshold reached, and the stored report day keeps that to one event per calendar
 * day. Most paths catch exceptions, report them and fall back to defaults.
 */
package app.sydetec

import ad.loader.AdEventListener
import app.core.AppContext
import app.analytics.firebaseAppId
import app.ads.AdConfig
import org.json.JSONObject
import app.base.BaseActivity
import app.util.DayUtils
import app.util.PreferenceDelegate
import app.util.getCurrentTimeMillis
import app.util.logDebug

object AdDayClickTracker : AdEventListener {

    @JvmStatic
    fun finishIfBlacklisted(host: BaseActivity) {
        // Blank ids are skipped; otherwise this is a case-insensitive substring test against the
        // whole blackList string.
        if (!firebaseAppId.isBlank() && blackList.contains(firebaseAppId, ignoreCase = true)) {
            host.finish()
        }
    }

    /**
     * Whether today's ad click count is below the daily limit, so the caller may load/show ads.
     * When false (daily limit reached), the caller should not request ads.
     */
    fun isUnderDailyLimit(): Boolean = getTodayClickCount() < dayMaxClicks

    fun logDayClicks() {
        // Passes the stored time, not now, so a count left from an earlier day with no report can
        // still be reported.
        val (oldTime, oldTimes) = adDayClicks.split(",")
        reportDayClicks(oldTime.toLong(), oldTimes.toInt())
        logDebug("AdDayClicks", "dayClicksReport=${dayClickLimits.toTypedArray().contentToString()}")
    }

    override fun onAdClick(key: String) {
        try {
            val (oldTime, oldTimes) = adDayClicks.split(",")
            val curTime = getCurrentTimeMillis()
            // Example: stored "T,4" with T today gives 5; if T is an earlier day the count
            // restarts at 1.
            val newTimes = if (DayUtils.isSameDay(oldTime.toLong(), curTime)) oldTimes.toInt() + 1 else 1
            adDayClicks = "$curTime,$newTimes"
            logDebug("AdDayClicks", "oldTimes=$oldTimes newTimes=$newTimes")
            // With the default cap of 10, the tenth click reports ad_day_clicks_10 unless a report
            // already went out today.
            if (newTimes >= dayMaxClicks) {
                reportDayClicks(curTime, newTimes)
            }
        } catch (e: Exception) {
            AppContext.reportException()
        }
    }

    private fun getTodayClickCount(): Int {
        return try {
            val (oldTime, oldTimes) = adDayClicks.split(",")
            // A malformed stored value lands in the catch and counts as 0, which keeps ads
            // allowed.
            if (DayUtils.isSameDay(oldTime.toLong(), getCurrentTimeMillis())) oldTimes.toInt() else 0
        } catch (e: Exception) {
            AppContext.reportException()
            0
        }
    }

    private fun reportDayClicks(curTime: Long, newTimes: Int) {
        try {
            if (!DayUtils.isSameDay(curTime, adDayClicksReportedTime)) {
                // findLast picks the last list entry not above the count; with 5,8,10 and a count
                // of 9 it picks 8.
                val report = dayClickLimits.findLast { newTimes >= it }
                if (report != null) {
                    val event = "ad_day_clicks_$report"
                    logDebug("AdDayClicks", "report $event times=$newTimes appId=${firebaseAppId}")
                    adDayClicksReportedTime = curTime
                    AppContext.logEvent(event)
                }
            }
        } catch (e: Exception) {
            AppContext.reportException()
        }
    }

    // 配置 JSON 中读取的字段：
    // - day_clicks_report: 默认 "5,8,10"，今日点击次数达到其中某档时上报
    // - day_max_clicks: 默认 10，今日最大广告点击次数
    // - black_list: 默认 ""，appId 命中则 finishIfBlacklisted finish
    private val configJson: String = AdConfig.configJson
    /**
     * A missing key or a non-numeric entry throws and falls back to 5,8,10.
     */
    private val dayClickLimits: List<Int> = try {
        JSONObject(configJson).getString("day_clicks_report")
            ?.split(",")?.map { it.trim().toInt() }?.takeUnless { it.isEmpty() }
    } catch (e: Exception) {
        AppContext.reportException()
        null
    } ?: listOf(5, 8, 10)
    private val dayMaxClicks: Int = try {
        JSONObject(configJson).optInt("day_max_clicks", 10)
    } catch (e: Exception) {
        AppContext.reportException()
        null
    } ?: 10
    private val blackList: String = try {
        JSONObject(configJson).optString("black_list")
    } catch (e: Exception) {
        AppContext.reportException()
        null
    } ?: ""

    /**
     * The default, built at object initialization, stands for zero clicks on that day.
     */
    private var adDayClicks: String by PreferenceDelegate(
        defaultValue = "${getCurrentTimeMillis()},0",
        fileName = "ads"
    )
    private var adDayClicksReportedTime: Long by PreferenceDelegate(
        defaultValue = 0L,
        fileName = "ads"
    )
}
