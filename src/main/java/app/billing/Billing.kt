package app.billing

import android.app.Activity
import android.view.View
import app.core.AppContext
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The app's purchases over Play Billing: a VIP is a user who has paid for any of [PRODUCTS].
 * Listeners hear each change of the VIP state.
 */
object Billing : PurchasesUpdatedListener {
    /** The products on sale: subscriptions carry their billing period in the id. */
    private val PRODUCTS = listOf(
        "vip_P1M" to BillingClient.ProductType.SUBS,
        "vip_P1Y" to BillingClient.ProductType.SUBS,
        "vip_lifetime" to BillingClient.ProductType.INAPP,
    )

    /**
     * Lazy, so the builder reads AppContext.context only on first use, which must come after
     * BaseApp.onCreate has set the application.
     */
    private val client by lazy {
        BillingClient.newBuilder(AppContext.context).setListener(this).enablePendingPurchases().build()
    }
    private var purchases: List<Purchase> = emptyList()
    private var vip = false
    private val listeners = mutableListOf<(Boolean) -> Unit>()
    private var purchaseListener: PurchasesUpdatedListener? = null
    private val whenReady = mutableListOf<() -> Unit>()
    /**
     * Set only after a successful queryPurchases. Until then, whenReady actions stay queued.
     */
    private var purchasesRead = false

    var productDetailsSet: Collection<ProductDetails> = emptyList()
        private set

    fun isVip() = vip

    /** Connected to the store, and the user can still buy (not a VIP). */
    fun isBillingReady() = client.isReady && !vip

    /** Runs [action] once the store is connected and the purchases are read: at once if they are. */
    fun whenReady(action: () -> Unit) {
        if (purchasesRead && client.isReady) action() else whenReady += action
    }

    fun getPurchases(): List<Purchase> = purchases

    /** [listener] hears VIP changes while [owner] is attached to a window. */
    fun addListener(owner: View, listener: (Boolean) -> Unit) {
        listeners.add(listener)
        owner.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {}

            override fun onViewDetachedFromWindow(view: View) {
                listeners.remove(listener)
                view.removeOnAttachStateChangeListener(this)
            }
        })
    }

    /**
     * A client that is already connected skips starting a new connection. Any response other than
     * OK reads as not connected.
     */
    private suspend fun connect(): Boolean = client.isReady || suspendCancellableCoroutine { continuation ->
        client.startConnection { result ->
            continuation.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
        }
    }

    /** Reads the user's purchases from the store and updates the VIP state. */
    suspend fun queryPurchases() {
        if (!connect()) return
        val owned = mutableListOf<Purchase>()
        // distinct means both subscriptions share one query, so three products need only two store
        // calls.
        for (type in PRODUCTS.map { it.second }.distinct()) {
            owned += suspendCancellableCoroutine<List<Purchase>> { continuation ->
                client.queryPurchasesAsync(type) { _, list -> continuation.resume(list) }
            }
        }
        // A VIP's purchases are listed by their products' names, so the details are read too.
        if (owned.any(::isPaid) && productDetailsSet.isEmpty()) queryProductDetails {}
        update(owned)
        purchasesRead = true
        // The list is copied and cleared before the actions run. An action that queues another one
        // then adds to the emptied list and does not disturb this iteration.
        whenReady.toList().also { whenReady.clear() }.forEach { it() }
    }

    private fun isPaid(purchase: Purchase) = purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
        purchase.products.any { id -> PRODUCTS.any { it.first == id } }

    /** Keeps the paid purchases among [owned], and tells the listeners when the VIP state changes. */
    private fun update(owned: List<Purchase>) {
        purchases = owned.filter(::isPaid)
        val isVip = purchases.isNotEmpty()
        if (isVip != vip) {
            vip = isVip
            // Iterates over a copy, so a listener that removes itself, for example through a view
            // detaching, does not break the loop.
            listeners.toList().forEach { it(isVip) }
        }
    }

    /** Passes the products on sale, empty when the store cannot be reached. */
    suspend fun queryProductDetails(callback: (Collection<ProductDetails>) -> Unit) {
        // Returns right after passing an empty list, so the callback is called on every path.
        if (!connect()) return callback(emptyList())
        val params = QueryProductDetailsParams.newBuilder().setProductList(PRODUCTS.map { (id, type) ->
            QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build()
        }).build()
        productDetailsSet = suspendCancellableCoroutine { continuation ->
            client.queryProductDetailsAsync(params) { _, list -> continuation.resume(list) }
        }
        callback(productDetailsSet)
    }

    /** Starts the store's purchase flow; [listener] hears how it ends. False when it could not start. */
    suspend fun startPurchase(activity: Activity, details: ProductDetails, listener: PurchasesUpdatedListener): Boolean {
        if (!connect()) return false
        // Set before the flow launches so the flow's result reaches it. A second startPurchase
        // replaces the earlier listener.
        purchaseListener = listener
        val params = BillingFlowParams.newBuilder().setProductDetails(details).build()
        return client.launchBillingFlow(activity, params).responseCode == BillingClient.BillingResponseCode.OK
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // New purchases are merged with the known ones and deduplicated by orderId: known A
            // plus incoming A and B gives A and B. update then drops the unpaid ones.
            update((this.purchases + purchases.orEmpty()).distinctBy { it.orderId })
        }
        purchaseListener?.onPurchasesUpdated(result, purchases)
        // One-shot: the listener is cleared after the first update, whether that update succeeded
        // or not.
        purchaseListener = null
    }
}
