/*
 * Shows an AdMob app-open ad whenever the process returns to the foreground. The companion's init
 * builds at most one instance from a JSON config and registers it for activity lifecycle
 * callbacks. Each started activity becomes the current one and triggers a load attempt, and a
 * loaded ad is stored in AdCache with an expiry time. On the process ON_START event,
 * showAdIfAvailable covers the current activity with the loading drawable and blocks touches.
 * After 500ms it takes the ad from the pool and shows it. The isLoading, isPresenting and isShown
 * flags and the persisted last-shown time keep loads and shows from overlapping or repeating too
 * soon.
 */
package com.library.ad.admob

import android.app.Activity
import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.core.AppContext
import app.base.BaseActivity
import ad.loader.AdCache
import ad.loader.AdEntry
import ad.loader.AdManager as AdPool
import app.util.ActivityLifecycleAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.library.ad.AdManager
import kotlinx.coroutines.delay
import org.json.JSONObject
import app.util.PreferenceDelegate
import app.util.getCurrentTimeMillis
import app.util.launchInScope
import app.util.logDebug
import app.util.setTouchInterceptEnabled

class AdmobOpenAd(
    private val loadingDrawable: Drawable,
    private val unitId: String,
    private val intervalMs: Long,
    private val cacheMs: Long,
    private val excludeClasses: Array<out Class<*>>
) : ActivityLifecycleAdapter() {
    interface DismissListener { fun onDismissed() }

    companion object {
        private var enabled = false
        private var instance: AdmobOpenAd? = null

        /**
         * Nothing is registered if ads are forbidden, an instance already exists, the config is
         * not valid JSON, the ad is disabled or the unit ID is blank.
         */
        fun init(loadingDrawable: Drawable, adConfig: String, vararg excludeClasses: Class<*>) {
            if(AdManager.getForbiddenAdProvider().invoke()) return
            if(instance != null) return

            val config = try { JSONObject(adConfig) } catch (e: Exception) {
                // the debug flag is read here but its result is not used
                AppContext.isDebug()
                null
            } ?: return

            // In a release build the "enable" key defaults to false when missing; in debug the key
            // is ignored and isEnabled() decides.
            val enable = if(AppContext.isDebug()) isEnabled() else config.optBoolean("enable", AppContext.isDebug())
            if(!enable) return

            // In debug builds a fixed unit ID is used in place of the configured one.
            val unitId = if(AppContext.isDebug()) "ca-app-pub-3940256099942544/3419835294" else config.optString("unitId")
            if(unitId.isBlank()) return

            // Minutes become milliseconds, e.g. intervalMinute 30 gives 1,800,000ms, and a missing
            // cacheMinute gives 60 minutes, or 3,600,000ms.
            val intervalMinute = config.optInt("intervalMinute", 0)
            val cacheTime = config.optInt("cacheMinute", 60)
            logDebug("AdmobOpenAd", "unitId=$unitId cacheTime=$cacheTime")
            val ad = AdmobOpenAd(loadingDrawable, unitId, intervalMinute * 60 * 1000L, cacheTime * 60 * 1000L, excludeClasses)
            AppContext.getApp().registerActivityLifecycleCallbacks(ad)
            instance = ad
        }

        fun isEnabled(): Boolean = enabled
    }

    private var currentActivity: Activity? = null
    private var isShown = false
    private var isPresenting = false
    private var isLoading = false
    /**
     * The default is 0, so before the first show the interval check measures from time zero and
     * passes.
     */
    private var amOpenAdShownTime: Long by PreferenceDelegate(0L)

    private fun loadAd() {
        if(AdManager.getForbiddenAdProvider().invoke()) return
        // A load is skipped while a valid cached ad exists, another load is in flight, or too
        // little time has passed since the last show.
        if(hasCachedAd() || isLoading || !isIntervalElapsed()) {
            logDebug("AdLoader", "AdmobOpenAd 正在加载广告或广告缓存有效或时间间隔过短 不加载开屏广告")
            return
        }
        // The flag is set before the async request and cleared in both load callbacks, so a second
        // start cannot issue a parallel load.
        isLoading = true
        logDebug("AdLoader", "AdmobOpenAd 开始真正加载开屏广告 id:$unitId")
        AppOpenAd.load(AppContext.getApp(), unitId,
            buildRequest(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback)
    }

    private val loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
        override fun onAdLoaded(ad: AppOpenAd) {
            isLoading = false
            logDebug("AdLoader", "AdmobOpenAd 开屏广告加载成功")
            // The cached entry expires at load time plus cacheMs, e.g. with a 60-minute cache an
            // ad loaded at t is valid until t + 3,600,000ms.
            AdCache.store(AdEntry(unitId, ad, null, null, getCurrentTimeMillis() + cacheMs, 1))
        }
        override fun onAdFailedToLoad(err: LoadAdError) {
            isLoading = false
            logDebug("AdLoader", "AdmobOpenAd Error[code:${err.code} message:${err.message}]")
        }
    }

    /**
     * Android sets a drawable's callback to the view it is set on as foreground, so this removes
     * the loading drawable from whichever decor view received it.
     */
    private fun clearForeground() {
        (loadingDrawable.callback as? FrameLayout)?.foreground = null
    }

    private val fullScreenCallback = object: FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            logDebug("AdLoader", "AdmobOpenAd 开屏广告被关闭")
            // Resetting isShown lets the next foreground event show another ad, and the activity
            // is notified only if it implements DismissListener.
            isShown = false
            clearForeground()
            (currentActivity as? DismissListener)?.onDismissed()
        }
        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            clearForeground()
        }
        override fun onAdShowedFullScreenContent() {
            logDebug("AdLoader", "AdmobOpenAd 开屏广告成功展示")
            isShown = true
            // This timestamp drives isIntervalElapsed for both loading and showing.
            amOpenAdShownTime = getCurrentTimeMillis()
        }
    }

    init {
        // ProcessLifecycleOwner sends ON_START when the app as a whole comes to the foreground,
        // not on each activity start.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object: LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_START) showAdIfAvailable() // 应用进入前台
            }
        })
    }

    private fun hasCachedAd(): Boolean {
        return AdCache.validate(unitId)
    }

    private fun buildRequest(): AdRequest = AdRequest.Builder().build()

    /**
     * The comparison is strict, so with an interval of 0 any positive time since the last show
     * passes.
     */
    private fun isIntervalElapsed(): Boolean = (getCurrentTimeMillis() - amOpenAdShownTime) > intervalMs

    /**
     * The match is on the exact runtime class, so subclasses of an excluded class are not
     * excluded.
     */
    private fun isExcludedActivity(activity: Activity): Boolean = activity::class.java in excludeClasses

    private fun showAdIfAvailable() {
        if(AdManager.getForbiddenAdProvider().invoke()) return
        if(isPresenting) {
            logDebug("AdLoader", "AdmobOpenAd 正在执行展示开屏广告的逻辑")
            return
        }
        // isShown stays true from onAdShowedFullScreenContent until dismissal, which blocks a
        // second show over a visible ad.
        if(isShown || !hasCachedAd() || !isIntervalElapsed()) return
        val activity = currentActivity ?: return
        (activity as? FragmentActivity)?.let{ it.launchInScope {
            isPresenting = true
            if(isExcludedActivity(activity)) {
                logDebug("AdLoader", "AdmobOpenAd 当前activity不存在或被排除")
                isPresenting = false
                return@launchInScope
            }
            if((activity as? BaseActivity)?.isAdExcluded() == true) {
                logDebug("AdLoader", "AdmobOpenAd 当前activity不存在或被排除")
                isPresenting = false
                return@launchInScope
            }
            // The overlay and touch interception cover the 500ms pause before the ad appears, so
            // the user cannot act on the activity underneath.
            setForegroundDrawable(activity)
            activity.setTouchInterceptEnabled(true)
            delay(500)
            (AdPool.getAd(unitId) as AppOpenAd?)?.run {
                setFullScreenContentCallback(fullScreenCallback)
                show(activity)
            } ?: clearForeground()
            // Touch interception is released as soon as show returns, whether or not an ad was
            // shown.
            activity.setTouchInterceptEnabled(false)
            logDebug("AdLoader", "AdmobOpenAd 展示开屏广告 ${activity::class.java.simpleName}")
            isPresenting = false
        } }
    }

    private fun setForegroundDrawable(activity: Activity) {
        (activity.window.decorView as? FrameLayout)?.foreground = loadingDrawable
    }

    /**
     * Every activity start records that activity and attempts a load, subject to the guards in
     * loadAd.
     */
    override fun onActivityStarted(activity: Activity) {
        this@AdmobOpenAd.currentActivity = activity; loadAd()
    }

    /**
     * The reference is cleared when any activity is destroyed, so showAdIfAvailable returns early
     * until the next onActivityStarted.
     */
    override fun onActivityDestroyed(activity: Activity) {
        this@AdmobOpenAd.currentActivity = null
    }
}
