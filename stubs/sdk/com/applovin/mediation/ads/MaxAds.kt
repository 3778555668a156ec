// Stand-in for AppLovin MAX's ad views (not served here): loads report no fill.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.RelativeLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError

class MaxAdView(private val adUnitId: String, format: MaxAdFormat, context: Context) : RelativeLayout(context) {
    constructor(adUnitId: String, context: Context) : this(adUnitId, MaxAdFormat.BANNER, context)

    private var listener: MaxAdViewAdListener? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    /**
     * The value is dropped here. MAX applies it to the ad view.
     */
    fun setExtraParameter(key: String, value: String) {}

    /** A load finds no ad. */
    fun loadAd() {
        handler.post { listener?.onAdLoadFailed(adUnitId, MaxError.noFill()) }
    }

    /** Later loads would refresh the shown ad; none is shown here. */
    fun startAutoRefresh() {}

    fun stopAutoRefresh() {}

    fun destroy() {
        listener = null
    }
}

class MaxInterstitialAd(private val adUnitId: String, activity: Activity) {
    private var listener: MaxAdListener? = null

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    private val handler = Handler(Looper.getMainLooper())

    /** A load finds no ad. */
    fun loadAd() {
        handler.post { listener?.onAdLoadFailed(adUnitId, MaxError.noFill()) }
    }

    val isReady: Boolean get() = false

    fun showAd() {}
}
