// Stand-in for Google Mobile Ads (not served by any registry here): an ad service, so it only
// initialises and every load ends in the failure callback with "no fill". It shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

open class AdError(val code: Int, val message: String)

/** Error code 3: the ad request succeeded but no ad was returned. */
class LoadAdError(code: Int, message: String) : AdError(code, message) {
    val responseInfo: String? get() = null

    override fun toString() = "LoadAdError(code=$code, message=$message)"

    companion object {
        internal fun noFill() = LoadAdError(3, "No fill (stand-in)")
    }
}

/** Posts [block] to the main thread, as the SDK answers loads there. */
internal fun answerLater(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var ids: List<String> = emptyList()
        fun setTestDeviceIds(ids: List<String>) = apply { this.ids = ids }
        fun build() = RequestConfiguration(ids)
    }
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {}

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {}
}

/** A banner that stays empty: each load reports no fill to its listener. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var adSize: AdSize? = null

    /**
     * A second call is accepted here, while the SDK throws once a size is set.
     */
    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        answerLater { adListener?.onAdFailedToLoad(LoadAdError.noFill()) }
    }

    fun destroy() {}
}
