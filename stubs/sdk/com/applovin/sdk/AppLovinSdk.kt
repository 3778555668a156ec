// Stand-in for the AppLovin SDK (not served by any registry here): an ad service, so it only
// initialises; its ads load nothing (see com.applovin.mediation).
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdkSettings {
    var isVerboseLogging = false
        private set

    /**
     * The setting is only stored here and turns on no extra logging.
     */
    fun setVerboseLogging(verbose: Boolean) {
        isVerboseLogging = verbose
    }
}

class AppLovinSdkConfiguration

class AppLovinSdkUtils {
    class Size(val width: Int, val height: Int)
}

class AppLovinSdk private constructor() {
    val settings = AppLovinSdkSettings()
    var mediationProvider: String? = null
        private set

    fun setMediationProvider(provider: String) {
        mediationProvider = provider
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    fun initializeSdk(listener: SdkInitializationListener) {
        Handler(Looper.getMainLooper()).post { listener.onSdkInitialized(AppLovinSdkConfiguration()) }
    }

    companion object {
        private val instance by lazy { AppLovinSdk() }

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}
