/*
 * Sets up the AdMob and AppLovin SDKs, keeps the shared "ads forbidden" predicate, and computes
 * adaptive banner sizes. Call initSdk once with the Application to start both SDKs. Call setup
 * from the host activity to install the predicate and register that activity with AdHost. Until
 * setup runs, the predicate returns false, so code that checks getForbiddenAdProvider, such as
 * AdmobOpenAd, treats ads as allowed.
 */
package com.library.ad

import android.app.Application
import app.core.AppContext
import app.base.BaseActivity
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.library.ad.core.BaseAdView
import app.util.getScreenWidthDp
import app.util.getStringArray
import app.util.logDebug
import com.mimevan.videomerger.R

object AdManager {

    private var forbiddenAdProvider: () -> Boolean = { false }

    private fun initTestDevices() {
        if(AppContext.isDebug()) {
            val admobTestIds = getStringArray(R.array.admob_test_ids)
            logDebug("AdUtil", "admobTestIds:" + admobTestIds.contentToString())
            // Going through a set drops duplicate test IDs before they are passed to the request
            // configuration.
            val testIds = setOf(*admobTestIds)
            val builder = RequestConfiguration.Builder()
            builder.setTestDeviceIds(testIds.toList())
            MobileAds.setRequestConfiguration(builder.build())
        }
    }

    /**
     * An explicit width wins and the margin is ignored; otherwise the first component of
     * frameSizeDp is taken off both sides, e.g. a 400dp screen with a 16dp margin gives 400 - 32 =
     * 368dp, and a null config gives the full screen width.
     */
    fun computeAdSize(config: BaseAdView.FrameConfig?, width: Int? = null): AdSize {
        val margin = config?.frameSizeDp
        val horizontalMargin = margin?.first ?: 0
        // Without an explicit width, use the screen width minus the margin on both sides
        val adWidth = width ?: (getScreenWidthDp() - horizontalMargin * 2)
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            AppContext.getApp(),
            adWidth
        )
    }

    fun getForbiddenAdProvider(): () -> Boolean {
        return forbiddenAdProvider
    }


    private fun initAdMob(application: Application) {
        val admobId = application.getString(R.string.admob_app_id)
        logDebug("AdUtil", "admobId:" + admobId)
        // A blank app ID stops startup with an exception before MobileAds.initialize is reached.
        if(admobId.isBlank()) throw RuntimeException("R.string.admob_app_id不能为空，必须和admob后台的值严格对应")
        MobileAds.initialize(application)
    }

    private fun onSdkInitialized(configuration: AppLovinSdkConfiguration) {
        logDebug("AdUtil", "AppLovin SDK is initialized, start loading ads")
    }


    /**
     * AdMob is initialized first, then AppLovin's logging and mediation provider are set before
     * its async init, and the debug test-device configuration is applied last.
     */
    fun initSdk(app: Application) {
        initAdMob(app)
        AppLovinSdk.getInstance(app).settings.setVerboseLogging(AppContext.isDebug())
        AppLovinSdk.getInstance(app).setMediationProvider("max")
        AppLovinSdk.getInstance(app).initializeSdk { config -> onSdkInitialized(config) }
        initTestDevices()
    }
    /**
     * The predicate is replaced on every call, while AdHost only re-registers its lifecycle
     * observer when the host differs from the stored one.
     */
    fun setup(host: BaseActivity, forbiddenAd: () -> Boolean) {
        this@AdManager.forbiddenAdProvider = forbiddenAd
        AdHost.setHost(host)
    }


}
