/*
 * Loads an interstitial through the Mobile Ads SDK, keeps it in interstitialAd, and reports the
 * outcome to the BaseAdRequest base with onLoaded or onFailed. On a successful load it attaches a
 * full-screen callback before passing the ad on. That callback forwards click, show and close
 * events to AdEventHandler under getKey().
 */
package app.ads

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import ad.loader.AdEventHandler
import ad.loader.BaseAdRequest
import app.core.AppContext

internal class InterstitialAdHolder(
    private val adId: String
) : BaseAdRequest<InterstitialAd>(adId, InterstitialAdRenderer::class.java) {

    private var interstitialAd: InterstitialAd? = null
    override fun doLoad(activity: Activity?) {
        // The activity argument is not used, so every load goes through the application context.
        val context = AppContext.requireContext()
        val request = AdRequest.Builder().build()

        InterstitialAd.load(context, adId, request, loadCallback)
    }

    private val loadCallback = object : InterstitialAdLoadCallback() {
        override fun onAdFailedToLoad(error: LoadAdError) {
            // Drops any earlier ad so that a failed load does not leave a stale one stored.
            interstitialAd = null
            onFailed("network_failure", msg = error.responseInfo)
        }

        override fun onAdLoaded(ad: InterstitialAd) {
            interstitialAd = ad
            // The callback is attached before onLoaded hands the ad on, so it is already in place
            // when the ad is shown.
            interstitialAd?.fullScreenContentCallback = InterstitialEventListener(getKey())
            onLoaded("network_success", ad)
        }
    }

    /**
     * Maps each full-screen event to one AdEventHandler call for this request's key.
     */
    private class InterstitialEventListener(
        private val key: String
    ) : FullScreenContentCallback() {

        override fun onAdClicked() {
            AdEventHandler.sendClick(key)
        }

        override fun onAdDismissedFullScreenContent() {
            AdEventHandler.sendClose(key)
        }

        override fun onAdShowedFullScreenContent() {
            AdEventHandler.sendShow(key)
        }

    }

}
