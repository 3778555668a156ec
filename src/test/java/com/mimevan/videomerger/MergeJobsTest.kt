package com.mimevan.videomerger

import android.content.Intent
import com.mimevan.videomerger.merge.ParallelActivity
import com.mimevan.videomerger.merge.PipActivity
import com.mimevan.videomerger.merge.SequenceActivity
import com.mimevan.videomerger.result.MediaResultActivity
import host.Ffprobe
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MergeJobsTest {
    @Before
    fun setUp() {
        Host.installDevice()
    }

    private fun output(editor: Class<out android.app.Activity>, clips: List<app.picker.MediaEntity>, vertical: Boolean? = null): Ffprobe.Info {
        val intent = Intent().putExtra("key_data", clips.toTypedArray())
        vertical?.let { intent.putExtra("key_type", it) }
        val result = Device.save(Device.start(editor, intent))
        assertNotNull(result)
        return Ffprobe.info(File(result!!.path!!))!!
    }

    @Test
    fun sequenceRunsTheClipsOneAfterAnother() {
        val clips = Device.clips()
        val info = output(SequenceActivity::class.java, clips)
        assertEquals(2000L + 3000 + 4000, info.durationMs, 150.0)
        // The conversion screen was in front, so the result opens at once.
        val opened = generateSequence { shadowOf(Device.app).nextStartedActivity }.map { it.component!!.className }.toList()
        assert(MediaResultActivity::class.java.name in opened) { "opened $opened" }
    }

    @Test
    fun sideBySideIsAsWideAsBothAndStackedAsTallAsBoth() {
        val (beach, city) = Device.clips()
        val wide = output(ParallelActivity::class.java, listOf(beach, city), vertical = false)
        val tall = output(ParallelActivity::class.java, listOf(beach, city), vertical = true)
        assertEquals(3000L, wide.durationMs, 150.0)
        assert(wide.video!!.width > wide.video!!.height) { "wide ${wide.video!!.width}x${wide.video!!.height}" }
        assert(tall.video!!.height > tall.video!!.width) { "tall ${tall.video!!.width}x${tall.video!!.height}" }
    }

    @Test
    fun mirrorAndPictureInPictureMakeTheirVideos() {
        val (beach, city) = Device.clips()
        val mirror = output(ParallelActivity::class.java, listOf(beach), vertical = false)
        assertEquals(2000L, mirror.durationMs, 150.0)
        val pip = output(PipActivity::class.java, listOf(beach, city))
        assertEquals(3000L, pip.durationMs, 150.0)
    }

    private fun assertEquals(expected: Long, actual: Long, delta: Double) =
        assert(abs(expected - actual) <= delta) { "expected $expected, was $actual" }
}
