/*
 * Shows a Vungle native ad in a fixed 300×250 dp container added to the host group. show builds,
 * sizes and centers the AdContainerLayout and frames the host, then bindAd renders the ad into it.
 * The container sends one show event once it is first on screen, follows window focus for ad
 * visibility, and releases the ad when it leaves the window.
 */
package app.vungle

import ad.loader.AdEventHandler
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.util.dpToPxRounded
import app.util.getScreenHeight
import com.mimevan.videomerger.R.id as AdIds
import com.library.ad.core.BaseAdView
import com.vungle.warren.VungleNativeAd

class NativeAdView : BaseAdView<VungleNativeAd>() {
    inner class AdContainerLayout(context: Context, set: AttributeSet? = null) : RelativeLayout(context, set) {
        /**
         * Latches to true after the first on-screen check passes; it stops further checks and
         * keeps the show event to one per container.
         */
        private var viewed = false

        init {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    checkViewability()
                    // Removed after the first layout, when position and height are known, so this
                    // check runs once.
                    removeOnLayoutChangeListener(this)
                }
            })
            viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
                override fun onScrollChanged() {
                    checkViewability()
                    if (viewed) {
                        viewTreeObserver.removeOnScrollChangedListener(this)
                    }
                }
            })
        }

        fun checkViewability() {
            if (viewed) {
                return
            }
            val loc = IntArray(2)
            this.getLocationOnScreen(loc)
            // Viewed once part of the container lies between the screen's top and bottom edges.
            viewed = loc[1] < getScreenHeight() && loc[1] + height > 0
            if (viewed) {
                AdEventHandler.sendShow(key)
            }
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // Leaving the window ends the ad display through the outer view's onDestroyAd.
            onDestroyAd(data)
        }

        override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
            super.onWindowFocusChanged(hasWindowFocus)
            onWindowFocus(hasWindowFocus, data)
            // Only on regaining focus, and only if hideFlag is set and returns true, the container
            // is emptied and collapsed.
            if (hasWindowFocus && childCount > 0 && hideFlag?.invoke() == true) {
                removeAllViews()
                visibility = View.GONE
            }
        }
    }

    override fun show(
        group: ViewGroup?,
        key: String,
        adData: VungleNativeAd,
        frameConfig: FrameConfig?
    ): Boolean {
        var viewGroup: ViewGroup? = null
        if (group != null) {
            val context = group.context
            viewGroup = AdContainerLayout(context).also { container ->
                group.setTag(AdIds.adViewTag, this)
                // 将该组件加到广告父组件中
                group.addView(container)
                //大小固定为 MREC 大小；布局位于父组件正中
                container.layoutParams.apply {
                    width = 300.dpToPxRounded()
                    height = 250.dpToPxRounded()
                    // Centering uses the child's FrameLayout gravity or the LinearLayout parent's
                    // gravity; other parent types leave the container uncentered here.
                    if (this is FrameLayout.LayoutParams) {
                        gravity = Gravity.CENTER
                    } else if (this is LinearLayout.LayoutParams) {
                        if (group is LinearLayout) {
                            group.gravity = Gravity.CENTER
                        }
                    }
                }
            }
            // The frame goes on the host group, not the container, and is applied after the
            // container is added.
            if (frameConfig != null) {
                val padding = frameConfig.frameSizeDp
                val color = frameConfig.frameColor
                val pd = padding.first.dpToPxRounded()
                val vPd = padding.second.dpToPxRounded()
                group.setPadding(pd, vPd, pd, vPd)
                group.background = GradientDrawable().apply { setStroke(vPd, color) }
            }
        }
        // The new container, or null when no host was given, is what bindAd fills; null makes it
        // return false.
        return bindAd(viewGroup, adData, frameConfig)
    }

    override fun bindAd(group: ViewGroup?, adData: VungleNativeAd, frameConfig: FrameConfig?): Boolean {
        group?.run {
            removeAllViews()
            val view = adData.renderNativeView()
            if (view != null) {
                addView(view)
                return true
            }
        }
        return false
    }

    override fun shouldCenter(): Boolean {
        return false
    }

    override fun onDestroyAd(ad: VungleNativeAd?) {
        ad?.finishDisplayingAd()
        super.onDestroyAd(ad)
    }

    override fun onWindowFocus(hasWindowFocus: Boolean, ad: VungleNativeAd?) {
        ad?.setAdVisibility(hasWindowFocus)
    }
}
