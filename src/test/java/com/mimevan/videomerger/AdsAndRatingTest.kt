/*
 * Robolectric tests for the main screen's ads, exit dialog, rating prompt and what follows it.
 * They are driven through Host and Device and checked through AdLoader log lines, started
 * activities, dialogs and analytics events. Several tests wait for specific AdLoader log texts, so
 * those texts must not change.
 */
package com.mimevan.videomerger

import android.content.DialogInterface
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import ad.family.AdDialog
import android.view.MotionEvent
import android.view.View
import ad.loader.AdEventListener
import com.library.ad.getHost
import com.library.ad.widget.AdTextView
import org.junit.Assert.assertSame
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import app.sydetec.AdDayClickTracker
import app.sydetec.BannerAdLoader
import app.sydetec.runIfAdsAllowed
import com.applovin.mediation.MaxAdFormat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mimevan.videomerger.main.MainActivity
import com.mimevan.videomerger.merge.ParallelActivity
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import peldetor.PeldeTorLoader
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import app.rate.DefaultRatePolicy
import app.rate.RateGuide
import app.rate.RatingDialog

@RunWith(RobolectricTestRunner::class)
class AdsAndRatingTest {
    @Test
    fun bannersAndTheAppOpenAdThatNothingFillsLeaveTheMainScreenUsable() {
        Host.installDevice()
        // The open ad is enabled in remote config before the launch, so the main screen requests
        // it on start.
        FirebaseRemoteConfig.getInstance().setValue("open_ad", """{"enable":true,"unitId":"open-unit"}""")
        val main = Host.launch().get()
        val container = main.findViewById<FrameLayout>(R.id.ad_container)
        BannerAdLoader.loadBanner(container)
        // Waits for the AdMob open ad's error with code 3, which AdMob uses for no fill.
        Device.waitFor(5) { ShadowLog.getLogsForTag("AdLoader").firstOrNull { "AdmobOpenAd Error[code:3" in it.msg } }
        // After the failures, the banner container is empty and the window has no foreground
        // covering the screen.
        assertEquals(0, container.childCount)
        assertEquals(null, (main.window.decorView as FrameLayout).foreground)

        // An AppLovin banner that the config names is asked for, and its failure reaches the app
        // well before the request's own timeout (8 s).
        PeldeTorLoader.showBanner("""[{"source":"al","type":"banner","unitId":"al-unit"}]""", alSize = MaxAdFormat.MREC, adContainer = container)
        // The log line must name both network_failure and the unit, and it must appear within 3,
        // well below the 8 s timeout.
        Device.waitFor(3) { ShadowLog.getLogsForTag("AdLoader").firstOrNull { "network_failure" in it.msg && "al-unit" in it.msg } }
        assertEquals(0, container.childCount)
    }

    @Test
    fun aRequestThatFailsLeavesItsGroupToTheOthersAndAShowCountsOnlyOnScreen() {
        Host.installDevice()
        val main = Host.launch().get()
        // Vungle is never initialised here; its interstitial fails instead of never answering.
        PeldeTorLoader.preload("""[{"source":"vg","type":"interstitial","unitId":"vg-unit"}]""")
        // Waits for the Vungle interstitial to fail on its own unit.
        Device.waitFor(3) { ShadowLog.getLogsForTag("AdLoader").firstOrNull { "network_failure" in it.msg && "vg-unit" in it.msg } }

        // The Vungle banner fails at once; the family-app ad of the same priority still shows, in a
        // slot that starts below the screen and is counted as shown only once scrolled into view.
        val slot = FrameLayout(main)
        // A slot 300 px tall with a top margin of 3000 starts well below the visible screen.
        main.findViewById<FrameLayout>(android.R.id.content).addView(slot, FrameLayout.LayoutParams(-1, 300).apply { topMargin = 3000 })
        var shows = 0
        // ensureFallback lets the family-app ad fill the slot after the Vungle failure; the
        // listener counts onShow calls.
        PeldeTorLoader.showBanner("""[{"source":"vg","type":"banner","unitId":"vg-banner"}]""", adContainer = slot, ensureFallback = true,
            listener = object : AdEventListener { override fun onShow(key: String) { shows++ } })
        // Waits until the slot's ad view has been laid out with a height.
        Device.waitFor(3) { slot.getChildAt(0)?.takeIf { it.height > 0 } }
        // Scroll changes while the slot is off screen must not count a show, even after a 300 ms
        // pause.
        repeat(3) { ReflectionHelpers.callInstanceMethod<Unit>(slot.viewTreeObserver, "dispatchOnScrollChanged") }
        Thread.sleep(300)
        assertEquals(0, shows)
        (slot.layoutParams as FrameLayout.LayoutParams).topMargin = 0
        slot.requestLayout()
        // Waits until the slot has moved to the top of the content.
        Device.waitFor(3) { slot.takeIf { it.top == 0 } }
        repeat(3) { ReflectionHelpers.callInstanceMethod<Unit>(slot.viewTreeObserver, "dispatchOnScrollChanged") }
        Device.waitFor(3) { shows.takeIf { it > 0 } }
        Thread.sleep(300)
        // Three scroll changes on screen and a further 300 ms still give one show, not one per
        // change.
        assertEquals(1, shows)
    }

