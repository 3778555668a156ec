/*
 * Shows a loaded interstitial over an activity. The activity is resolved from the host view, or
 * from getHost() when there is no host view. Returns false when neither yields one.
 */
package app.ads

import android.view.ViewGroup
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.library.ad.core.BaseAdView
import com.library.ad.core.BaseAdView.FrameConfig
import com.library.ad.getHost
import app.util.findActivity

class InterstitialAdRenderer : BaseAdView<InterstitialAd>() {

    override fun bindAd(
        adHost: ViewGroup?,
        adData: InterstitialAd,
        config: FrameConfig?
    ): Boolean {
        val activity = adHost?.findActivity() ?: getHost()
        ?: return false

        adData.show(activity)
        return true
    }

}
