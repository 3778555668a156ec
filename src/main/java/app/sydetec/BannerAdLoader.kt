package app.sydetec

import admanager.AdManager
import android.view.ViewGroup
import com.applovin.mediation.MaxAdFormat
import com.library.ad.core.BaseAdView
import com.library.ad.toAdSize
import config.AdConfig

object BannerAdLoader {

    val primaryAdUnitId: String = AdConfig.primaryAdUnitId

    private val secondaryAdUnitId: String = AdConfig.secondaryAdUnitId

    /**
     * The frame size is 0 by 0.
     */
    private val bannerSize = BaseAdView.FrameConfig(0 to 0)

    fun preloadBanner() {
        // 是否显示广告
        runIfAdsAllowed {
            // Preload uses the primary unit, while display uses the secondary unit.
            AdManager.preload(
                adUnitId = primaryAdUnitId,
            )
        }
    }

    fun loadBanner(adContainer: ViewGroup) {
        runIfAdsAllowed {
            // The tracker is passed as listener, so clicks on this ad count toward the daily
            // limit.
            AdManager.showAd(
                adUnitId = secondaryAdUnitId,
                adSize = bannerSize.toAdSize(),
                adFormat = MaxAdFormat.MREC,
                adContainer = adContainer,
                frameConfig = bannerSize,
                adEventListener = AdDayClickTracker,
                isPreload = false
            )
        }
    }

}
