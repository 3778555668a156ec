/*
 * A dialog lets the user choose an output resolution and quality, and labels each resolution with
 * an estimated file size. The caller passes the clip duration, a fallback bitrate and the source
 * height. onCreate inflates the binding and wires the radio groups, and showDialog displays the
 * dialog and hides the pickers when the duration is zero. Confirming hands onConfirm a pair of
 * output height and bitrate in bits per second, computed from the checked options.
 */
package app.merge

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.children
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import app.sydetec.BannerAdLoader
import app.binding.ResolutionBinding
import app.util.dpToPxRounded
import app.util.formatSize
import app.util.lazyNone
import app.util.asFileSize
import com.mimevan.videomerger.R
import kotlin.math.roundToLong

class ResolutionDialog(
    context: FragmentActivity,
    private val durationMs: Long,
    private val bitrate: Int,
    private val sourceHeight: Int,
    private val onConfirm: (Pair<Int, Int>) -> Unit
) : AppCompatDialog(context), View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private val binding by lazyNone { ResolutionBinding.inflate(layoutInflater) }

    private fun bindViews(vb: ResolutionBinding) {
        vb.cancel.setOnClickListener(this)
        vb.confirm.setOnClickListener(this)

        // Without a known duration no size can be estimated, so the groups are left unwired and
        // showDialog hides them.
        if (durationMs > 0) {
            removeOversizedOptions(vb.resolutionGroup)
            // After trimming, the first remaining option is checked as the default.
            vb.resolutionGroup.check(vb.resolutionGroup.children.first().id)
            vb.resolutionGroup.setOnCheckedChangeListener(this)
            // Widths are known only after layout. Each option gets a third of the group's width,
            // and the labels are computed at that point.
            vb.resolutionGroup.doOnLayout {
                val itemWidth = it.width / 3
                val padding = 4.dpToPxRounded()
                vb.resolutionGroup.children.forEach { view ->
                    view.layoutParams.width = itemWidth
                    view.setPadding(0, padding, 0, padding)
                }
                updateEstimateTexts()
            }

            vb.qualityGroup.setOnCheckedChangeListener(this)
            vb.qualityGroup.doOnLayout {
                val itemWidth = it.width / 3
                vb.qualityGroup.children.forEach { view ->
                    view.layoutParams.width = itemWidth
                }
            }
        }
    }

    /**
     * Counts options taller than the source and removes that many from the start of the group, so
     * it relies on options being ordered from largest to smallest height. For example, a 720
     * source drops only 1080p. A 240 source counts all five, but the cap stops at four, so one
     * option always remains.
     */
    private fun removeOversizedOptions(group: ViewGroup) {
        var removeCount = 0
        group.children.forEach { view ->
            val height = getHeightForOption(view)
            if (height > sourceHeight && removeCount < group.childCount - 1) {
                removeCount++
            }
        }
        if (removeCount > 0) {
            group.removeViews(0, removeCount)
        }
    }

    private fun getSelectedResolution(): Pair<Int, Int> {
        val selectedView = findViewById<RadioButton?>(binding.resolutionGroup.checkedRadioButtonId)
        if (selectedView != null) {
            val height = getHeightForOption(selectedView)
            val baseBitrate = getBitrateForOption(selectedView)
            // For example, 720p at medium quality gives 4,000,000 × 0.8 = 3,200,000 bps.
            val adjustedBitrate = (baseBitrate * getQualityFactor()).toInt()
            return Pair(height, adjustedBitrate)
        }
        // With nothing checked, the source bitrate is kept and the height is the larger of 540 and
        // the source height.
        return Pair(540.coerceAtLeast(sourceHeight), bitrate)
    }

    private fun getBitrateForOption(view: View): Int {
        return when (view.id) {
            R.id.r_270p -> 900
            R.id.r_360p -> 1200
            R.id.r_540p -> 2400
            R.id.r_720p -> 4000
            R.id.r_1080p -> 8500
            else -> bitrate / 1000
        } * 1000
    }

    private fun getHeightForOption(view: View): Int {
        return when (view.id) {
            R.id.r_270p -> 270
            R.id.r_360p -> 360
            R.id.r_540p -> 540
            R.id.r_720p -> 720
            R.id.r_1080p -> 1080
            else -> -1
        }
    }

    /**
     * Any other checked id, including none, maps to the lowest factor.
     */
    private fun getQualityFactor(): Float {
        return when (binding.qualityGroup.checkedRadioButtonId) {
            R.id.high -> 1.0f
            R.id.medium -> 0.8f
            else -> 0.6f
        }
    }

    private fun updateEstimateTexts() {
        val qualityFactor = getQualityFactor()
        // A fixed 128,000 bps is added to each video rate. For example, 540p at high quality for
        // 60 s gives (2,400,000 + 128,000) × 60 / 8 = 18,960,000 bytes.
        binding.resolutionGroup.children.forEach { view ->
            val totalBitrate = getBitrateForOption(view) * qualityFactor + 128000
            // estimated output size in bytes for the whole duration
            val fileSize = (durationMs / 1000f * totalBitrate / 8).roundToLong().asFileSize()
            val label = "${getHeightForOption(view)}P\n" + fileSize.formatSize()
            (view as RadioButton).text = label
        }
        // The labels now span two lines, so the group is asked to measure again.
        binding.resolutionGroup.requestLayout()
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        updateEstimateTexts()
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.confirm) {
            onConfirm.invoke(getSelectedResolution())
        }
        // Both buttons close the dialog; only confirm reports a choice.
        dismiss()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setCanceledOnTouchOutside(false)
        setContentView(binding.root)
        bindViews(binding)
    }

    fun showDialog() {
        super.show()
        if (durationMs == 0L) {
            binding.resolution.isVisible = false
            binding.quality.isVisible = false
        }
        BannerAdLoader.preloadBanner()
    }
}
