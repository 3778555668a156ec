/*
 * Builds and loads an AppLovin MAX banner for the ad-request framework. doLoad picks a host
 * context, creates a MaxAdView in either MREC or adaptive-banner form depending on isMixed, sizes
 * it and starts a load. The listener then reports the result through the base class's onLoaded or
 * onFailed, handing over the MaxAdView itself as the ad data that ApplovinBannerView later
 * attaches to a layout. Clicks are forwarded to AdEventHandler under the same unit key.
 */
package app.ads.applovin

import ad.loader.AdEventHandler
import ad.loader.BaseAdRequest
import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.util.dpToPxRounded
import app.util.logDebug
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.library.ad.getHost

class ApplovinBannerController(unitId: String, private val isMixed: Boolean) :
    BaseAdRequest<MaxAdView>(unitId, ApplovinBannerView::class.java) {
    private var adView: MaxAdView? = null

    override fun doLoad(hostActivity: Activity?) {
        // The passed activity takes precedence and getHost() is tried next; if both are null the
        // request fails with a condition_failure reason and no view is created.
        val ctx = hostActivity ?: getHost() ?: run {
            onFailed("condition_failure", "宿主上下文为null")
            return
        }

        // isMixed selects the fixed MREC format; otherwise the default constructor is used, which
        // the adaptive extra parameter below turns into an adaptive banner.
        adView = if (isMixed) MaxAdView(getKey(), MaxAdFormat.MREC, ctx) else MaxAdView(getKey(), ctx)
        adView?.setListener(adListener)

        // Set the width / height
        val width = if (isMixed) 300.dpToPxRounded() else ViewGroup.LayoutParams.MATCH_PARENT
        // An MREC is a fixed 300×250 dp box; a banner fills the parent's width and takes the
        // adaptive height the SDK reports for this context, converted from dp to pixels.
        val height = if (isMixed) 250.dpToPxRounded() else
            MaxAdFormat.BANNER.getAdaptiveSize(ctx).height.dpToPxRounded()
        adView?.layoutParams = FrameLayout.LayoutParams(width, height)

        // Set the ad format to use adaptive banners
        if (!isMixed) adView?.setExtraParameter("adaptive_banner", "true")

        adView?.gravity = Gravity.CENTER
        adView?.loadAd()
    }

    private val adListener = object : MaxAdViewAdListener {
        override fun onAdExpanded(ad: MaxAd) {

        }

        override fun onAdCollapsed(ad: MaxAd) {

        }

        override fun onAdLoaded(ad: MaxAd) {
            // The view created in doLoad is itself the payload; if adView is null nothing is
            // reported.
            adView?.let { onLoaded("network_success", it) }
            logDebug("AppLovinBannerRequest", "MaxAd:${ad}")
        }

        override fun onAdDisplayed(ad: MaxAd) {

        }

        override fun onAdHidden(ad: MaxAd) {

        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError?) {
            onFailed("network_failure", "Code:${error?.code} Msg:${error?.message}")
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError?) {

        }

        override fun onAdClicked(ad: MaxAd) {
            AdEventHandler.sendClick(getKey())
        }
    }
}
