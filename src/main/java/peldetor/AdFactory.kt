/*
 * Turns one AdConfig into an ad request by matching its source string and then its type string to
 * a loader class, and gives that request the config's priority. Any source and type pair without a
 * match yields null, which callers drop.
 */
package peldetor

import app.ads.BannerAdHolder
import app.ads.InterstitialAdHolder
import app.ads.applovin.ApplovinBannerController
import app.ads.applovin.InterstitialController
import app.vungle.VungleBannerLoader
import app.vungle.VungleInterstitialLoader
import app.vungle.VungleNativeLoader
import ad.loader.BaseAdRequest
import com.applovin.mediation.MaxAdFormat
import com.google.android.gms.ads.AdSize

/**
 * Only one of the two sizes is used for a given config. amSize applies only to "am" banners.
 * alSize only decides the MREC flag for "al" banners, so source "al", type "banner" and alSize
 * MREC give ApplovinBannerController(id, true).
 */
fun AdConfig.createAd(amSize: AdSize, alSize: MaxAdFormat): BaseAdRequest<*>?
{
    val request = when (source)
    {
        "am" -> when (type)
        {
            "banner" -> BannerAdHolder(id, amSize)
            "interstitial" -> InterstitialAdHolder(id)
            else -> null
        }

        "al" -> when (type)
        {
            "banner" -> ApplovinBannerController(id, alSize == MaxAdFormat.MREC)
            "interstitial" -> InterstitialController(id)
            else -> null
        }

        "vg" -> when (type)
        {
            "banner" -> VungleBannerLoader(id)
            "interstitial" -> VungleInterstitialLoader(id)
            "native" -> VungleNativeLoader(id)
            else -> null
        }

        else -> null
    }

    // The safe call keeps an unmatched config as null instead of calling setPriority.
    return request?.setPriority(priority)
}
