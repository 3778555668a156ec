/*
 * Loads an interstitial placement and, on success, passes the placement id itself as the ad data,
 * which InterstitialAdView later plays.
 */
package app.vungle

import android.app.Activity
import ad.loader.BaseAdRequest
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

class VungleInterstitialLoader(private val adId: String) : BaseAdRequest<String>(adId, InterstitialAdView::class.java) {
    private val callback = object : LoadAdCallback {
        override fun onAdLoad(id: String) {
            // Unlike the banner and native loaders, no playability check happens here; it is
            // deferred to InterstitialAdView.bindAd.
            onLoaded("network_success", id)
        }

        override fun onError(id: String, exception: VungleException) {
            onFailed("network_failure", exception.message)
        }
    }

    /**
     * Like the banner and native loaders, an uninitialized SDK ends the request with an error.
     */
    override fun doLoad(activity: Activity?) {
        if (Vungle.isInitialized()) {
            Vungle.loadAd(adId, callback)
        } else {
            callback.onError(adId, VungleException(9))
        }
    }
}
