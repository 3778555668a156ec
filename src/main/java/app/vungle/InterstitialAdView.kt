/*
 * Plays a loaded interstitial full-screen through the Vungle SDK, using the placement id string as
 * the ad data, and reports its click, close and show events.
 */
package app.vungle

import ad.loader.AdEventHandler
import android.view.ViewGroup
import com.library.ad.core.BaseAdView
import com.vungle.warren.AdConfig
import com.vungle.warren.Vungle

class InterstitialAdView : BaseAdView<String>() {
    override fun bindAd(group: ViewGroup?, adData: String, frameConfig: FrameConfig?): Boolean {
        // The group and frame settings are unused; if the SDK cannot play the placement, false is
        // returned and nothing is shown.
        return if (Vungle.canPlayAd(adData)) {
            val config = AdConfig()
            config.setAdOrientation(2)
            Vungle.playAd(adData, config, InterstitialPlayCallback())
            true
        } else {
            false
        }
    }

    private class InterstitialPlayCallback : DefaultPlayCallback() {
        override fun onAdClick(id: String) {
            AdEventHandler.sendClick(id)
        }

        override fun onAdEnd(id: String) {
            AdEventHandler.sendClose(id)
        }

        override fun onAdViewed(id: String) {
            AdEventHandler.sendShow(id)
        }
    }

}
