/*
 * Shows an exit dialog whose window width is the container's horizontal padding plus 300 dp of
 * content plus the ad frame width from frameConfig. The close button dismisses it, and the exit
 * button also finishes the host activity. Unless suppressAd is set, onCreate hands the container
 * to the showAd callback. If that callback returns false while cached family ads exist, an
 * AdFamilyListView is appended instead. The companion show builds and shows the dialog in one
 * call.
 */
package ad.family

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.FragmentActivity
import app.util.dpToPxRounded
import com.mimevan.videomerger.R.id as AdIds
import com.mimevan.videomerger.R.layout as AdLayouts
import com.mimevan.videomerger.R.style as AdStyles
import com.library.ad.core.BaseAdView
import valbefen.ValbeFen as FamilyAd

class AdDialog(
    private val host: FragmentActivity,
    private val suppressAd: Boolean,
    private val showAd: (ViewGroup) -> Boolean,
    private val frameConfig: BaseAdView.FrameConfig,
) : AppCompatDialog(host, AdStyles.AdDialogTheme) {

    /**
     * True when FamilyAd.getValidAds() has at least one entry; onCreate uses it to decide whether
     * the fallback list is worth adding.
     */
    private fun hasCachedAds() = !FamilyAd.getValidAds().isEmpty()

    private fun onCloseClick(v: View) {
        dismiss()
    }

    private fun onExitClick(v: View) {
        dismiss()
        host.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(AdLayouts.dialog_exit)

        val btClose = findViewById<TextView>(AdIds.bt_close)
        val btCloseApp = findViewById<TextView>(AdIds.bt_close_app)
        val layout = findViewById<LinearLayout>(AdIds.container)!!

        // Width example: with 16 px padding on each side, 300 dp of content and frameSizeDp.first
        // of 20, the window gets 32 + px(300) + px(20) pixels. The -2 passed for height below is
        // the platform WRAP_CONTENT value.
        val padding = layout.paddingStart + layout.paddingEnd
        val contentMargin = 300.dpToPxRounded()
        val tipsMargin = frameConfig.frameSizeDp.first.dpToPxRounded()

        window?.apply {
            setLayout(padding + contentMargin + tipsMargin, -2)
        }

        btClose?.run {
            setOnClickListener { onCloseClick(it) }
        }
        btCloseApp?.run {
            setOnClickListener { onExitClick(it) }
        }

        if (!suppressAd) {
            val ad = showAd(layout)
            // The fallback list is added only when the callback reports it placed nothing and
            // there are cached ads to list.
            if (!ad && hasCachedAds()) {
                layout.addView(AdFamilyListView(context))
            }
        }

        setCanceledOnTouchOutside(false)
    }

    companion object {
        fun show(
            host: FragmentActivity,
            suppressAd: Boolean,
            frameConfig: BaseAdView.FrameConfig,
            showAd: (ViewGroup) -> Boolean,
        ) {
            AdDialog(host, suppressAd, showAd, frameConfig).show()
        }
    }
}
