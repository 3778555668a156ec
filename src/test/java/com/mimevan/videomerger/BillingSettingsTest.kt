package com.mimevan.videomerger

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.Billing
import app.sydetec.runIfAdsAllowed
import com.android.billingclient.api.BillingClient
import com.library.billing.BillingActivity
import com.mimevan.videomerger.settings.AboutActivity
import com.mimevan.videomerger.settings.SettingsActivity
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingSettingsTest {
    @Test
    fun vipScreenSellsTheProductsAndOnlyARecordedPurchaseMakesAVip() {
        Host.installDevice()
        val screen = Device.start(BillingActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        Device.waitFor { list.adapter?.itemCount?.takeIf { it == 3 } }
        val titles = (0 until 3).map { i ->
            Device.waitFor { list.findViewHolderForAdapterPosition(i) }.itemView.findViewById<TextView>(R.id.title).text.toString()
        }
        assertTrue(titles.toString(), titles.any { it.contains("Monthly") } && titles.any { it.contains("Lifetime") })

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Device.waitFor { ShadowToast.getTextOfLatestToast() }
        assertEquals(Device.app.getString(R.string.operation_canceled), ShadowToast.getTextOfLatestToast())
        assertFalse(Billing.isVip())
        var adsRan = false
        runIfAdsAllowed { adsRan = true }
        assertTrue(adsRan)

        BillingClient.recordPurchase("vip_P1Y")
        runBlocking { Billing.queryPurchases() }
        assertTrue(Billing.isVip())
        adsRan = false
        runIfAdsAllowed { adsRan = true }
        assertFalse(adsRan)
    }

    @Test
    fun settingsEntriesStartWhatTheyNameAndAboutShowsTheVersion() {
        val settings = Device.start(SettingsActivity::class.java)
        Device.click(settings, R.id.feedback)
        assertEquals(Intent.ACTION_SENDTO, shadowOf(settings).nextStartedActivity.action)
        Device.click(settings, R.id.product_list)
        assertEquals("market://details?id=com.mimevan.videomerger", shadowOf(settings).nextStartedActivity.dataString)
        Device.click(settings, R.id.share)
        val chooser = shadowOf(Device.app).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=com.mimevan.videomerger"))
        Device.click(settings, R.id.about)
        val about = Device.next(settings, AboutActivity::class.java)
        assertEquals("Video Merger v1.0", about.findViewById<TextView>(R.id.version).text.toString())
    }
}
