/*
 * Shows two loaded videos stacked top and bottom, lets the user toggle audio per clip and swap
 * their order, and starts a merge. In onCreate a lifecycle coroutine loads the list, sizes both
 * covers once the content frame has been laid out, and wires one shared click listener.
 * applyLayout rewrites both views' constraints so the other view sits on top. The list, the two
 * layout params and the sameOrientation flag are captured by those closures, so swaps and mute
 * toggles act on the same items that are later passed to performMerge.
 */
package com.mimevan.videomerger.merge

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.lifecycleScope
import app.binding.VerticalBinding
import app.util.GradientBuilder
import app.util.createRoundedColorDrawable
import app.util.getColorCompat
import app.util.lazyNone
import com.mimevan.videomerger.R
import app.merge.MergeMode
import app.util.ViewStateHelper
import java.util.Collections

class VerticalActivity : BaseMergerActivity() {

    private val binding by lazyNone { VerticalBinding.inflate(layoutInflater) }
    override val mode = MergeMode.UP_DOWN_MODE
    override val viewModel by viewModels<VerticalViewModel>()

    /**
     * Adds nothing to the base view model beyond giving viewModels a concrete type for this
     * screen, with the saved state handle passed through.
     */
    class VerticalViewModel(stateHandle: SavedStateHandle) : BaseMergerActivity.BaseMergerVM(stateHandle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        lifecycleScope.launchWhenCreated {
            val list = loadData()

            val p1 = binding.video1.layoutParams as ConstraintLayout.LayoutParams
            val p2 = binding.video2.layoutParams as ConstraintLayout.LayoutParams
            // Only the first two loaded items are used, and indexing throws if loadData returns
            // fewer than two.
            val data1 = list[0]
            val data2 = list[1]
            val srcSize1 = data1.entity.thumbSize
            val srcSize2 = data2.entity.thumbSize
            // Portrait means height > width. For example, 1080x1920 and 720x1280 give true, while
            // 1920x1080 and 720x1280 give false. A square thumb counts as not portrait.
            val sameOrientation = data1.entity.thumbSize.run { height > width } == data2.entity.thumbSize.run { height > width }
            // When both clips share an orientation, the second preview is mirrored vertically and
            // its entity is flagged. The two per-clip mute toggles also give way to the single
            // shared one, isMute3.
            if (sameOrientation) {
                binding.video2.scaleY = -1f
                data2.entity.isFlagged = true
                binding.isMute1.isVisible = false
                binding.isMute2.isVisible = false
                binding.isMute3.isVisible = true
            }
            // Dimension ratios keep each cover's aspect, and the weights split the frame by source
            // height. For example, heights 1920 and 1280 give 0.6 and 0.4. The block ends with an
            // unanimated applyLayout, which flips whatever order the layout started in.
            val applyParamsAndBitmap = {
                p1.dimensionRatio = "${srcSize1.width}:${srcSize1.height}"
                p2.dimensionRatio = "${srcSize2.width}:${srcSize2.height}"
                p1.verticalWeight = srcSize1.height * 1f / (srcSize1.height + srcSize2.height)
                p2.verticalWeight = srcSize2.height * 1f / (srcSize1.height + srcSize2.height)

                binding.video1.setImageBitmap(data1.videoCover)
                binding.video2.setImageBitmap(data2.videoCover)
                applyLayout(p1, p2, false)
            }


            // Constraints are applied right away only if the frame already has bounds and no
            // layout is pending. Otherwise the work waits for the next layout pass.
            if (ViewCompat.isLaidOut(binding.contentFrame) && !binding.contentFrame.isLayoutRequested) {
                applyParamsAndBitmap()
            } else {
                binding.contentFrame.addOnLayoutChangeListener(object :
                    View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener is removed before the setup runs so the setup happens once,
                        // not on every later layout change.
                        v.removeOnLayoutChangeListener(this)
                        applyParamsAndBitmap()
                    }
                })
            }

            // One listener serves all four views, dispatching on view id.
            val onClickListener: (View) -> Unit = {
                when (it.id) {
                    R.id.video1 -> {
                        // The new value is the inverse of this entity's own flag. In shared mode
                        // it is copied to the other entity, so tapping either cover keeps both
                        // entities and isMute3 in step.
                        val muted = !data1.entity.isSelected
                        data1.entity.isSelected = muted
                        if (sameOrientation) {
                            data2.entity.isSelected = muted
                            binding.isMute3.isChecked = muted
                        } else {
                            binding.isMute1.isChecked = muted
                        }
                    }

                    R.id.video2 -> {
                        val muted = !data2.entity.isSelected
                        data2.entity.isSelected = muted
                        if (sameOrientation) {
                            data1.entity.isSelected = muted
                            binding.isMute3.isChecked = muted
                        } else {
                            binding.isMute2.isChecked = muted
                        }
                    }

                    R.id.swap -> {
                        // Only the list order changes. data1 and data2 still point at the same
                        // items, so mute taps keep acting on the same covers, while performMerge
                        // receives the swapped order.
                        Collections.swap(list, 0, 1)
                        applyLayout(p1, p2, true)
                    }

                    R.id.save -> {
                        performMerge(list.map { it.entity })
                    }
                }
            }

            binding.video1.setOnClickListener(onClickListener)
            binding.video2.setOnClickListener(onClickListener)
            binding.swap.setOnClickListener(onClickListener)
            binding.save.setOnClickListener(onClickListener)
        }
        // The save button background is a rounded drawable built from a color state list of the
        // primary and dark primary colors, with radius 20.
        binding.save.background = createRoundedColorDrawable(
            GradientBuilder.colorStateList(
                getColorCompat(R.color.colorPrimary),
                getColorCompat(R.color.colorPrimaryDark)
            ), radius = 20f
        )
    }

    // Flips the vertical order of the two videos inside the content frame.
    private fun applyLayout(
        p1: ConstraintLayout.LayoutParams,
        p2: ConstraintLayout.LayoutParams,
        animate: Boolean
    ) {
        // The current top view is found by its topToTop anchor. Opposite anchors are reset to
        // UNSET so constraints from the previous order cannot conflict. The new top view gets
        // MATCH_CONSTRAINT_PERCENT height and the bottom view gets -1.
        if (p1.topToTop == R.id.content_frame) {
            p2.apply {
                topToBottom = ConstraintLayout.LayoutParams.UNSET
                bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                topToTop = R.id.content_frame
                bottomToTop = R.id.video1
                matchConstraintDefaultHeight = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT
            }
            p1.apply {
                topToTop = ConstraintLayout.LayoutParams.UNSET
                bottomToTop = ConstraintLayout.LayoutParams.UNSET
                topToBottom = R.id.video2
                bottomToBottom = R.id.content_frame
                matchConstraintDefaultHeight = -1
            }
        } else {
            p1.apply {
                topToBottom = ConstraintLayout.LayoutParams.UNSET
                bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                topToTop = R.id.content_frame
                bottomToTop = R.id.video2
                matchConstraintDefaultHeight = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT
            }
            p2.apply {
                topToTop = ConstraintLayout.LayoutParams.UNSET
                bottomToTop = ConstraintLayout.LayoutParams.UNSET
                topToBottom = R.id.video1
                bottomToBottom = R.id.content_frame
                matchConstraintDefaultHeight = -1
            }
        }
        // ViewStateHelper.refresh runs only for swaps, not for the first placement.
        if (animate) {
            ViewStateHelper.refresh(binding.container)
        }
        // Reassigning the params makes each view request a new layout with the edited constraints.
        binding.video1.layoutParams = p1
        binding.video2.layoutParams = p2
    }
}
