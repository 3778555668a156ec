/*
 * Preloads and shows banners through PeldeTorLoader, with each call wrapped in runIfAdsAllowed so
 * that VIP users and users at the daily click cap get nothing. Preloading uses the primary unit
 * config and display uses the secondary one. Display passes AdDayClickTracker as the listener, so
 * banner clicks feed the daily count.
 */
package app.sydetec

import peldetor.PeldeTorLoader
import android.view.ViewGroup
import com.applovin.mediation.MaxAdFormat
import com.library.ad.core.BaseAdView
import com.library.ad.toAdSize
import app.ads.AdConfig

object BannerAdLoader {

    val primaryAdUnitId: String = AdConfig.primaryAdUnitId

    private val secondaryAdUnitId: String = AdConfig.secondaryAdUnitId

    /**
     * The same zero-sized frame config is passed as frameConfig and, through toAdSize, as amSize.
     */
    private val bannerSize = BaseAdView.FrameConfig(0 to 0)

    fun preloadBanner() {
        // 是否显示广告
        runIfAdsAllowed {
            PeldeTorLoader.preload(
                jsonConfig = primaryAdUnitId,
            )
        }
    }

    fun loadBanner(adContainer: ViewGroup) {
        runIfAdsAllowed {
            PeldeTorLoader.showBanner(
                jsonConfig = secondaryAdUnitId,
                amSize = bannerSize.toAdSize(),
                alSize = MaxAdFormat.MREC,
                adContainer = adContainer,
                frameConfig = bannerSize,
                listener = AdDayClickTracker,
            )
        }
    }

}
