/*
 * Robolectric tests for small helpers: transactions in PreferenceStore, delayed showing of a view,
 * styling of an appended text part, and counting days in the local time zone.
 */
package app.util

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun transactionWritesOnlyOnCommit() {
        PreferenceStore.beginTransaction()
        PreferenceStore.put("t", "clicks", 3)
        // Inside a transaction, a put is not visible until commit.
        assertEquals(0, PreferenceStore.get<Int>("t", "clicks", 0))
        PreferenceStore.commit()
        assertEquals(3, PreferenceStore.get<Int>("t", "clicks", 0))
        // With no transaction open, a put is visible at once.
        PreferenceStore.put("t", "clicks", 4)
        assertEquals(4, PreferenceStore.get<Int>("t", "clicks", 0))

        // A second begin is refused and leaves the open transaction's writes to its commit.
        PreferenceStore.beginTransaction()
        PreferenceStore.put("t", "clicks", 5)
        // A second begin throws IllegalAccessException while a transaction is already open.
        assertThrows(IllegalAccessException::class.java) { PreferenceStore.beginTransaction() }
        PreferenceStore.commit()
        assertEquals(5, PreferenceStore.get<Int>("t", "clicks", 0))
    }

    @Test
    fun aDelayedShowPendingWhenItsViewLeftTheWindowShowsAgainLater() {
        val content = Robolectric.buildActivity(Activity::class.java).setup().get().findViewById<FrameLayout>(android.R.id.content)
        val view = View(content.context).apply { visibility = View.GONE }
        content.addView(view)
        val delayed = DelayedShow(view)
        delayed.show()
        // The view leaves the window and is re-added while the first show is still pending.
        content.removeView(view)
        content.addView(view)
        delayed.show()
        // One second of main looper time lets the delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun anAppendedPartIsStyledWhereItWasAppended() {
        val view = TextView(RuntimeEnvironment.getApplication())
        SpannableText.of("5s").append("5s") { it.setColor(Color.RED) }.into(view)
        val spanned = view.text as Spanned
        val span = spanned.getSpans(0, spanned.length, ForegroundColorSpan::class.java).single()
        // The span must start at 3, not at 2: the first part takes two characters, and one more
        // comes before the appended part.
        assertEquals(3, spanned.getSpanStart(span))
    }

    @Test
    fun daysAreCountedByLocalBoundaries() {
        val zone = TimeZone.getDefault()
        // Fixing the zone at GMT+2 makes the results independent of the machine's zone; the
        // finally block restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
        try {
            val hour = 3_600_000L
            // 21:30 and 22:30 UTC are 23:30 and 00:30 local: two local days
            assertEquals(1, DayUtils.daysBetween(21 * hour + hour / 2, 22 * hour + hour / 2))
            assertFalse(DayUtils.isSameDay(21 * hour + hour / 2, 22 * hour + hour / 2))
            // 01:00 and 20:00 UTC are 03:00 and 22:00 local on the same day.
            assertTrue(DayUtils.isSameDay(hour, 20 * hour))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
