/*
 * Shows the VIP state as the toolbar's navigation icon. bindVipIcon applies the current state and
 * reapplies it on each Billing listener callback. checkVip posts its work to the toolbar. Non-VIP
 * users get a shrunk purchase icon with a pulse animation and the caller's click listener; VIP
 * users get the active icon and a toast.
 */
package app.billing

import com.mimevan.videomerger.R
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.drawable.Drawable
import android.graphics.drawable.ScaleDrawable
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.util.KeyframeUtils
import app.util.getDrawable
import app.util.getStringFormatted
import app.util.logDebug
import app.util.showToast

private const val TAG = "Billing"

class VipIconController {

    private var animator: ObjectAnimator? = null

    /**
     * ScaleDrawable with 0.7 scale; the shown size depends on the level set in checkVip.
     */
    private val scaleIcon = ScaleDrawable(
        getDrawable(R.drawable.ic_vip_purchase),
        Gravity.CENTER,
        0.7f,
        0.7f,
    )

    fun bindVipIcon(
        host: Toolbar,
        iconClickListener: View.OnClickListener,
    ) {
        checkVip(host, Billing.isVip(), iconClickListener)

        // Each later VIP change reruns checkVip with the same listener.
        Billing.addListener(host) { isVip ->
            checkVip(host, isVip, iconClickListener)
        }
    }

    private fun checkVip(
        host: Toolbar,
        isVip: Boolean,
        iconClickListener: View.OnClickListener,
    ) = host.post {
        if (isVip) {

            logDebug(TAG, "已是VIP，不显示购买按钮")
            host.setNavigationIcon(getDrawable(R.drawable.ic_vip_active))
            host.setNavigationOnClickListener(this::onIconClick)
        } else {
            logDebug(TAG, "不是VIP且已查询到可购买商品，显示购买按钮")
            host.setNavigationIcon(scaleIcon)
            // Level 100 of 10000 shrinks the icon by 0.7 × 0.99, to about 31% of its bounds; level
            // 0 would draw nothing.
            scaleIcon.level = 100
            host.setNavigationOnClickListener(iconClickListener)
            (animator ?: createPulseAnimator(scaleIcon))?.start()
        }
    }

    /**
     * Let user know the icon clicked.
     */
    private fun onIconClick(v: View): Unit = showToast(getStringFormatted(R.string.vip_icon_clicked))

    /**
     * Animates the drawable's callback, the view that hosts the icon, rather than the drawable
     * itself. It returns null if no view is attached yet.
     */
    private fun createPulseAnimator(
        icon: Drawable,
        delay: Long = 500L
    ) = icon.callback?.run {
        // Five keyframes alternate: even indices get start (1f) and odd indices get end (1.3f),
        // giving 1, 1.3, 1, 1.3, 1.
        val keyframe = KeyframeUtils.createKeyframes(5, 1f, 1.3f) { index, _, start, end ->
            when (index % 2) {
                0 -> start
                else -> end
            }
        }
        android.animation.ObjectAnimator.ofPropertyValuesHolder(
            this,
            PropertyValuesHolder.ofKeyframe(View.SCALE_Y, *keyframe),
            PropertyValuesHolder.ofKeyframe(View.SCALE_X, *keyframe),
        ).apply {
            duration = 500L
            startDelay = delay
            // A repeat count of 2 plays the 500 ms pulse three times after the delay.
            repeatCount = 2
        }
    }
}
