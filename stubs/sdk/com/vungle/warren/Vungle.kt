// Stand-in for the Vungle 6 SDK (not served by any registry here): an ad service that is never
// initialised here, so the app's loaders take their "not initialised" failure path; loads that do
// get through report no fill, and nothing can be played or rendered.
package com.vungle.warren

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.vungle.warren.error.VungleException

/** Vungle's code for "no ad available". */
private const val NO_SERVE = 1

private fun failLater(id: String, callback: LoadAdCallback) {
    Handler(Looper.getMainLooper()).post { callback.onError(id, VungleException(NO_SERVE)) }
}

class AdConfig {
    enum class AdSize { BANNER, VUNGLE_MREC }

    private var adSize = AdSize.BANNER
    private var orientation = 0
    private var muted = false

    fun setAdOrientation(orientation: Int) {
        this.orientation = orientation
    }

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
    }
}

interface LoadAdCallback {
    fun onAdLoad(id: String)
    fun onError(id: String, exception: VungleException)
}

interface PlayAdCallback {
    fun creativeId(id: String?)
    fun onAdStart(id: String)
    fun onAdEnd(id: String)
    fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean)
    fun onAdClick(id: String) {}
    fun onAdViewed(id: String)
    fun onAdLeftApplication(id: String)
    fun onAdRewarded(id: String?)
    fun onError(id: String, exception: VungleException)
}

class VungleBanner(context: Context) : FrameLayout(context) {
    fun destroyAd() {}
}

class VungleNativeAd {
    fun renderNativeView(): View? = null
    fun finishDisplayingAd() {}
    fun setAdVisibility(visible: Boolean) {}
}

object Vungle {
    @JvmStatic
    fun isInitialized() = false

    @JvmStatic
    fun loadAd(id: String, callback: LoadAdCallback) = failLater(id, callback)

    @JvmStatic
    fun canPlayAd(id: String) = false

    @JvmStatic
    fun playAd(id: String, config: AdConfig, callback: PlayAdCallback) {
        callback.onError(id, VungleException(NO_SERVE))
    }

    @JvmStatic
    fun getNativeAd(id: String, config: AdConfig, callback: PlayAdCallback): VungleNativeAd? = null
}

object Banners {
    @JvmStatic
    fun canPlayAd(id: String, size: AdConfig.AdSize) = false

    @JvmStatic
    fun getBanner(id: String, size: AdConfig.AdSize, callback: PlayAdCallback): VungleBanner? = null

    @JvmStatic
    fun loadBanner(id: String, size: AdConfig.AdSize, callback: LoadAdCallback) = failLater(id, callback)
}
