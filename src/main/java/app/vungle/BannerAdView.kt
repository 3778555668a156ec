/*
 * Puts a loaded VungleBanner into a host ViewGroup, optionally framing the host with padding and a
 * colored border, and destroys the banner on teardown.
 */
package app.vungle

import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import com.library.ad.core.BaseAdView
import com.vungle.warren.VungleBanner
import app.util.dpToPxRounded

class BannerAdView : BaseAdView<VungleBanner>() {
    override fun bindAd(group: ViewGroup?, adData: VungleBanner, frameConfig: FrameConfig?): Boolean {
        if (group != null) {
            if (frameConfig != null) {
                val padding = frameConfig.frameSizeDp
                val color = frameConfig.frameColor
                val horizontalPadding = padding.first.dpToPxRounded()
                val verticalPadding = padding.second.dpToPxRounded()
                group.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
                // The stroke width reuses the vertical padding: a (8, 4) dp frame gets a border as
                // thick as its 4 dp top and bottom padding.
                group.background = GradientDrawable().apply { setStroke(verticalPadding, color) }
            }
            // A view can have only one parent, so the banner leaves any earlier container first.
            val parent = adData.parent
            if (parent is ViewGroup) {
                parent.removeView(adData)
            }
            group.addView(adData)
            return true
        }
        return false
    }

    override fun onDestroyAd(data: VungleBanner?) {
        if (data != null) {
            data.destroyAd()
        }
        super.onDestroyAd(data)
    }
}
