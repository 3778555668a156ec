/*
 * Loads a banner AdView for one ad unit and size, and reports the result to the BaseAdRequest base
 * through onFailed or onLoaded. doLoad builds the view, stores it in bannerView and attaches
 * loadListener. That listener's callbacks then use the stored view. Once the load succeeds, the
 * listener is swapped for BannerClickListener, which forwards user interaction to AdEventHandler
 * under the request's key.
 */
package app.ads

import android.app.Activity
import android.content.ContextWrapper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import ad.loader.AdEventHandler
import ad.loader.BaseAdRequest
import app.core.AppContext

internal class BannerAdHolder(
    private val adId: String,
    private val adSize: AdSize
) : BaseAdRequest<AdView>(adId, BannerAdRenderer::class.java) {

    private var bannerView: AdView? = null

    override fun doLoad(activity: Activity?) {
        // Uses the passed activity when there is one, and otherwise falls back to the application
        // context.
        val ctx: ContextWrapper = activity ?: AppContext.requireContext()

        val view = AdView(ctx)
        val request = AdRequest.Builder().build()

        view.apply {
            adUnitId = adId
            setAdSize(adSize)
            adListener = loadListener
        }

        bannerView = view
        view.loadAd(request)
    }

    private val loadListener = object : AdListener() {

        override fun onAdFailedToLoad(error: LoadAdError) {
            // Frees the view that failed to load before the failure is reported.
            bannerView?.destroy()
            onFailed(
                state = "network_failure",
                msg = error.responseInfo,
            )
        }

        override fun onAdLoaded() {
            // Replaces the load listener before handing the view on, so that later callbacks only
            // report opens and clicks.
            bannerView?.let { v ->
                v.adListener = BannerClickListener(getKey())
                onLoaded(
                    state = "network_success",
                    data = v
                )
            }
        }
    }

    private class BannerClickListener(
        private val key: String
    ) : AdListener() {

        /**
         * Both an opened event and a clicked event are forwarded as clicks under the same key.
         */
        override fun onAdOpened() {
            AdEventHandler.sendClick(key)
        }

        override fun onAdClicked() {
            AdEventHandler.sendClick(key)
        }
    }
}
