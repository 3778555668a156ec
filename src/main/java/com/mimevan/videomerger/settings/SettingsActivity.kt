/*
 * Builds the settings menu. onCreate inflates the layout and passes the binding to setupMenuItems,
 * which styles each of the four entries with a left icon and a right arrow and makes the activity
 * their click listener. onClick then routes a tap by view id to the store listing, the feedback
 * email, sharing the store link or the about screen. The product list entry also gets an inline ad
 * badge drawn as an image span.
 */
package com.mimevan.videomerger.settings

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import app.base.BaseActivity
import app.binding.SettingsBinding
import app.core.appContext
import app.core.isDebug
import app.util.createGradientDrawable
import app.util.dpToPxRounded
import app.util.getDrawableCompat
import app.util.openStoreListing
import app.util.scaleDrawable
import app.util.sendFeedbackEmail
import app.util.setCompoundDrawablesSafely
import com.mimevan.videomerger.R
import com.mimevan.videomerger.util.openPlayStore

class SettingsActivity : BaseActivity(), View.OnClickListener {
    /**
     * Appends " AD" to the label, then covers those two characters with an ImageSpan of the
     * ad_flag bitmap, so the badge shows in place of the text. indexOf takes the first "AD" in the
     * builder, which is the appended one only when the label does not already contain those
     * letters.
     */
    private fun appendAdFlag(view:TextView) {
        val builder = SpannableStringBuilder(view.text)
        builder.append(" ").append("AD")
        val ad = ContextCompat.getDrawable(this, R.drawable.ad_flag)!!.toBitmap()
        val flag = ImageSpan(appContext, ad)
        val index = builder.indexOf("AD")
        builder.setSpan(flag, index, index + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        view.text = builder
    }

    private fun setupMenuItems(binding: SettingsBinding) {
        // One pixel size is shared by all items, so every left icon gets the same square bounds.
        val size = 24.dpToPxRounded()
        binding.productList.let {
            styleMenuItem(it, R.drawable.ic_house_siding_24, size, true)
            appendAdFlag(it)
        }
        binding.feedback.let {
            styleMenuItem(it, R.drawable.ic_rate_24dp, size, true)
        }
        binding.share.let {
            styleMenuItem(it, R.drawable.ic_share_24, size, true)
        }
        binding.about.let {
            styleMenuItem(it, R.drawable.ic_info_24, size, true)
        }
    }

    private fun styleMenuItem(view: TextView, @DrawableRes icon: Int, size: Int, accent: Boolean) {
        view.background = createGradientDrawable(fillColor = Color.WHITE)
        // If the icon fails to load, debug builds rethrow the error; other builds show the item
        // with no left icon.
        val leftIcon = try {
            icon.getDrawableCompat()
        } catch (e: Exception) {
            if (isDebug) throw e
            null
        }?.apply {
            if (accent) {
                setTint(0xFF333333.toInt())
            }
            // Alpha runs from 0 to 255, so 200 leaves the icon slightly translucent.
            alpha = 200
        }
        // Compound drawables are drawn at their bounds, so this fixes the icon to a size-by-size
        // square.
        leftIcon?.setBounds(0, 0, size, size)
        val rightArrow =
            R.drawable.ic_arrow_right_24.getDrawableCompat().apply {
                scaleDrawable(0.60f)
                setTint(0xFF333333.toInt())
                // Auto-mirroring flips the arrow in right-to-left layouts.
                isAutoMirrored = true
            }
        view.setCompoundDrawablesSafely(left = leftIcon, right = rightArrow)
        view.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.product_list -> {
                openStoreListing(this)
            }

            R.id.feedback -> {
                sendFeedbackEmail(this)
            }

            R.id.share -> {
                openPlayStore()
            }

            R.id.about -> {
                val intent = Intent(this, AboutActivity::class.java)
                try {
                    startActivity(intent, null)
                } catch (e: Exception) {
                    isDebug
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupMenuItems(binding)
    }
}
