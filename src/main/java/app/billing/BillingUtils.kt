/*
 * Billing display helpers: drawable tinting, choosing a title string from the product type and the
 * first pricing phase's billing period, reading the display price, and formatting timestamps with
 * one shared DateFormat and Date.
 */
package app.billing

import com.mimevan.videomerger.R
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import app.util.getStringFormatted
import app.util.getStringArray
import com.android.billingclient.api.ProductDetails
import java.text.DateFormat
import java.util.Date

/**
 * The string array is loaded once when this file's properties are initialized.
 */
private val cachedStrings = getStringArray(R.array.billing_strings)

private val dateFormat = DateFormat.getDateTimeInstance()
/**
 * This Date is reused; each formatDate call sets its time before formatting.
 */
private val sharedDate = Date()

/**
 * The drawable is wrapped so it accepts tint, and the mode is set before the color.
 */
internal fun Drawable.tintDrawable(tintColor: Int, tintMode: PorterDuff.Mode): Drawable = DrawableCompat.wrap(this).apply {
    DrawableCompat.setTintMode(this, tintMode)
    DrawableCompat.setTint(this, tintColor)
}

/**
 * "inapp" is matched first. A subscription with an unlisted or null period, e.g. "P2W", falls to
 * the default format. A null productId is substituted as "".
 */
internal fun ProductDetails.getFormattedTitle(productId: String?): String = getBasePlanId().let { basePlanId ->
    getStringFormatted(
        when {
            productType == "inapp" -> R.string.billing_title_inapp_format
            productType == "subs" && basePlanId == "P1M" -> R.string.billing_title_monthly_format
            productType == "subs" && basePlanId == "P3M" -> R.string.billing_title_quarterly_format
            productType == "subs" && basePlanId == "P6M" -> R.string.billing_title_half_yearly_format
            productType == "subs" && basePlanId == "P1Y" -> R.string.billing_title_yearly_format
            else -> R.string.billing_title_default_format
        }, productId ?: ""
    )
}

internal fun ProductDetails.getTitle(): String = getBasePlanId().let { basePlanId ->
    getStringFormatted(
        when {
            productType == "inapp" -> R.string.billing_title_inapp
            productType == "subs" && basePlanId == "P1M" -> R.string.billing_title_monthly
            productType == "subs" && basePlanId == "P3M" -> R.string.billing_title_quarterly
            productType == "subs" && basePlanId == "P6M" -> R.string.billing_title_half_yearly
            productType == "subs" && basePlanId == "P1Y" -> R.string.billing_title_yearly
            else -> R.string.billing_title_default
        }
    )
}

fun getCachedStrings(): Array<String> = cachedStrings

/**
 * Subscriptions return the price of the first offer's first phase; one-time products return the
 * one-time offer price.
 */
internal fun ProductDetails.getOfferToken(): String? = if (productType == "subs") {
    subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice
} else {
    oneTimePurchaseOfferDetails?.formattedPrice
}

/**
 * Returns the ISO 8601 billing period such as "P1M", or null when there are no subscription
 * offers.
 */
private fun ProductDetails.getBasePlanId(): String? =
    subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.billingPeriod

internal fun formatDate(timestamp: Long): String = (dateFormat to sharedDate)
    .let { (format, date) ->
        date.time = timestamp
        format.format(date)
    }
