package com.mimevan.videomerger

import android.content.Intent
import android.view.View
import com.library.billing.BillingDetailsActivity
import com.mimevan.videomerger.merge.VerticalActivity
import host.Host
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensInflateTest {
    @Test
    fun olderStackedEditorAndBillingDetailsOpenWithTheirLayouts() {
        Host.installDevice()
        val vertical = Device.start(VerticalActivity::class.java, Intent().putExtra("key_data", Device.clips().take(2).toTypedArray()))
        assertTrue(vertical.findViewById<View>(R.id.video2).isShown)
        val details = Device.start(BillingDetailsActivity::class.java)
        assertTrue(details.findViewById<View>(R.id.details_content).isShown)
    }
}
