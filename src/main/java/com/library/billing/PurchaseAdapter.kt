/*
 * Lists past purchases, one row per Purchase, with its order ID, the matching product's title and
 * offer token, and the formatted purchase time over a tinted background. The adapter holds no
 * product data of its own; it looks each product up in Billing.productDetailsSet on every bind.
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
import app.billing.formatDate
import app.billing.getCachedStrings
import app.billing.getOfferToken
import app.billing.getTitle
import app.billing.tintDrawable
import com.android.billingclient.api.Purchase
import app.util.getDrawable
import app.util.getStringFormatted

internal class PurchaseAdapter(private val data: List<Purchase>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class PurchaseViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val purchase = data[position]

        val orderId = purchase.orderId
        // Takes the first known product whose ID appears among the purchase's products; if none
        // matches, productDetail stays null.
        val productDetail = Billing.productDetailsSet.firstOrNull { it.productId in purchase.products }

        holder.itemView.apply {
            // A blank order ID falls back to the platform's unknown-name string.
            holder.itemView.findViewById<TextView>(R.id.orderId).text = "ID: " + orderId.ifBlank { getStringFormatted(android.R.string.unknownName) }
            holder.itemView.findViewById<TextView>(R.id.productInfo).text = "${productDetail?.getTitle()}\n${productDetail?.getOfferToken()}"
            holder.itemView.findViewById<TextView>(R.id.purchaseTime).text = formatDate(purchase.purchaseTime)

            val strings = getCachedStrings()
            // Uses the same colour rotation as the product list: position 7 with three cached
            // colour strings uses index 1.
            val color = Color.parseColor(strings[position % strings.size])
            background = getDrawable(R.drawable.item_background).tintDrawable(color, PorterDuff.Mode.MULTIPLY)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.item_purchase, parent, false)
        return PurchaseViewHolder(root)
    }
}
