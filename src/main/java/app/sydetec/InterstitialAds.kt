package app.sydetec

import app.ads.AdConfig
import peldetor.PeldeTorLoader

/** The interstitial of the outputs (My documents and the results opened from there). */
object InterstitialAds {
    /** The waterfall of this interstitial. */
    fun get(): String = AdConfig.documentsInterstitialId

    /**
     * Skipped when ads are not allowed. It loads the same id that isReady checks.
     */
    fun preload() = runIfAdsAllowed { PeldeTorLoader.preload(get()) }

    /**
     * Reports on the loader's cache for this id only.
     */
    fun isReady(): Boolean = PeldeTorLoader.hasLoadableAd(get())

    /** The loaded ad was used: the next one is loaded. */
    fun onShown() = preload()
}
