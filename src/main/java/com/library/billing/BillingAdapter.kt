/*
 * Shows purchasable products as colour-tinted rows and starts a purchase when one is tapped.
 * onBindViewHolder fills each row from one ProductDetails and stores it in the view's tag. onClick
 * reads that tag back, so a tap acts on whatever product the recycled row is showing at that
 * moment.
 */
package com.library.billing

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.Billing
import com.mimevan.videomerger.R
import app.billing.getCachedStrings
import app.billing.getFormattedTitle
import app.billing.getOfferToken
import app.billing.getTitle
import app.billing.tintDrawable
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import app.util.getDrawable
import app.util.getStringFormatted
import app.util.launchInScope
import app.util.showToast

internal class BillingAdapter(
    private val host: BillingActivity, private val data: List<ProductDetails>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    class BillingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val productDetail = data[position]
        holder.itemView.apply {
            val title: TextView = findViewById(R.id.title)
            val subtitle: TextView = findViewById(R.id.subtitle)
            title.text = "${productDetail.getOfferToken()} - ${productDetail.getTitle()}"
            // In-app products get no prefix; any other product type, such as a subscription, is
            // prefixed with the subscription label.
            val typePrefix = if (productDetail.productType == BillingClient.ProductType.INAPP) "" else getStringFormatted(R.string.subscription_label)
            subtitle.text = typePrefix + productDetail.getFormattedTitle(productDetail.getOfferToken())
            tag = productDetail
            val strings = getCachedStrings()
            // Row colours cycle through the cached colour strings: with four entries, position 5
            // takes index 1. The list must be non-empty, and each entry must be parseable by
            // Color.parseColor.
            val color = Color.parseColor(strings[position % strings.size])
            background = getDrawable(R.drawable.item_background).tintDrawable(color, PorterDuff.Mode.MULTIPLY)

            setOnClickListener(this@BillingAdapter)
        }
    }

    override fun onClick(view: View?) {
        // Views whose tag is not a ProductDetails are ignored.
        val productDetail = view?.tag as? ProductDetails ?: return
        host.launchInScope {
            val result = Billing.startPurchase(host, productDetail, host)
            // Only a false result gives feedback; a successful start shows nothing here.
            if (!result) {
                showToast(getStringFormatted(R.string.purchase_failed))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false)
        return BillingViewHolder(root)
    }
}
