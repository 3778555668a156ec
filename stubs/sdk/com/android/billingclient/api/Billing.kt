// Stand-in for Play Billing (not served by any registry here): it connects, returns product
// details for the ids it is asked for, with plain prices, and reports no purchase; a purchase flow
// ends as cancelled by the user. Only a test's own call adds a purchase
// ([BillingClient.recordPurchase]), lets the next flow end in one ([BillingClient.completeNextPurchase])
// or starts over with no purchase and no connection ([BillingClient.reset]).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, details: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

class Purchase(val orderId: String, val products: List<String>, val purchaseTime: Long, val purchaseState: Int) {
    internal var productType = BillingClient.ProductType.INAPP

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails internal constructor(val productId: String, val productType: String, period: String?) {
    class PricingPhase(val billingPeriod: String, val formattedPrice: String)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class SubscriptionOfferDetails(val pricingPhases: PricingPhases)
    class OneTimePurchaseOfferDetails(val formattedPrice: String)

    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        period?.let { listOf(SubscriptionOfferDetails(PricingPhases(listOf(PricingPhase(it, priceOf(it)))))) }
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? =
        if (period == null) OneTimePurchaseOfferDetails(priceOf("lifetime")) else null

    override fun toString() = "ProductDetails($productId, $productType)"

    private companion object {
        fun priceOf(period: String) = when (period) {
            "P1M" -> "$2.99"
            "P1Y" -> "$19.99"
            else -> "$29.99"
        }
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = BillingClient.ProductType.INAPP
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = emptyList<Product>()
        fun setProductList(list: List<Product>) = apply { this.list = list }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetails: ProductDetails) {
    class Builder {
        private var details: ProductDetails? = null
        fun setProductDetails(details: ProductDetails) = apply { this.details = details }
        fun build() = BillingFlowParams(details!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_DISCONNECTED = -1
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    /**
     * Unlike Play Billing, where each client connects itself, connected is shared by every client
     * here, so one connection makes all clients ready.
     */
    val isReady get() = connected

    /**
     * The listener runs at once on the caller's thread here. Play Billing answers asynchronously.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        connected = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /** Details for each product asked for; a subscription's period is read from its id ("..._P1M"). */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) {
        val details = params.productList.map {
            val period = if (it.productType == ProductType.SUBS) it.productId.substringAfterLast('_') else null
            ProductDetails(it.productId, it.productType, period)
        }
        responseListener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details)
    }

    fun queryPurchasesAsync(productType: String, responseListener: PurchasesResponseListener) {
        responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases.filter { it.productType == productType })
    }

    /** The user is never charged here: the flow ends as cancelled, unless a test has said otherwise. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val state = nextPurchaseState.also { nextPurchaseState = null }
        activity.runOnUiThread {
            if (state == null) {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            } else {
                val details = params.productDetails
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(recordPurchase(details.productId, details.productType, state)))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    companion object {
        private val purchases = mutableListOf<Purchase>()
        private var nextPurchaseState: Int? = null
        private var connected = false

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /** For tests only: records a purchase of [productId] in [state], as if the store had charged for it. */
        @JvmStatic
        fun recordPurchase(productId: String, productType: String, state: Int = Purchase.PurchaseState.PURCHASED) =
            Purchase("GPA.test-${purchases.size}", listOf(productId), System.currentTimeMillis(), state)
                .also { it.productType = productType; purchases.add(it) }

        /** For tests only: the next purchase flow ends with a purchase in [state] instead of a cancel. */
        @JvmStatic
        fun completeNextPurchase(state: Int) {
            nextPurchaseState = state
        }

        /** For tests only: a new user in a new process: no purchase, and no client connected until it connects again. */
        @JvmStatic
        fun reset() {
            purchases.clear()
            nextPurchaseState = null
            connected = false
        }
    }
}
