package app.init

import app.ads.AdConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** Gives remote config the ad defaults, once, on first reference. */
object AdInitializer {
    /**
     * Runs when the object is first referenced. Touching AdInitializer is what installs the
     * defaults.
     */
    init {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(AdConfig.DEFAULTS)
    }
}
