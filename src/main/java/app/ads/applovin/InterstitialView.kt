/*
 * Shows a loaded interstitial full-screen. The host view and frame config are ignored, and binding
 * succeeds only when the SDK reports the ad as ready.
 */
package app.ads.applovin

import android.view.ViewGroup
import com.applovin.mediation.ads.MaxInterstitialAd
import com.library.ad.core.BaseAdView

class InterstitialView : BaseAdView<MaxInterstitialAd>() {
    override fun bindAd(
        hostView: ViewGroup?,
        adData: MaxInterstitialAd,
        frameConfig: BaseAdView.FrameConfig?
    ): Boolean {
        if (adData.isReady) {
            adData.showAd()
            return true
        }
        return false
    }
}
