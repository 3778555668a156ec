package com.mimevan.videomerger.merge

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.lifecycleScope
import app.util.ViewStateHelper
import com.mimevan.videomerger.R
import com.mimevan.videomerger.merge.BaseMergerActivity.MergeEntity
import app.binding.ParallelBinding
import kotlinx.coroutines.launch
import app.merge.MergeMode.LEFT_RIGHT_MODE
import app.merge.MergeMode.UP_DOWN_MODE
import app.util.colorStateListOf
import app.util.createRoundedColorDrawable
import app.util.dpToPixel
import app.util.dpToPxRounded
import app.util.getColorCompat
import app.util.gradientOf
import app.util.lazyNone
import app.util.logDebug
import app.util.withIoContext

class ParallelActivity : BaseMergerActivity() {
    private val viewModelLazy = viewModels<ModeViewModel>()
    private val bindingLazy = lazyNone {
        ParallelBinding.inflate(layoutInflater)
    }
    private val binding: ParallelBinding get() = bindingLazy.value

    /**
     * Any checked id other than mode_vertical, including -1 when nothing is checked, maps to
     * LEFT_RIGHT_MODE.
     */
    private fun modeFromId(id: Int) = if (id == R.id.mode_vertical) UP_DOWN_MODE else LEFT_RIGHT_MODE

