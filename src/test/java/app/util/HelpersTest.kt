package app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun transactionWritesOnlyOnCommit() {
        PreferenceStore.beginTransaction()
        PreferenceStore.put("t", "clicks", 3)
        assertEquals(0, PreferenceStore.get<Int>("t", "clicks", 0))
        PreferenceStore.commit()
        assertEquals(3, PreferenceStore.get<Int>("t", "clicks", 0))
        PreferenceStore.put("t", "clicks", 4)
        assertEquals(4, PreferenceStore.get<Int>("t", "clicks", 0))
    }

    @Test
    fun daysAreCountedByLocalBoundaries() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
        try {
            val hour = 3_600_000L
            // 21:30 and 22:30 UTC are 23:30 and 00:30 local: two local days
            assertEquals(1, DayUtils.daysBetween(21 * hour + hour / 2, 22 * hour + hour / 2))
            assertFalse(DayUtils.isSameDay(21 * hour + hour / 2, 22 * hour + hour / 2))
            assertTrue(DayUtils.isSameDay(hour, 20 * hour))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
