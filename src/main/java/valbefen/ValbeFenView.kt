/*
 * Draws a ValbeFen entry inside a parent group and opens the promoted app's store page when any
 * part of it is clicked. bindAd inflates the layout into the parent, then bindAdView fills the
 * cover, title, body, icon and button and makes each one a click target. onClick reads the entry
 * stored in the ad field, so clicks do nothing until binding has run.
 */
package valbefen

import ad.loader.AdEventHandler
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.mimevan.videomerger.R.id as AdIds
import com.mimevan.videomerger.R.layout as AdLayouts
import com.library.ad.core.BaseAdView

class ValbeFenView : BaseAdView<ValbeFen>(), View.OnClickListener {
    override fun shouldCenter() = false

    /**
     * Set during binding; while it is null, onClick ignores clicks.
     */
    private var ad: ValbeFen? = null

    override fun bindAd(parent: ViewGroup?, adData: ValbeFen, frameConfig: BaseAdView.FrameConfig?): Boolean {
        // Refuses to bind when there is no parent or the promoted app was installed after loading.
        if (parent == null || adData.isInstalled()) {
            return false
        }
        View.inflate(parent.context, AdLayouts.valbeFen, parent)
        bindAdView(parent, adData)
        return true
    }

    private fun bindAdView(parent: ViewGroup, adData: ValbeFen) {
        this.ad = adData
        val cover = parent.findViewById<ImageView>(AdIds.cover)
        cover.setImageDrawable(adData.cover)
        cover.setOnClickListener(this)
        val title = parent.findViewById<TextView>(AdIds.title)
        title.text = adData.title
        title.setOnClickListener(this)
        val body = parent.findViewById<TextView>(AdIds.body)
        body.text = adData.body
        body.setOnClickListener(this)
        val icon = parent.findViewById<ImageView>(AdIds.icon)
        icon.setImageDrawable(adData.icon)
        icon.setOnClickListener(this)
        val button = parent.findViewById<Button>(AdIds.action)
        button.text = adData.action
        // The color is applied only when the button background is a GradientDrawable; any other
        // background keeps its look from the layout.
        if (adData.actionColor != null) {
            (button.background as? GradientDrawable)?.setColor(adData.actionColor)
        }
        button.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val packageName = ad?.packageName
        if (packageName != null) {
            ValbeFen.openValbeFen(packageName)
            // A click is reported only when a package was available to open.
            AdEventHandler.sendClick(key)
        }
    }
}
