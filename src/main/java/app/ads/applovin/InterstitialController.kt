/*
 * Loads an AppLovin MAX interstitial and reports the outcome to the ad-request framework. doLoad
 * resolves a host activity, creates the ad with its listener and starts loading. On success the
 * MaxInterstitialAd object is handed over through onLoaded so that InterstitialView can show it
 * later. Close and click events are forwarded to AdEventHandler, keyed by the unit id.
 */
package app.ads.applovin

import ad.loader.AdEventHandler
import ad.loader.BaseAdRequest
import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.library.ad.getHost

class InterstitialController(adId: String) :
    BaseAdRequest<MaxInterstitialAd>(adId, InterstitialView::class.java) {
    private var interstitialAd: MaxInterstitialAd? = null

    override fun doLoad(hostActivity: Activity?) {
        // Falls back to getHost() when no activity is passed; if neither is available, the request
        // fails without creating an ad.
        val activity = hostActivity ?: getHost() ?: run {
            onFailed("condition_failure", "宿主上下文为null")
            return
        }
        // The ad is created with its listener, which hears how the load that starts here ends.
        interstitialAd = MaxInterstitialAd(getKey(), activity)
        interstitialAd?.setListener(adListener)
        interstitialAd?.loadAd()
    }

    private val adListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            interstitialAd?.let { onLoaded("network_success", it) }
        }

        override fun onAdDisplayed(ad: MaxAd) {
        }

        // Hiding marks the end of a shown interstitial, so it is reported as a close.
        override fun onAdHidden(ad: MaxAd) {
            AdEventHandler.sendClose(getKey())
        }

        override fun onAdClicked(ad: MaxAd) {
            AdEventHandler.sendClick(getKey())
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError?) {
            // The failed instance is dropped; the next doLoad creates a fresh one.
            interstitialAd = null
            onFailed("network_failure", "Code:${error?.code} Msg:${error?.message}")
        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        }
    }
}
