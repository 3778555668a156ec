/*
 * Shows two clips side by side or stacked, and lets the user pick the direction, swap the order,
 * mute either clip or replace one, then hands the ordered pair to performMerge. onCreate styles
 * the mode buttons and the save button, and once loadData finishes it builds a DataBinder around
 * the loaded list. The binder precomputes six ConstraintSets: one base per direction that holds
 * aspect ratios, weights and visibility, plus two ordered variants cloned from each base. A change
 * in the radio selection drives refreshMode, which applies the next variant for the chosen
 * direction. The swap button toggles between variants, and save writes per-clip scales before
 * merging in the order of the applied variant.
 */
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
    /**
     * The ViewModel supplies isVertical, the starting direction used when the binder first binds.
     */
    private val viewModelLazy = viewModels<ModeViewModel>()
    /**
     * The binding is inflated on first access; onCreate sets binding.root as the content, so every
     * later binding read refers to the views on screen.
     */
    private val bindingLazy = lazyNone {
        ParallelBinding.inflate(layoutInflater)
    }
    private val binding: ParallelBinding get() = bindingLazy.value

    /**
     * Any id other than mode_vertical gives LEFT_RIGHT_MODE, including -1 when the group has no
     * checked button.
     */
    private fun modeFromId(id: Int) = if (id == R.id.mode_vertical) UP_DOWN_MODE else LEFT_RIGHT_MODE

    /**
     * Read live from the radio group on every access, so it follows the user's current choice
     * rather than a stored value.
     */
    override val mode get() = modeFromId(binding.modeSelector.checkedRadioButtonId)
    override val viewModel get() = viewModelLazy.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The binder is built only after loadData returns; until then the views it touches keep
        // their layout defaults.
        lifecycleScope.launch {
            val items = loadData()

            // Construction alone computes both scale pairs and both base layouts; bindViews then
            // wires the listeners and checks the starting mode button.
            DataBinder(items).bindViews(viewModel.isVertical)
        }
        // Each call to createOutlineDrawable builds a fresh GradientDrawable, so the two mode
        // buttons do not share one drawable instance.
        binding.modeVertical.background = createOutlineDrawable()
        binding.modeVertical.setTextColor(createTextColors())
        binding.modeHorizontal.background = createOutlineDrawable()
        binding.modeHorizontal.setTextColor(createTextColors())
        binding.save.background = createSelectedBackground()
    }

    /**
     * Rounded 20F corner gradient running from the primary color to the primary dark color, built
     * by the app helpers.
     */
    private fun createSelectedBackground(): GradientDrawable = createRoundedColorDrawable(gradientOf(
        getColorCompat(R.color.colorPrimary),
        getColorCompat(R.color.colorPrimaryDark),
    ), 20F)

    /**
     * A 1dp stroke whose color comes from a two-entry state list, with 14dp corners; no fill color
     * is set.
     */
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

    /**
     * Holds one pair of clips and all layout state for it. A new binder is made each time a clip
     * is replaced, and its bindViews points the shared views' listeners at itself.
     */
    private inner class DataBinder(
        val items: MutableList<MergeEntity>,
    ) : View.OnClickListener {
        // The ConstraintSet last applied, null until the first refreshMode. Save and the
        // next*Layout choices compare against it by reference.
        private var currentLayout: ConstraintSet? = null

        // items must hold at least two entries; indexes 0 and 1 are read here and would throw on a
        // shorter list, and only these two are used.
        private val first = items[0]
        private val second = items[1]

        private val firstSize = first.entity.thumbSize
        private val secondSize = second.entity.thumbSize
        // True when both entries point at the same URI; the scale functions use it to switch to
        // the single-clip mirror UI.
        private val isMirror = first.entity.uri == second.entity.uri

        // Base set for side by side, with both clips pinned to content_frame top and bottom.
        // hScale fills in the ratios, weights and visibility during construction, before either
        // ordered variant is first read.
        private val horizontalLayout by lazyNone {
            ConstraintSet()
                .apply {
                    mIdString = "h"
                    logDebug("DataBinder", "初始化" + mIdString)
                    clone(binding.container)
                    connect(R.id.video1, ConstraintSet.TOP, R.id.content_frame, ConstraintSet.TOP, 0)
                    connect(R.id.video1, ConstraintSet.BOTTOM, R.id.content_frame, ConstraintSet.BOTTOM, 0)
                    connect(R.id.video2, ConstraintSet.TOP, R.id.content_frame, ConstraintSet.TOP, 0)
                    connect(R.id.video2, ConstraintSet.BOTTOM, R.id.content_frame, ConstraintSet.BOTTOM, 0)
                }
        }
        // Cloned from horizontalLayout after hScale has run, so it inherits the ratios, weights
        // and visibility, then chains video1 before video2 between the content_frame edges.
        private val horizontalLayout1 by lazyNone {
            ConstraintSet()
                .apply {
                    mIdString = "h1"
                    logDebug("DataBinder", "初始化" + mIdString)
                    clone(horizontalLayout)
                    connect(R.id.video1, ConstraintSet.START, R.id.content_frame, ConstraintSet.START, 0)
                    connect(R.id.video1, ConstraintSet.END, R.id.video2, ConstraintSet.START, 0)
                    connect(R.id.video2, ConstraintSet.START, R.id.video1, ConstraintSet.END, 0)
                    connect(R.id.video2, ConstraintSet.END, R.id.content_frame, ConstraintSet.END, 0)

                    // CHAIN_PACKED keeps the two clips next to each other instead of spreading
                    // them across the frame.
                    setHorizontalChainStyle(R.id.video2, ConstraintSet.CHAIN_PACKED)
                }
        }

        // Same as horizontalLayout1 with the order reversed, so video2 sits at the start.
        private val horizontalLayout2 by lazyNone {
            ConstraintSet()
                .apply {
                    mIdString = "h2"
                    logDebug("DataBinder", "初始化" + mIdString)
                    clone(horizontalLayout)
                    connect(R.id.video2, ConstraintSet.START, R.id.content_frame, ConstraintSet.START, 0)
                    connect(R.id.video2, ConstraintSet.END, R.id.video1, ConstraintSet.START, 0)
                    connect(R.id.video1, ConstraintSet.START, R.id.video2, ConstraintSet.END, 0)
                    connect(R.id.video1, ConstraintSet.END, R.id.content_frame, ConstraintSet.END, 0)

                    setHorizontalChainStyle(R.id.video1, ConstraintSet.CHAIN_PACKED)
                }
        }

        // Vertical base with both clips pinned to content_frame start and end; vScale completes it
        // during construction.
        private val verticalLayout by lazyNone {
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

        // video1 on top and video2 below, packed together in a vertical chain.
        private val verticalLayout1 by lazyNone {
            ConstraintSet()
                .apply {
                    mIdString = "v1"
                    logDebug("DataBinder", "初始化" + mIdString)
                    clone(verticalLayout)
                    connect(R.id.video1, ConstraintSet.TOP, R.id.content_frame, ConstraintSet.TOP, 0)
                    connect(R.id.video1, ConstraintSet.BOTTOM, R.id.video2, ConstraintSet.TOP, 0)
                    connect(R.id.video2, ConstraintSet.TOP, R.id.video1, ConstraintSet.BOTTOM, 0)
                    connect(R.id.video2, ConstraintSet.BOTTOM, R.id.content_frame, ConstraintSet.BOTTOM, 0)

                    setVerticalChainStyle(R.id.video1, ConstraintSet.CHAIN_PACKED)
                }
        }

        // Reverse of verticalLayout1, with video2 on top.
        private val verticalLayout2 by lazyNone {
            ConstraintSet()
                .apply {
                    mIdString = "v2"
                    logDebug("DataBinder", "初始化" + mIdString)
                    clone(verticalLayout)
                    connect(R.id.video2, ConstraintSet.TOP, R.id.content_frame, ConstraintSet.TOP, 0)
                    connect(R.id.video2, ConstraintSet.BOTTOM, R.id.video1, ConstraintSet.TOP, 0)
                    connect(R.id.video1, ConstraintSet.TOP, R.id.video2, ConstraintSet.BOTTOM, 0)
                    connect(R.id.video1, ConstraintSet.BOTTOM, R.id.content_frame, ConstraintSet.BOTTOM, 0)

                    setVerticalChainStyle(R.id.video2, ConstraintSet.CHAIN_PACKED)
                }
        }

        // Initializers run in declaration order, so firstSize, secondSize and isMirror are already
        // set here. This call also forces verticalLayout into existence and writes the ratios and
        // weights that the v1 and v2 clones copy later.
        private val vScale = computeVerticalScale(verticalLayout)
        private val hScale = computeHorizontalScale(horizontalLayout)

        // Scales the taller clip down to the other's height; returns the scale of each clip.
        private fun computeHorizontalScale(set: ConstraintSet): Pair<Float, Float> {
            val firstVideoWidth = firstSize.width
            val firstVideoHeight = firstSize.height
            val secondVideoWidth = secondSize.width
            val secondVideoHeight = secondSize.height

            // The ratios use each thumbnail's pixel width:height, so each view keeps its clip's
            // shape while the weights share out the row.
            set.setDimensionRatio(R.id.video1, "$firstVideoWidth:$firstVideoHeight")
            set.setDimensionRatio(R.id.video2, "$secondVideoWidth:$secondVideoHeight")

            val firstScale: Float
            val secondScale: Float
            // Example: first 1920x1080, second 720x1280. Since 1080 is not above 1280, firstScale
            // is 1 and secondScale is 1080/1280 = 0.84375. The widths become 1920 and 607.5, which
            // gives weights of about 0.760 and 0.240. Equal heights also take the else branch,
            // with both scales at 1.
            val weights = if (firstVideoHeight > secondVideoHeight) {
                firstScale = secondVideoHeight.toFloat() / firstVideoHeight
                val scaleWidth1 = firstVideoWidth * firstScale
                val scaleWidth2 = secondVideoWidth.toFloat()
                secondScale = 1F
                Pair(scaleWidth1 / (scaleWidth1 + scaleWidth2), scaleWidth2 / (scaleWidth1 + scaleWidth2))
            } else {
                firstScale = 1F
                secondScale = firstVideoHeight.toFloat() / secondVideoHeight
                val scaleWidth1 = firstVideoWidth.toFloat()
                val scaleWidth2 = secondVideoWidth * secondScale
                Pair(scaleWidth1 / (scaleWidth1 + scaleWidth2), scaleWidth2 / (scaleWidth1 + scaleWidth2))
            }
            set.setHorizontalWeight(R.id.video1, weights.first)
            set.setHorizontalWeight(R.id.video2, weights.second)

            // The selector is made visible in the base set, so every variant cloned from it shows
            // the selector.
            set.setVisibility(R.id.mode_selector, View.VISIBLE)

            // Flagging the second media, giving video2 a -1 value and showing only the shared mute
            // group and the mirror icon all follow isMirror. That keeps the single-clip
            // mirror UI consistent.
            second.entity.isFlagged = isMirror
            set.setScaleX(R.id.video2, if (isMirror) -1F else 1F)
            // The play-icon flags go onto the views directly, not into the set, so they take
            // effect at construction whichever layout is applied later.
            binding.video1.showPlayIcon = !isMirror
            binding.video2.showPlayIcon = !isMirror
            set.setVisibility(R.id.is_mute1_group, if (isMirror) View.GONE else View.VISIBLE)
            set.setVisibility(R.id.is_mute2_group, if (isMirror) View.GONE else View.VISIBLE)
            set.setVisibility(R.id.is_mute3_group, if (isMirror) View.VISIBLE else View.GONE)
            set.setVisibility(R.id.mirror_icon, if (isMirror) View.VISIBLE else View.GONE)

            return Pair(firstScale, secondScale)
        }

        // Scales the wider clip down to the other's width; returns the scale of each clip.
        private fun computeVerticalScale(set: ConstraintSet): Pair<Float, Float> {
            val firstVideoWidth = firstSize.width
            val firstVideoHeight = firstSize.height
            val secondVideoWidth = secondSize.width
            val secondVideoHeight = secondSize.height

            set.setDimensionRatio(R.id.video1, "$firstVideoWidth:$firstVideoHeight")
            set.setDimensionRatio(R.id.video2, "$secondVideoWidth:$secondVideoHeight")

            val firstScale: Float
            val secondScale: Float
            // Example with the same sizes: 1920 > 720, so firstScale is 720/1920 = 0.375. The
            // heights become 405 and 1280, which gives weights of about 0.240 and 0.760. Equal
            // widths take the else branch, with both scales at 1.
            val weights = if (firstVideoWidth > secondVideoWidth) {
                firstScale = secondVideoWidth.toFloat() / firstVideoWidth
                val scaleHeight1 = firstVideoHeight * firstScale
                val scaleHeight2 = secondVideoHeight.toFloat()
                secondScale = 1F
                Pair(scaleHeight1 / (scaleHeight1 + scaleHeight2), scaleHeight2 / (scaleHeight1 + scaleHeight2))
            } else {
                firstScale = 1F
                secondScale = firstVideoWidth.toFloat() / secondVideoWidth
                val scaleHeight1 = firstVideoHeight.toFloat()
                val scaleHeight2 = secondVideoHeight * secondScale
                Pair(scaleHeight1 / (scaleHeight1 + scaleHeight2), scaleHeight2 / (scaleHeight1 + scaleHeight2))
            }
            set.setVerticalWeight(R.id.video1, weights.first)
            set.setVerticalWeight(R.id.video2, weights.second)

            set.setVisibility(R.id.mode_selector, View.VISIBLE)

            // Both scale passes run at construction and write the same flag and icon values, since
            // each depends only on isMirror.
            second.entity.isFlagged = isMirror
            // Flips video2 vertically when stacked, where the horizontal pass flips it on X
            // instead.
            set.setScaleY(R.id.video2, if (isMirror) -1F else 1F)
            binding.video1.showPlayIcon = !isMirror
            binding.video2.showPlayIcon = !isMirror
            set.setVisibility(R.id.is_mute1_group, if (isMirror) View.GONE else View.VISIBLE)
            set.setVisibility(R.id.is_mute2_group, if (isMirror) View.GONE else View.VISIBLE)
            set.setVisibility(R.id.is_mute3_group, if (isMirror) View.VISIBLE else View.GONE)
            set.setVisibility(R.id.mirror_icon, if (isMirror) View.VISIBLE else View.GONE)

            return Pair(firstScale, secondScale)
        }

        // Updates the toolbar title and the swap icon, then applies the next side-by-side variant.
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

        // index is the slot of the tapped view: 0 for video1 and 1 for video2.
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
                    if (isMirror) {
                        items[0] = newItem
                        items[1] = MergeEntity(twinOf(it).apply { loadMetadata() }, newItem.videoCover)
                    } else {
                        items[index] = newItem
                    }
                    // The fresh binder recomputes scales and layouts from the updated list and
                    // keeps the currently checked direction. Its currentLayout starts null, so the
                    // first layout it applies is a numbered-1 variant.
                    DataBinder(items)
                        .bindViews(mode == UP_DOWN_MODE)
                }
            }
        }

        // Runs the helper's transition only when a layout was already applied; the very first set
        // is applied without one.
        private fun swapDirection(layout: ConstraintSet) {
            logDebug("DataBinder", "swapDirection current:${currentLayout?.mIdString} ${currentLayout?.hashCode()} new:${layout.mIdString} ${layout.hashCode()}")
            currentLayout?.let {
                ViewStateHelper.beginTransition(binding.container)
            }
            currentLayout = layout.also {
                it.applyTo(binding.container)
            }
        }

        private fun applyHorizontalLayout() {
            swapDirection(nextHorizontalLayout())
        }

        private fun applyVerticalLayout() {
            swapDirection(nextVerticalLayout())
        }

        // Called from the radio group's change listener; it picks the direction from the live
        // mode.
        private fun refreshMode() {
            if (mode == UP_DOWN_MODE) showVerticalMode() else showHorizontalMode()
        }

        // Toggling between layouts also carries the order across modes. Coming from verticalLayout2
        // picks horizontalLayout2, so switching mode keeps which clip is first.
        private fun nextHorizontalLayout() = if (currentLayout == horizontalLayout1 || currentLayout == verticalLayout2)
            horizontalLayout2 else horizontalLayout1

        // This mirrors nextHorizontalLayout: horizontalLayout2 maps to verticalLayout2 so the swapped
        // order survives a mode change.
        private fun nextVerticalLayout() = if (currentLayout == verticalLayout1 || currentLayout == horizontalLayout2)
            verticalLayout2 else verticalLayout1

        // isVertical only chooses which radio button gets checked; the resulting change event then
        // applies the layout through refreshMode.
        fun bindViews(isVertical: Boolean) {
            logDebug("DataBinder", "vScale:$vScale hScale:$hScale")

            binding.video1.setImageBitmap(first.videoCover)
            binding.video2.setImageBitmap(second.videoCover)

            // The binder itself is the click listener for all seven views, replacing any earlier
            // binder's listener.
            listOf<View>(binding.video1, binding.video2, binding.isMute1View, binding.isMute2View, binding.isMute3View, binding.swap, binding.save)
                .forEach {
                    it.setOnClickListener(this)
                }
            // Clearing first makes the following isChecked = true count as a change even when that
            // button was already checked, so a rebuilt binder still applies its layout.
            binding.modeSelector.clearCheck()
            binding.modeSelector.setOnCheckedChangeListener(::onModeGroupChecked)
            (if (isVertical) binding.modeVertical else binding.modeHorizontal).isChecked = true
        }

        // Ignores group and id, because mode re-reads the checked button.
        private fun onModeGroupChecked(group: RadioGroup, id: Int) = refreshMode()

        override fun onClick(v: View?) {
            when(v?.id) {
                R.id.save -> {
                    // Writes each clip's scale for the current direction into its speed field.
                    // With the example sizes side by side, that is 1 for the first clip and
                    // 0.84375 for the second.
                    val scale = if (mode == UP_DOWN_MODE) vScale else hScale
                    first.entity.speed = scale.first
                    second.entity.speed = scale.second
                    // Order of the merge list: video1 is first only in the two layouts numbered 1;
                    // any other layout, including none applied yet, puts the second clip first.
                    performMerge(if (currentLayout == verticalLayout1 || currentLayout == horizontalLayout1)
                        listOf(first.entity, second.entity) else listOf(second.entity, first.entity))
                }
                // Toggles between the two ordered variants of the current direction.
                R.id.swap -> {
                    if (mode == UP_DOWN_MODE) applyVerticalLayout() else applyHorizontalLayout()
                }
                // isSelected holds each entity's mute state, and the checkbox mirrors it.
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
                    // Both entities take the negation of the first one's state, so they end up
                    // equal even if they differed before.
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

    /**
     * Reads the starting direction from saved state under key_type, defaulting to vertical when
     * absent; it is read once, when the ViewModel is created.
     */
    class ModeViewModel(
        stateHandle: SavedStateHandle,
    ) : BaseMergerActivity.BaseMergerVM(stateHandle) {
        val isVertical: Boolean = stateHandle.get<Boolean>("key_type") ?: true
    }
}
