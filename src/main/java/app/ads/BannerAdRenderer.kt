/*
 * Places a loaded banner AdView into a host ViewGroup and can frame it with padding and a stroked
 * border. When the ad is torn down, the renderer destroys the view.
 */
package app.ads

import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import com.library.ad.core.BaseAdView
import com.library.ad.core.BaseAdView.FrameConfig
import app.util.dpToPxRounded

class BannerAdRenderer : BaseAdView<AdView>() {

    override fun bindAd(
        adHost: ViewGroup?,
        adData: AdView,
        config: FrameConfig?
    ): Boolean {
        // Without a host nothing is shown, and false reports that binding failed.
        val host = adHost ?: return false

        // config 可选
        config?.let { cfg ->
            val (py, borderPx) = cfg.frameSizeDp
            // The first value of frameSizeDp is the left and right padding. The second is both the
            // top and bottom padding and the border stroke width, and each is converted from dp to
            // rounded pixels.
            val pyPx = py.dpToPxRounded()
            val borderPxInt = borderPx.dpToPxRounded()

            host.setPadding(pyPx, borderPxInt, pyPx, borderPxInt)

            val bg = GradientDrawable().apply {
                setStroke(borderPxInt, cfg.frameColor)
            }
            host.background = bg
        }

        (adData.parent as? ViewGroup)?.removeView(adData)
        // The removeView just above is needed because addView throws if the child still has a
        // parent, for example when the same view is bound to a new host.
        host.addView(adData)

        return true
    }

    override fun onDestroyAd(adView: AdView?) {
        // Releases the SDK view before the base class does its own cleanup.
        adView?.destroy()
        super.onDestroyAd(adView)
    }
}
