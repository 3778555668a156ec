package app.sydetec

/** Fills the ad cache while the main screen is idle, so the next screens find their ads loaded. */
object PreloadCache {
    /**
     * Warms only the interstitial. The banner has its own prefetchAd.
     */
    fun warm() {
        InterstitialAds.preload()
    }
}
