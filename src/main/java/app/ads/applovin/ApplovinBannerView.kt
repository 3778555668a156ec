/*
 * Attaches a loaded MaxAdView to a host layout and ties its auto-refresh to the host's pause,
 * resume and destroy callbacks. An optional frame config adds padding and a border around the host
 * view before the banner is added.
 */
package app.ads.applovin

import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import app.util.dpToPxRounded
import com.applovin.mediation.ads.MaxAdView
import com.library.ad.core.BaseAdView

class ApplovinBannerView : BaseAdView<MaxAdView>() {
    override fun bindAd(
        hostView: ViewGroup?,
        adData: MaxAdView,
        frameConfig: BaseAdView.FrameConfig?
    ): Boolean {
        if (hostView == null) return false

        // frameSizeDp is a horizontal and vertical dp pair, e.g. (4, 2) gives 4 dp left and right
        // and 2 dp top and bottom, with a stroke as wide as the vertical padding.
        frameConfig?.let {
            val paddingPair = it.frameSizeDp
            val borderColor = it.frameColor

            val pHor = paddingPair.first.dpToPxRounded()
            val pVer = paddingPair.second.dpToPxRounded()
            hostView.setPadding(pHor, pVer, pHor, pVer)

            val background = GradientDrawable()
            background.setStroke(pVer, borderColor)
            hostView.background = background
        }

        (adData.parent as? ViewGroup)?.removeView(adData)

        adData.startAutoRefresh()
        hostView.addView(adData)
        return true
    }

    override fun onDestroyAd(adData: MaxAdView?) {
        adData?.destroy()
        super.onDestroyAd(adData)
    }

    override fun onPauseAd(adData: MaxAdView?) {
        adData?.stopAutoRefresh()
    }

    override fun onResumeAd(adData: MaxAdView?) {
        adData?.startAutoRefresh()
    }
}
