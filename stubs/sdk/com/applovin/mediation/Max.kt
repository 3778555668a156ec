// Stand-in for AppLovin MAX (not served by any registry here): every load reports a no-fill
// failure to its listener and nothing is shown.
package com.applovin.mediation

import android.content.Context
import com.applovin.sdk.AppLovinSdkUtils

class MaxAdFormat private constructor(val label: String, private val height: Int) {
    /**
     * The height is fixed here. MAX adapts it to the screen.
     */
    fun getAdaptiveSize(context: Context) = AppLovinSdkUtils.Size(-1, height)

    override fun toString() = label

    companion object {
        @JvmField
        val BANNER = MaxAdFormat("BANNER", 50)

        @JvmField
        val MREC = MaxAdFormat("MREC", 250)
    }
}

