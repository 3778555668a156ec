package app.ads

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The ad settings from remote config. Every value is a JSON string; the defaults parse and turn
 * every ad off until the server says otherwise.
 */
object AdConfig {
    /** Keys and their defaults, which [app.init.AdInitializer] hands to remote config. */
    val DEFAULTS = mapOf(
        "ad_config" to """{"day_clicks_report":"5,8,10","day_max_clicks":10,"black_list":[]}""",
        "primary_ad_units" to "[]",
        "secondary_ad_units" to "[]",
        "open_ad" to "{}",
        "rate_guide" to """{"isLegacyStyle":true,"minRateStars":4}""",
        "alra_nor" to "{}",
        "documents_interstitial" to "[]",
    )

    /**
     * An empty remote value falls back to DEFAULTS. getValue throws for a key that is not in
     * DEFAULTS, so every key read here must be listed there.
     */
    private fun value(key: String): String =
        FirebaseRemoteConfig.getInstance().getString(key).ifEmpty { DEFAULTS.getValue(key) }

    /** `{day_clicks_report, day_max_clicks, black_list}` */
    val configJson: String get() = value("ad_config")

    /** The waterfall of the result screen's banner and interstitial. */
    val primaryAdUnitId: String get() = value("primary_ad_units")

    /** The waterfall of the other banners. */
    val secondaryAdUnitId: String get() = value("secondary_ad_units")

    /** `{enable, unitId, intervalMinute, cacheMinute}` */
    fun openAdUnitId(): String = value("open_ad")

    /** `{isLegacyStyle, minRateStars}` */
    fun rateGuideTitle(): String? = value("rate_guide")

    /** The waterfall of the outputs' interstitial. */
    val documentsInterstitialId: String get() = value("documents_interstitial")

    /** `{adFlags, maxTimes, intervalHours}` */
    fun alraNorConfig(): String = value("alra_nor")
}
