package com.mimevan.videomerger

import android.content.DialogInterface
import android.content.Intent
import android.widget.FrameLayout
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import ad.family.AdDialog
import android.view.View
import app.sydetec.AdDayClickTracker
import app.sydetec.BannerAdLoader
import app.sydetec.runIfAdsAllowed
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mimevan.videomerger.main.MainActivity
import com.mimevan.videomerger.main.MainDialogManager
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import t9.DefaultRatePolicy
import t9.RateGuide
import t9.RatingDialog

@RunWith(RobolectricTestRunner::class)
class AdsAndRatingTest {
    @Test
    fun bannersAndTheAppOpenAdThatNothingFillsLeaveTheMainScreenUsable() {
        Host.installDevice()
        FirebaseRemoteConfig.getInstance().setValue("open_ad", """{"enable":true,"unitId":"open-unit"}""")
        val main = Host.launch().get()
        val container = main.findViewById<FrameLayout>(R.id.ad_container)
        BannerAdLoader.loadBanner(container)
        Device.waitFor(5) { ShadowLog.getLogsForTag("AdLoader").firstOrNull { "AdmobOpenAd Error[code:3" in it.msg } }
        assertEquals(0, container.childCount)
        assertEquals(null, (main.window.decorView as FrameLayout).foreground)
        shadowOf(Device.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        Device.click(main, R.id.mode_sequence)
        assertTrue(shadowOf(main).nextStartedActivity != null)
    }

    @Test
    fun firstBackOnTheMainScreenOffersTheExitDialog() {
        Host.installDevice()
        val main = Host.launch().get()
        main.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AdDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.bt_close)!!.performClick()
        assertFalse(main.isFinishing)
        // The second Back leaves without asking again.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun afterAConversionTheMainScreenPromptsForARatingAndLogsIt() {
        Host.installDevice()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("key_is_user_launch", false)).setup()
        MainDialogManager.checkShow()
        main.pause().resume()
        assertTrue(ShadowDialog.getLatestDialog() is RatingDialog)
        assertTrue(RateGuide.hasPrompted())
        assertTrue("Show_Rate_Guide" in FirebaseAnalytics.getInstance(Device.app).events.map { it.first })
    }

    @Test
    fun dailyClickCapClosesTheAdGate() {
        repeat(9) { AdDayClickTracker.onAdClick("banner") }
        var ran = false
        runIfAdsAllowed { ran = true }
        assertTrue(ran)
        AdDayClickTracker.onAdClick("banner")
        ran = false
        runIfAdsAllowed { ran = true }
        assertFalse(ran)
    }

    @Test
    fun ratePolicyCountsPromptsIntervalInstallAgeAndRating() {
        val policy = DefaultRatePolicy()
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        assertTrue(policy.shouldShowPrompt(now - 2 * hour, 1, false))
        assertFalse(policy.shouldShowPrompt(now - 2 * hour, 2, false))
        assertFalse(policy.shouldShowPrompt(now - hour / 2, 1, false))
        assertFalse(policy.shouldShowPrompt(now - 2 * hour, 0, true))
        shadowOf(Device.app.packageManager).getInternalMutablePackageInfo(Device.app.packageName).firstInstallTime = now
        assertFalse(policy.shouldShowPrompt(0, 0, false))
    }

    private fun rate(stars: Float): MainActivity {
        val main = Device.start(MainActivity::class.java, Intent().putExtra("key_is_user_launch", false))
        assertTrue(RateGuide.showRateGuide(main, """{"isLegacyStyle":false,"minRateStars":4}"""))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<RatingBar>(R.id.rating_bar)!!.rating = stars
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return main
    }

    @Test
    fun fewStarsOpenFeedback() {
        rate(2f)
        val feedback = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(feedback.isShowing)
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(Device.app.getString(R.string.feedback_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun enoughStarsOpenTheStore() {
        val main = rate(5f)
        val store = generateSequence { shadowOf(main).nextStartedActivity }.last()
        assertEquals("market://details?id=com.mimevan.videomerger", store.dataString)
    }
}