    override val mode get() = modeFromId(binding.modeSelector.checkedRadioButtonId)
    override val viewModel get() = viewModelLazy.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        lifecycleScope.launch {
            val items = loadData()

            DataBinder(items).bindViews(viewModel.isVertical)
        }
        binding.modeVertical.background = createOutlineDrawable()
        binding.modeVertical.setTextColor(createTextColors())
        binding.modeHorizontal.background = createOutlineDrawable()
        binding.modeHorizontal.setTextColor(createTextColors())
        binding.save.background = createSelectedBackground()
    }

    private fun createSelectedBackground(): GradientDrawable = createRoundedColorDrawable(gradientOf(
        getColorCompat(R.color.colorPrimary),
        getColorCompat(R.color.colorPrimaryDark),
    ), 20F)

    private fun createOutlineDrawable(): Drawable = GradientDrawable().apply {
        setStroke(1.dpToPxRounded(), colorStateListOf(
            Color.TRANSPARENT,
            getColorCompat(R.color.colorPrimary)
        ))
        cornerRadius = 14F.dpToPixel()
    }

    private fun createTextColors(): ColorStateList = colorStateListOf(
        Color.LTGRAY,
        getColorCompat(R.color.colorPrimaryDark),
    )

    private inner class DataBinder(
        val items: MutableList<MergeEntity>,
    ) : View.OnClickListener {
        private var currentLayout: ConstraintSet? = null

        // Assumes at least two items; an index past the end of the list throws here.
        private val first = items[0]
        private val second = items[1]

        private val firstSize = first.entity.thumbSize
        private val secondSize = second.entity.thumbSize
        // When both entries point at the same media uri, the screen works in mirror mode on a
        // single clip rather than merging two clips.
        private val sameOrientation = first.entity.uri == second.entity.uri

        private val overlayLayout by lazyNone {
            ConstraintSet()
                .apply {
                    mIdString = "h"
                    logDebug("DataBinder", "初始化" + mIdString)
                    // Both base layouts start from the container's current constraints; the
                    // per-order layouts below copy one of these bases.
                    clone(binding.container)
                    connect(R.id.video1, ConstraintSet.TOP, R.id.content_frame, ConstraintSet.TOP, 0)
                    connect(R.id.video1, ConstraintSet.BOTTOM, R.id.content_frame, ConstraintSet.BOTTOM, 0)
                    connect(R.id.video2, ConstraintSet.TOP, R.id.content_frame, ConstraintSet.TOP, 0)
                    connect(R.id.video2, ConstraintSet.BOTTOM, R.id.content_frame, ConstraintSet.BOTTOM, 0)
                }
        }
        private val overlayMode1Layout by lazyNone {
            ConstraintSet()
                .apply {
                    mIdString = "h1"
                    logDebug("DataBinder", "初始化" + mIdString)
                    clone(overlayLayout)
                    connect(R.id.video1, ConstraintSet.START, R.id.content_frame, ConstraintSet.START, 0)
                    connect(R.id.video1, ConstraintSet.END, R.id.video2, ConstraintSet.START, 0)
                    connect(R.id.video2, ConstraintSet.START, R.id.video1, ConstraintSet.END, 0)
                    connect(R.id.video2, ConstraintSet.END, R.id.content_frame, ConstraintSet.END, 0)

                    // In this order video2 sits to the right of video1.
                    setHorizontalChainStyle(R.id.video2, 2)
                }
        }

        private val overlayMode2Layout by lazyNone {
            ConstraintSet()
                .apply {
                    mIdString = "h2"
                    logDebug("DataBinder", "初始化" + mIdString)
                    clone(overlayLayout)
                    connect(R.id.video2, ConstraintSet.START, R.id.content_frame, ConstraintSet.START, 0)
                    connect(R.id.video2, ConstraintSet.END, R.id.video1, ConstraintSet.START, 0)
                    connect(R.id.video1, ConstraintSet.START, R.id.video2, ConstraintSet.END, 0)
                    connect(R.id.video1, ConstraintSet.END, R.id.content_frame, ConstraintSet.END, 0)

                    setHorizontalChainStyle(R.id.video1, 2)
                }
        }

        private val fullWidthLayout by lazyNone {
            ConstraintSet()
                .apply {
                    mIdString = "v"
                    logDebug("DataBinder", "初始化" + mIdString)
                    clone(binding.container)
                    connect(R.id.video1, ConstraintSet.START, R.id.content_frame, ConstraintSet.START, 0)
                    connect(R.id.video1, ConstraintSet.END, R.id.content_frame, ConstraintSet.END, 0)
                    connect(R.id.video2, ConstraintSet.START, R.id.content_frame, ConstraintSet.START, 0)
                    connect(R.id.video2, ConstraintSet.END, R.id.content_frame, ConstraintSet.END, 0)
                }
        }

        private val mode1Layout by lazyNone {
            ConstraintSet()
                .apply {
                    mIdString = "v1"
                    logDebug("DataBinder", "初始化" + mIdString)
                    clone(fullWidthLayout)
                    connect(R.id.video1, ConstraintSet.TOP, R.id.content_frame, ConstraintSet.TOP, 0)
                    connect(R.id.video1, ConstraintSet.BOTTOM, R.id.video2, ConstraintSet.TOP, 0)
                    connect(R.id.video2, ConstraintSet.TOP, R.id.video1, ConstraintSet.BOTTOM, 0)
                    connect(R.id.video2, ConstraintSet.BOTTOM, R.id.content_frame, ConstraintSet.BOTTOM, 0)

                    // In this order video1 sits above video2.
                    setVerticalChainStyle(R.id.video1, 2)
                }
        }

        private val mode2Layout by lazyNone {
            ConstraintSet()
                .apply {
                    mIdString = "v2"
                    logDebug("DataBinder", "初始化" + mIdString)
                    clone(fullWidthLayout)
                    connect(R.id.video2, ConstraintSet.TOP, R.id.content_frame, ConstraintSet.TOP, 0)
                    connect(R.id.video2, ConstraintSet.BOTTOM, R.id.video1, ConstraintSet.TOP, 0)
                    connect(R.id.video1, ConstraintSet.TOP, R.id.video2, ConstraintSet.BOTTOM, 0)
                    connect(R.id.video1, ConstraintSet.BOTTOM, R.id.content_frame, ConstraintSet.BOTTOM, 0)

                    setVerticalChainStyle(R.id.video2, 2)
                }
        }

        // These are computed eagerly while the DataBinder is constructed, so building the base
        // layouts runs their lazy initialisers first, before any layout is applied.
        private val vScale = computeVerticalScale(fullWidthLayout)
        private val hScale = computeHorizontalScale(overlayLayout)

        // Scales the taller clip down to the other's height; returns the scale of each clip.
        private fun computeHorizontalScale(set: ConstraintSet): Pair<Float, Float> {
            val firstVideoWidth = firstSize.width
            val firstVideoHeight = firstSize.height
            val secondVideoWidth = secondSize.width
            val secondVideoHeight = secondSize.height

            set.setDimensionRatio(R.id.video1, "$firstVideoWidth:$firstVideoHeight")
            set.setDimensionRatio(R.id.video2, "$secondVideoWidth:$secondVideoHeight")

            val h1: Float
            val h: Float
            // Only the taller clip is scaled, so the other side keeps a scale of 1. Equal heights
            // fall into the else branch with both scales at 1.
            val weights = if (firstVideoHeight > secondVideoHeight) {
                h1 = secondVideoHeight.toFloat() / firstVideoHeight
                val scaleWidth1 = firstVideoWidth * h1
                val scaleWidth2 = secondVideoWidth.toFloat()
                h = 1F
                // The weights are each clip's share of the combined scaled width, so the two
                // always add up to 1.
                Pair(scaleWidth1 * 1.0F / (scaleWidth1 + scaleWidth2), scaleWidth2 * 1.0F / (scaleWidth1 + scaleWidth2))
            } else {
                h1 = 1F
                h = firstVideoHeight.toFloat() / secondVideoHeight
                val scaleWidth1 = firstVideoWidth.toFloat()
                val scaleWidth2 = secondVideoWidth * h
                Pair(scaleWidth1 * 1.0F / (scaleWidth1 + scaleWidth2), scaleWidth2 * 1.0F / (scaleWidth1 + scaleWidth2))
            }
            set.setHorizontalWeight(R.id.video1, weights.first)
            set.setHorizontalWeight(R.id.video2, weights.second)

            set.setVisibility(R.id.mode_selector, View.VISIBLE)

            // Flagging the second media, giving video2 a -1 value and showing only the shared mute
            // group and the mirror icon all follow sameOrientation. That keeps the single-clip
            // mirror UI consistent.
            second.entity.isFlagged = sameOrientation
            set.setScaleX(R.id.video2, if (sameOrientation) -1F else 1F)
            binding.video1.showPlayIcon = !sameOrientation
            binding.video2.showPlayIcon = !sameOrientation
            set.setVisibility(R.id.is_mute1_group, if (sameOrientation) View.GONE else View.VISIBLE)
            set.setVisibility(R.id.is_mute2_group, if (sameOrientation) View.GONE else View.VISIBLE)
            set.setVisibility(R.id.is_mute3_group, if (sameOrientation) View.VISIBLE else View.GONE)
            set.setVisibility(R.id.mirror_icon, if (sameOrientation) View.VISIBLE else View.GONE)

            // The same pairs are later stored as the media speed values when saving.
            return Pair(h1, h)
        }

        // Scales the wider clip down to the other's width; returns the scale of each clip.
        private fun computeVerticalScale(set: ConstraintSet): Pair<Float, Float> {
            val firstVideoWidth = firstSize.width
            val firstVideoHeight = firstSize.height
            val secondVideoWidth = secondSize.width
            val secondVideoHeight = secondSize.height

            set.setDimensionRatio(R.id.video1, "$firstVideoWidth:$firstVideoHeight")
            set.setDimensionRatio(R.id.video2, "$secondVideoWidth:$secondVideoHeight")

            val v1: Float
            val v: Float
            // Equal widths take the else branch, which leaves both scales at 1.
            val weights = if (firstVideoWidth > secondVideoWidth) {
                v1 = secondVideoWidth.toFloat() / firstVideoWidth
                val scaleHeight1 = firstVideoHeight * v1
                val scaleHeight2 = secondVideoHeight.toFloat()
                v = 1F
                Pair(scaleHeight1 * 1.0F / (scaleHeight1 + scaleHeight2), scaleHeight2 * 1.0F / (scaleHeight1 + scaleHeight2))
            } else {
                v1 = 1F
                v = firstVideoWidth.toFloat() / secondVideoWidth
                val scaleHeight1 = firstVideoHeight.toFloat()
                val scaleHeight2 = secondVideoHeight * v
                Pair(scaleHeight1 * 1.0F / (scaleHeight1 + scaleHeight2), scaleHeight2 * 1.0F / (scaleHeight1 + scaleHeight2))
            }
            set.setVerticalWeight(R.id.video1, weights.first)
            set.setVerticalWeight(R.id.video2, weights.second)

            set.setVisibility(R.id.mode_selector, View.VISIBLE)

            // Both scale functions write the same flag and visibility values, so the order in
            // which they run does not change the result.
            second.entity.isFlagged = sameOrientation
            set.setScaleY(R.id.video2, if (sameOrientation) -1F else 1F)
            binding.video1.showPlayIcon = !sameOrientation
            binding.video2.showPlayIcon = !sameOrientation
            set.setVisibility(R.id.is_mute1_group, if (sameOrientation) View.GONE else View.VISIBLE)
            set.setVisibility(R.id.is_mute2_group, if (sameOrientation) View.GONE else View.VISIBLE)
            set.setVisibility(R.id.is_mute3_group, if (sameOrientation) View.VISIBLE else View.GONE)
            set.setVisibility(R.id.mirror_icon, if (sameOrientation) View.VISIBLE else View.GONE)

            return Pair(v1, v)
        }

        private fun showHorizontalMode() {
            binding.toolbar.setTitle(R.string.mode_horizontal)
            binding.swap.setImageResource(R.drawable.ic_swap_horiz_24)
            applyHorizontalLayout()
        }

        private fun showVerticalMode() {
            binding.toolbar.setTitle(R.string.mode_vertical)
            binding.swap.setImageResource(R.drawable.ic_swap_vert_24)
            applyVerticalLayout()
        }

        private fun previewVideo(index: Int) {
            pickSingleItem {
                // The replacement entry is built, and the binder rebuilt, only after the metadata
                // has loaded on the IO context.
                lifecycleScope.launch {
                    withIoContext {
                        it.loadMetadata()
                    }
                    val newItem = MergeEntity(it)
                    // In mirror mode both slots must keep referring to the same media, so the new
                    // entry fills the whole list instead of only the tapped index; the second slot
                    // gets its own entity, as on the first opening, so its mirror flag stays its own.
                    if (sameOrientation) {
                        items[0] = newItem
                        items[1] = MergeEntity(twinOf(it).apply { loadMetadata() }, newItem.videoCover)
                    } else {
                        items[index] = newItem
                    }
                    // A fresh binder recomputes sizes, scales and layouts for the new clip, and
                    // bindViews re-registers the click and check listeners on it.
                    DataBinder(items)
                        .bindViews(mode == UP_DOWN_MODE)
                }
            }
        }

        private fun swapDirection(swaped: ConstraintSet) {
            logDebug("DataBinder", "swapDirection current:${currentLayout?.mIdString} ${currentLayout?.hashCode()} new:${swaped.mIdString} ${swaped.hashCode()}")
            // The first layout is applied without animation. Only later swaps animate the
            // container.
            currentLayout?.let {
                ViewStateHelper.beginTransition(binding.container)
            }
            currentLayout = swaped.also {
                it.applyTo(binding.container)
            }
        }

        private fun applyHorizontalLayout() {
            swapDirection(nextHorizontalLayout())
        }

        private fun applyVerticalLayout() {
            swapDirection(nextVerticalLayout())
        }

        private fun refreshMode() {
            if (mode == UP_DOWN_MODE) showVerticalMode() else showHorizontalMode()
        }

        // Toggling between layouts also carries the order across modes. Coming from mode2Layout
        // picks overlayMode2Layout, so switching mode keeps which clip is first.
        private fun nextHorizontalLayout() = if (currentLayout == overlayMode1Layout || currentLayout == mode2Layout)
            overlayMode2Layout else overlayMode1Layout

        // This mirrors nextHorizontalLayout: overlayMode2Layout maps to mode2Layout so the swapped
        // order survives a mode change.
        private fun nextVerticalLayout() = if (currentLayout == mode1Layout || currentLayout == overlayMode2Layout)
            mode2Layout else mode1Layout

        fun bindViews(asDirection: Boolean) {
            logDebug("DataBinder", "vScale:$vScale hScale:$hScale")

            binding.video1.setImageBitmap(first.videoCover)
            binding.video2.setImageBitmap(second.videoCover)

            listOf<View>(binding.video1, binding.video2, binding.isMute1View, binding.isMute2View, binding.isMute3View, binding.swap, binding.save)
                .forEach {
                    it.setOnClickListener(this)
                }
            // Clearing the check before adding the listener, and then checking a button, makes
            // sure the change callback fires. That first callback applies the initial layout even
            // when the same button was checked before.
            binding.modeSelector.clearCheck()
            binding.modeSelector.setOnCheckedChangeListener(::onModeGroupChecked)
            (if (asDirection) binding.modeVertical else binding.modeHorizontal).isChecked = true
        }

        private fun onModeGroupChecked(group: RadioGroup, id: Int) = refreshMode()

        override fun onClick(v: View?) {
            when(v?.id) {
                R.id.save -> {
                    // The scale pair for the current mode is saved as each media's speed before
                    // merging.
                    val scale = if (mode == UP_DOWN_MODE) vScale else hScale
                    first.entity.speed = scale.first
                    second.entity.speed = scale.second
                    // Order of the merge list: video1 is first only in the two "mode1" layouts;
                    // any other layout, including none applied yet, puts the second clip first.
                    performMerge(if (currentLayout == mode1Layout || currentLayout == overlayMode1Layout)
                        listOf(first.entity, second.entity) else listOf(second.entity, first.entity))
                }
                R.id.swap -> {
                    if (mode == UP_DOWN_MODE) applyVerticalLayout() else applyHorizontalLayout()
                }
                R.id.is_mute1_view -> {
                    val mute = !first.entity.isSelected
                    first.entity.isSelected = mute
                    binding.isMute1.isChecked = mute
                }
                R.id.is_mute2_view -> {
                    val mute = !second.entity.isSelected
                    second.entity.isSelected = mute
                    binding.isMute2.isChecked = mute
                }
                R.id.is_mute3_view -> {
                    // The shared toggle is derived from the first media only, then copied to both
                    // so they stay in step.
                    val mute = !first.entity.isSelected
                    first.entity.isSelected = mute
                    second.entity.isSelected = mute
                    binding.isMute3.isChecked = mute
                }
                R.id.video1 -> {
                    previewVideo(0)
                }
                R.id.video2 -> {
                    previewVideo(1)
                }
            }
        }
    }

    class ModeViewModel(
        stateHandle: SavedStateHandle,
    ) : BaseMergerActivity.BaseMergerVM(stateHandle) {
        /**
         * The type defaults to vertical when no "key_type" value is stored.
         */
        val isVertical: Boolean = stateHandle.get<Boolean>("key_type") ?: true
    }
}
