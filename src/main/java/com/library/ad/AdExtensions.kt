/*
 * Top-level shortcuts: banner sizing goes to AdManager.computeAdSize, and the current host
 * activity comes from AdHost.
 */
package com.library.ad

import app.base.BaseActivity
import com.google.android.gms.ads.AdSize
import com.library.ad.core.BaseAdView

fun BaseAdView.FrameConfig.toAdSize(): AdSize {
    return AdManager.computeAdSize(this)
}

fun getHost(): BaseActivity? {
    return AdHost.getHost()
}