    @Test
    fun adsStayWithTheNewestMainScreenWhenAnOlderOneCloses() {
        val older = Host.launch()
        val newer = Robolectric.buildActivity(MainActivity::class.java).setup()
        older.pause().stop().destroy()
        // After the older main screen is destroyed, the host must be the newer one that is still
        // alive.
        assertSame(newer.get(), getHost())
    }

    @Test
    fun anAdTextTakesTouchesOnItsTextAndLetsItsGestureFinish() {
        val main = Host.launch().get()
        // The left padding of 200 px puts the text's start at x = 200.
        val text = AdTextView(main, null).apply { text = "Sponsored words"; setPadding(200, 0, 0, 0) }
        main.findViewById<FrameLayout>(android.R.id.content).addView(text, FrameLayout.LayoutParams(600, 100))
        text.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        text.layout(0, 0, 600, 100)
        var clicks = 0
        text.setOnClickListener { clicks++ }
        fun gesture(downX: Float, upX: Float, up: Int = MotionEvent.ACTION_UP) {
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX, 10f, 0))
            text.dispatchTouchEvent(MotionEvent.obtain(0, 10, up, upX, 10f, 0))
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // The middle of the first line, in view coordinates. If the line ended at 300, onText
        // would be 350 and beside would be 550, still inside the 600 px view.
        val onText = 200 + text.layout.getLineRight(0) / 2
        val beside = 250 + text.layout.getLineRight(0)
        gesture(onText, onText)
        assertEquals(1, clicks)
        // A touch at x = 2 falls in the padding and does not click.
        gesture(2f, 2f)
        assertEquals(1, clicks)
        // Lifted beside the text, the gesture still ends as a click; cancelled, it ends unpressed.
        gesture(onText, beside)
        assertEquals(2, clicks)
        gesture(onText, beside, MotionEvent.ACTION_CANCEL)
        assertEquals(2, clicks)
        assertFalse(text.isPressed)
    }

    @Test
    fun firstBackOnTheMainScreenOffersTheExitDialog() {
        Host.installDevice()
        val main = Host.launch().get()
        // The first Back shows an AdDialog instead of finishing.
        main.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AdDialog
        assertTrue(dialog.isShowing)
        // No ad fills it, so it lists the family apps.
        assertEquals(2, dialog.findViewById<ListView>(R.id.list_view)!!.adapter.count)
        // Closing the dialog keeps the main screen open.
        dialog.findViewById<View>(R.id.bt_close)!!.performClick()
        assertFalse(main.isFinishing)
        // The second Back leaves without asking again.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
        // No new dialog was shown on the second Back.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    /** A conversion from the mirror editor while [main] is behind it, then its result's return to [main]. */
    private fun convertAndReturn(main: ActivityController<MainActivity>): ActivityController<MainActivity> {
        // The main screen is paused and stopped, as it would be behind the editor.
        main.pause().stop()
        val intent = Intent().putExtra("key_data", arrayOf(Device.clips().first())).putExtra("key_type", false)
        Device.save(Device.editor(ParallelActivity::class.java, intent))
        // Drains the started activities until it finds the one for MainActivity, which carries the
        // result back.
        val back = generateSequence { shadowOf(Device.app).nextStartedActivity }.first { it.component!!.className == MainActivity::class.java.name }
        return Device.clearTop(main, back)
    }

    @Test
    fun afterAConversionTheMainScreenPromptsForARatingAndLogsIt() {
        Host.installDevice()
        val main = convertAndReturn(Host.launch())
        // The return shows the rating dialog, records that the prompt happened, and logs
        // Show_Rate_Guide to analytics.
        assertTrue(ShadowDialog.getLatestDialog() is RatingDialog)
        assertTrue(RateGuide.hasPrompted())
        assertTrue("Show_Rate_Guide" in FirebaseAnalytics.getInstance(Device.app).events.map { it.first })
        // Leaving clears the dialog state that the app keeps in a static, as a new process would.
        main.pause().stop().destroy()
    }

    @Test
    fun onceTheRatingPromptWasShownAConversionBringsTheSelfPromotion() {
        Host.installDevice()
        val first = Host.launch()
        // Showing the guide once first means the conversion that follows brings the self-promotion
        // dialog instead of the rating prompt.
        assertTrue(RateGuide.showRateGuide(first.get(), """{"isLegacyStyle":false,"minRateStars":4}"""))
        first.pause().stop().destroy()
        val screen = convertAndReturn(Host.launch())
        val main = screen.get()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(Device.app.getString(R.string.family_title_gif33), dialog.findViewById<TextView>(R.id.title).text.toString())
        dialog.findViewById<View>(R.id.actionButton).performClick()
        // The last activity started by the main screen is the store page.
        val store = generateSequence { shadowOf(main).nextStartedActivity }.last()
        // The prefix with "&" requires the package id followed by further parameters.
        assertTrue(store.dataString!!, store.dataString!!.startsWith("market://details?id=com.example.gifmaker&"))
        screen.pause().stop().destroy()
    }

    @Test
    fun dailyClickCapClosesTheAdGate() {
        // Nine clicks still leave the gate open; the tenth closes it.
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
        // A time two hours back with 1 passes. The same time with 2 fails, half an hour back
        // fails, and true as the third argument fails even with 0.
        assertTrue(policy.shouldShowPrompt(now - 2 * hour, 1, false))
        assertFalse(policy.shouldShowPrompt(now - 2 * hour, 2, false))
        assertFalse(policy.shouldShowPrompt(now - hour / 2, 1, false))
        assertFalse(policy.shouldShowPrompt(now - 2 * hour, 0, true))
        // An install time of now makes even 0, 0, false fail.
        shadowOf(Device.app.packageManager).getInternalMutablePackageInfo(Device.app.packageName).firstInstallTime = now
        assertFalse(policy.shouldShowPrompt(0, 0, false))
    }

    private fun rate(stars: Float): MainActivity {
        val main = Device.start(MainActivity::class.java, Intent().putExtra("key_is_user_launch", false))
        var dismissed: android.app.Dialog? = null
        // The callback records the dismissed dialog, and the later assertSame checks that the
        // positive button dismissed this same dialog.
        assertTrue(RateGuide.showRateGuide(main, """{"isLegacyStyle":false,"minRateStars":4}""") { dismissed = it })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<RatingBar>(R.id.rating_bar)!!.rating = stars
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertSame(dialog, dismissed)
        return main
    }

    @Test
    fun fewStarsOpenFeedback() {
        // Two stars, below minRateStars 4, open the feedback dialog instead of the store.
        rate(2f)
        val feedback = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(feedback.isShowing)
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Sending empty feedback shows the feedback_empty toast.
        assertEquals(Device.app.getString(R.string.feedback_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun enoughStarsOpenTheStore() {
        val main = rate(5f)
        val store = generateSequence { shadowOf(main).nextStartedActivity }.last()
        // Five stars open the store page for the app's own package.
        assertEquals("market://details?id=com.mimevan.videomerger", store.dataString)
    }
}
