/*
 * Lets the user review purchases or buy products, then reports the outcome back to whoever opened
 * it. `launch` puts the style in the extras and registers a callback through `PermissionHelper`.
 * `onCreate` reads the style, with saved state taking precedence, then sets up the toolbar and
 * details link. VIP users see their purchases and others see purchasable products.
 * `onPurchasesUpdated` records a result string, and `finish` always returns it under `KEY_RESULT`,
 * which `launch` turns into the string given to the callback. The style is saved across recreation
 * so the top-style exit animation still applies.
 */
package com.library.billing

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.PorterDuff
import app.util.PermissionHelper
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.Billing
import app.billing.PaddingItemDecoration
import com.mimevan.videomerger.R
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import app.util.onStartActivityFailed
import com.android.billingclient.api.PurchasesUpdatedListener
import app.util.HandlerUtils
import app.util.applyStatusBarPadding

import app.util.launchInScope
import app.util.lazyNone
import app.util.logDebug
import app.util.makeStatusBarTransparent
import app.util.scaleDrawable
import app.util.showToast
import app.billing.tintDrawable
import kotlin.math.max
import kotlin.math.min

class BillingActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Always 0 or 1 once `parseStyle` has run. It picks the navigation icon and whether the
     * top-style exit animation plays.
     */
    private var style = STYLE_DEFAULT
    /**
     * Sent back by `finish`. It stays None unless a purchase update arrives, and each later update
     * overwrites it.
     */
    private var result = RESULT_NONE
    /**
     * A single Runnable instance, so `onDestroy` can remove exactly the callback that was posted.
     */
    private val finishAction by lazyNone { Runnable { finish() } }

    /**
     * Makes the details text an underlined link with a tinted icon at its start that opens the
     * details screen.
     */
    private fun setupLink() {
        findViewById<TextView>(R.id.details_link).apply {
            paintFlags = Paint.UNDERLINE_TEXT_FLAG
            // Qualified so the util helpers are used instead of the Context members
            setCompoundDrawables(
                app.util.getDrawable(R.drawable.ic_details)
                    .tintDrawable(app.util.getColor(R.color.link_tint), PorterDuff.Mode.SRC_IN)
                    .scaleDrawable(1.0f),
                null, null, null,
            )
            setOnClickListener { openDetails(it) }
        }
    }

    /**
     * A failed start is caught and passed to `onStartActivityFailed` instead of propagating.
     */
    private fun openDetails(view: View?) {
        val intent = Intent(this, BillingDetailsActivity::class.java)
        try {
            if (this is Activity) {
                startActivity(intent, null)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent, null)
            }
        } catch (e: Exception) {
            onStartActivityFailed()
        }
    }

    private fun closeActivity(view: View?) {
        finish()
    }

    /**
     * Shows what the user already owns. An empty list hides the RecyclerView and shows the empty
     * text instead.
     */
    private fun showPurchases(rvProducts: RecyclerView, tvNoProducts: TextView) {
        val purchases = Billing.getPurchases()
        if (purchases.isEmpty()) {
            rvProducts.visibility = View.GONE
            tvNoProducts.text = getString(R.string.empty_list)
            tvNoProducts.visibility = View.VISIBLE
            return
        }
        tvNoProducts.visibility = View.GONE
        rvProducts.visibility = View.VISIBLE
        rvProducts.apply {
            val layoutManager = LinearLayoutManager(this@BillingActivity)
            layoutManager.orientation = RecyclerView.VERTICAL
            this.layoutManager = layoutManager
            addItemDecoration(PaddingItemDecoration())
            adapter = PurchaseAdapter(purchases)
        }
    }

    /**
     * Runs inside `launchInScope`. The callback gets the purchasable products and applies the same
     * empty-list handling as `showPurchases`.
     */
    private fun queryProducts(rvProducts: RecyclerView, tvNoProducts: TextView) = launchInScope {
        Billing.queryProductDetails {
            logDebug("Billing", "可购买的商品列表：${it.toTypedArray().contentToString()}")
            if (it.isEmpty()) {
                rvProducts.visibility = View.GONE
                tvNoProducts.text = getString(R.string.empty_list)
                tvNoProducts.visibility = View.VISIBLE
                return@queryProductDetails
            }
            tvNoProducts.visibility = View.GONE
            rvProducts.visibility = View.VISIBLE
            rvProducts.apply {
                val layoutManager = LinearLayoutManager(this@BillingActivity)
                layoutManager.orientation = RecyclerView.VERTICAL
                this.layoutManager = layoutManager
                addItemDecoration(PaddingItemDecoration())
                adapter = BillingAdapter(this@BillingActivity, it.toList())
            }
        }
    }

    /**
     * The result code is always RESULT_OK, so callers tell outcomes apart only by the `KEY_RESULT`
     * string. The exit animation is overridden after `super.finish()`, and only for the top style.
     */
    override fun finish() {
        val data = Intent()
        data.putExtra(KEY_RESULT, result)
        setResult(RESULT_OK, data)
        super.finish()
        if (style == STYLE_TOP) {
            overridePendingTransition(0, R.anim.top_style_exit)
        }
    }

    /**
     * OK means success and closes the screen. USER_CANCELED keeps it open. Every other code is
     * recorded as a failure and also leaves it open.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                this.result = RESULT_SUCCESS
                showToast(getString(R.string.operation_success))
                // `finish` runs 500 ms later on the shared handler. If the activity is destroyed
                // first, `onDestroy` removes it.
                HandlerUtils.postDelayed(finishAction, 500)
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                this.result = RESULT_CANCEL
                showToast(getString(R.string.operation_canceled))
            }

            else -> {
                this.result = RESULT_FAILURE
                showToast(getString(R.string.operation_failure))
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        makeStatusBarTransparent(this)
        super.onCreate(savedInstanceState)
        // The style must be parsed before the navigation icon is chosen below.
        style = parseStyle(intent, savedInstanceState)
        setContentView(R.layout.activity_billing)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.applyStatusBarPadding()
        toolbar.setNavigationOnClickListener { closeActivity(it) }
        val iconDrawable = ContextCompat.getDrawable(
            this@BillingActivity,
            if (style == STYLE_TOP) R.drawable.ic_nav_top else R.drawable.ic_nav_back
        )?.apply { isAutoMirrored = true }
        toolbar.navigationIcon = iconDrawable
        setupLink()
        val tvNoProducts = findViewById<TextView>(R.id.empty)
        val rvProducts = findViewById<RecyclerView>(R.id.recycler_view)
        // VIP status chooses the list: owned purchases for VIP users, purchasable products for
        // everyone else.
        if (Billing.isVip()) {
            showPurchases(rvProducts, tvNoProducts)
        } else {
            queryProducts(rvProducts, tvNoProducts)
        }
    }

    override fun onDestroy() {
        // Drops a pending delayed `finish` so it cannot run after destruction.
        HandlerUtils.removeCallbacks(finishAction)
        super.onDestroy()
    }

    companion object {

        const val STYLE_DEFAULT = 0
        const val STYLE_TOP = 1

        const val KEY_RESULT = "key_result"
        const val KEY_STYLE = "key_style"

        /**
         * These strings are returned through `KEY_RESULT` and passed unchanged to the `launch`
         * callback.
         */
        const val RESULT_NONE = "None"
        const val RESULT_CANCEL = "Cancel"
        const val RESULT_FAILURE = "Failure"
        const val RESULT_SUCCESS = "Success"

        private fun parseResult(data: Intent?) =
            data?.getStringExtra(KEY_RESULT) ?: RESULT_NONE

        /**
         * When saved state exists, its value wins and the intent is not read. The result is
         * clamped to 0..1, so 5 becomes 1 and -2 becomes 0.
         */
        private fun parseStyle(intent: Intent, savedInstanceState: Bundle?): Int {
            val i = savedInstanceState?.getInt(KEY_STYLE, STYLE_DEFAULT)
                ?: intent.getIntExtra(KEY_STYLE, STYLE_DEFAULT)
            return max(min(i, 1), 0)
        }

        fun launch(
            activity: FragmentActivity,
            style: Int,
            callback: ((String) -> Unit)?,
        ) {
            val args = Bundle().apply { putInt(KEY_STYLE, style) }
            val intent = Intent(activity, BillingActivity::class.java).apply { putExtras(args) }
            // The callback receives only the parsed result string and ignores the other callback
            // argument.
            PermissionHelper.launchForResult(activity, intent) { _, data ->
                callback?.invoke(parseResult(data))
            }
            if (style == STYLE_TOP) {
                // The top style also replaces the enter animation, to match the exit animation
                // applied in `finish`.
                activity.overridePendingTransition(R.anim.top_style_enter, 0)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so `parseStyle` can restore it on recreation instead of reading the intent.
        outState.putInt(KEY_STYLE, style)
        super.onSaveInstanceState(outState)
    }
}
