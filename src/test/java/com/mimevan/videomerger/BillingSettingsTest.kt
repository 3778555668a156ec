/*
 * Robolectric tests of the paid-product screen, of how a purchase changes VIP state, ads and the
 * main toolbar, of the purchase guide on a later launch, and of the settings entries. Every test
 * starts from setUp, which installs the device and resets the billing double. The After step
 * resets the double again and queries purchases, so the purchases Billing holds are read again
 * from an empty record. Screens are built through Device, whose waitFor idles the main looper and
 * delivers service intents until its block returns a non-null value.
 */
package com.mimevan.videomerger

import android.content.Intent
import android.graphics.drawable.ScaleDrawable
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.billing.Billing
import app.core.AppContext
import app.sydetec.runIfAdsAllowed
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.library.billing.BillingActivity
import com.mimevan.videomerger.settings.AboutActivity
import com.mimevan.videomerger.settings.SettingsActivity
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingSettingsTest {
    @Before
    fun setUp() {
        Host.installDevice()
        BillingClient.reset()
    }

    @After
    fun forgetPurchases() {
        BillingClient.reset()
        // runBlocking holds the test thread until the query has returned, so the next test starts
        // only after it.
        runBlocking { Billing.queryPurchases() }
    }

    /**
     * The flag is set only if runIfAdsAllowed runs its block before returning, so a deferred or
     * skipped block reads as not allowed.
     */
    private fun adsAllowed(): Boolean {
        var ran = false
        runIfAdsAllowed { ran = true }
        return ran
    }

    @Test
    fun vipScreenSellsTheProductsAndOnlyAPaidPurchaseMakesAVipAtOnce() {
        val main = Host.launch().get()
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        val screen = Device.start(BillingActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // takeIf yields null for any count but 3, so waitFor keeps polling until all three
        // products are bound.
        Device.waitFor { list.adapter?.itemCount?.takeIf { it == 3 } }
        val titles = (0 until 3).map { i ->
            Device.waitFor { list.findViewHolderForAdapterPosition(i) }.itemView.findViewById<TextView>(R.id.title).text.toString()
        }
        assertTrue(titles.toString(), titles.any { it.contains("Monthly") } && titles.any { it.contains("Lifetime") })

        // With a state, the double is told how the next purchase ends. With null nothing is
        // queued. In both cases the first row is clicked and the main looper idled, so the result
        // and any toast are handled before the asserts.
        fun buy(state: Int?) {
            state?.let(BillingClient::completeNextPurchase)
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // With no outcome queued, the purchase is expected to end as cancelled and show that
        // toast.
        buy(null)
        assertEquals(Device.app.getString(R.string.operation_canceled), ShadowToast.getTextOfLatestToast())
        // A pending purchase must change nothing: no VIP, ads still run, and the toolbar icon
        // stays the ScaleDrawable.
        buy(Purchase.PurchaseState.PENDING)
        assertFalse(Billing.isVip())
        assertTrue(adsAllowed())
        assertTrue(toolbar.navigationIcon is ScaleDrawable)

        // Only a paid purchase flips all three, and the toolbar belongs to the main screen started
        // before the purchase, so the change must reach a screen that is already running.
        buy(Purchase.PurchaseState.PURCHASED)
        assertTrue(Billing.isVip())
        assertFalse(adsAllowed())
        assertFalse(toolbar.navigationIcon is ScaleDrawable)
    }

    @Test
    fun onASecondLaunchThePurchaseGuideOpensOnceBillingHasConnected() {
        // A launch count of 2 makes this the second launch, so the main screen is expected to
        // start the billing screen itself.
        AppContext.launches = 2
        val main = Host.launch().get()
        assertEquals(BillingActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }

    @Test
    fun aVipsPurchasesAreListedByProduct() {
        // The subscription is recorded and queried before the screen opens, so the list shows that
        // one bought product instead of the three offers.
        BillingClient.recordPurchase("vip_P1Y", BillingClient.ProductType.SUBS)
        runBlocking { Billing.queryPurchases() }
        val list = Device.start(BillingActivity::class.java).findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(1, list.adapter!!.itemCount)
        val info = Device.waitFor { list.findViewHolderForAdapterPosition(0) }.itemView.findViewById<TextView>(R.id.productInfo)
        // A row built without its product details would begin with the text null.
        assertFalse(info.text.toString(), info.text.startsWith("null"))
    }

    @Test
    fun settingsEntriesStartWhatTheyNameAndAboutShowsTheVersion() {
        val settings = Device.start(SettingsActivity::class.java)
        Device.click(settings, R.id.feedback)
        // Feedback must start a SENDTO intent, and the product list entry must open the store
        // details URI for this package.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(settings).nextStartedActivity.action)
        Device.click(settings, R.id.product_list)
        assertEquals("market://details?id=com.mimevan.videomerger", shadowOf(settings).nextStartedActivity.dataString)
        Device.click(settings, R.id.share)
        // The share chooser is read from the application's shadow, and the text intent it wraps is
        // in EXTRA_INTENT.
        val chooser = shadowOf(Device.app).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=com.mimevan.videomerger"))
        Device.click(settings, R.id.about)
        // Device.next checks that the started intent names AboutActivity, then builds that screen
        // from the intent.
        val about = Device.next(settings, AboutActivity::class.java)
        assertEquals("Video Merger v1.0", about.findViewById<TextView>(R.id.version).text.toString())
    }
}
