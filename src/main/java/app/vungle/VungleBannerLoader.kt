/*
 * Requests a Vungle banner for one placement and size and hands the resulting VungleBanner to
 * BannerAdView via the base request's success or failure callbacks.
 */
package app.vungle

import android.app.Activity
import ad.loader.AdEventHandler
import ad.loader.BaseAdRequest
import com.vungle.warren.AdConfig
import com.vungle.warren.Banners
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

class VungleBannerLoader(private val adId: String, private val adSize: AdConfig.AdSize = AdConfig.AdSize.BANNER) :
    BaseAdRequest<VungleBanner>(adId, BannerAdView::class.java) {
    private val callback = object : LoadAdCallback {
        override fun onAdLoad(id: String) {
            // A load alone is not enough: the size must be playable and getBanner must return a
            // view, and each miss fails with its own message.
            if (Banners.canPlayAd(adId, adSize)) {
                val banner = Banners.getBanner(id, adSize, BannerClickListener())
                if (banner != null) {
                    onLoaded("network_success", banner)
                    return
                }
                onFailed("network_failure", "loaded ad, but can't get Banner.")
                return
            }
            onFailed("network_failure", "loaded ad, but can't play.")
        }

        override fun onError(id: String, exception: VungleException) {
            onFailed("network_failure", exception.message)
        }

    }

    override fun doLoad(activity: Activity?) {
        if (Vungle.isInitialized()) {
            Banners.loadBanner(adId, adSize, callback)
        } else {
            // An uninitialized SDK is reported through the same onError path, synchronously, so
            // the request fails like a network error.
            callback.onError(adId, VungleException(9))
        }
    }

    private class BannerClickListener : DefaultPlayCallback() {
        override fun onAdClick(id: String) {
            AdEventHandler.sendClick(id)
        }
    }

}
