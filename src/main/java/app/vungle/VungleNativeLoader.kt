/*
 * Loads a Vungle native placement, then turns it into a muted MREC VungleNativeAd with a click
 * listener and passes it to NativeAdView through the base request callbacks.
 */
package app.vungle

import android.app.Activity
import ad.loader.AdEventHandler
import ad.loader.BaseAdRequest
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleNativeAd
import com.vungle.warren.error.VungleException

class VungleNativeLoader(private val adId: String) : BaseAdRequest<VungleNativeAd>(adId, NativeAdView::class.java) {
    /**
     * Built once on first use and shared by every getNativeAd call; the MREC size matches the
     * 300×250 dp container in NativeAdView.
     */
    private val adConfig by lazy {
        AdConfig().apply {
            setAdSize(AdConfig.AdSize.VUNGLE_MREC)
            setMuted(true)
        }
    }
    private val callback = object : LoadAdCallback {
        override fun onAdLoad(id: String) {
            val nativeAd = Vungle.getNativeAd(id, adConfig, NativeClickListener())
            if (nativeAd != null) {
                onLoaded("network_success", nativeAd)
            } else {
                // A successful load can still yield no native ad; that case is reported as a
                // failure.
                onFailed("network_failure", "loaded ad, but nativeAd is null.")
            }
        }

        override fun onError(id: String, exception: VungleException) {
            onFailed("network_failure", exception.message)
        }

    }

    override fun doLoad(activity: Activity?) {
        if (Vungle.isInitialized()) {
            Vungle.loadAd(adId, callback)
        } else {
            callback.onError(adId, VungleException(9))
        }
    }

    private class NativeClickListener : DefaultPlayCallback() {
        override fun onAdClick(id: String) {
            AdEventHandler.sendClick(id)
        }
    }
}
