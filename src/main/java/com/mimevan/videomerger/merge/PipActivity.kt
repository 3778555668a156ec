/*
 * Sets up a picture-in-picture merge screen for two clips, with the first loaded entity as the
 * main preview and the second as the overlay. The overlay's thumbnail and aspect ratio size the
 * PipView. Once data loads inside the lifecycle coroutine, the swap, replace and audio handlers
 * change the shared entities list in place, then call renderPair, which resets selection and
 * redraws from positions 0 and 1. PipView's setup callback keeps the latest crop rect on the
 * view's tag. The save handler reads that rect back, rounds it outward and passes it with both
 * entities to performMerge.
 */
package com.mimevan.videomerger.merge

import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.lifecycleScope
import com.mimevan.videomerger.R
import com.mimevan.videomerger.util.fitSize
import app.util.createRoundedColorDrawable
import app.util.getColorCompat
import app.util.gradientOf
import app.util.lazyNone
import app.binding.PipBinding
import app.merge.MergeMode
import java.util.Collections

class PipActivity : BaseMergerActivity() {

    override val mode: MergeMode = MergeMode.PIP_MODE

    override val viewModel: PipViewModel by viewModels()

    private val binding: PipBinding by lazyNone {
        PipBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        lifecycleScope.launchWhenCreated {
            val entities = loadData()
            // Positions 0 and 1 are read directly, so loadData must return at least two entries.
            renderPair(binding, entities[0], entities[1])

            binding.swap.setOnClickListener {
                // Swapping in place keeps every later handler, which indexes this same list, in
                // step with the new order.
                Collections.swap(entities, 0, 1)
                renderPair(binding, entities[0], entities[1])
            }
            binding.save.setOnClickListener {
                // The crop region is stored on the view's tag by the setup callback, which reports
                // the overlay's rect once the view is set up and again each time the overlay is moved.
                val region = binding.pipView.tag as? RectF
                // roundOut widens the rect to whole pixels, so RectF(10.2, 5.7, 100.4, 80.1)
                // becomes Rect(10, 5, 101, 81); if no rect has been stored yet, null is passed.
                performMerge(entities.map { e -> e.entity }, region?.let { Rect().apply { it.roundOut(this) } })
            }
            binding.pipView.setOnClickedListener { target ->
                when (target) {
                    is PipView.ClickTarget.ToggleAudio -> {
                        if (target.first) {
                            entities[0].entity.isSelected = !entities[0].entity.isSelected
                        } else {
                            val selected = entities[1].entity.isSelected
                            entities[1].entity.isSelected = !selected
                            // Only the overlay's toggle is mirrored on the isMute2 box, which gets
                            // the entity's new isSelected value.
                            binding.isMute2.isChecked = !selected
                        }
                    }
                    is PipView.ClickTarget.PreviewVideo -> {
                        val idx = if (target.first) 0 else 1
                        pickSingleItem { newEntity ->
                            newEntity.loadMetadata()
                            entities[idx] = BaseMergerActivity.MergeEntity(newEntity)
                            renderPair(binding, entities[0], entities[1])
                        }
                    }
                }
            }
        }
        // This runs right away rather than inside the coroutine, giving save a rounded gradient of
        // the two primary colors with a 20f radius.
        binding.save.background = createRoundedColorDrawable(gradientOf(
            getColorCompat(R.color.colorPrimary),
            getColorCompat(R.color.colorPrimaryDark)), 20f)
    }

    private fun renderPair(
        binding: PipBinding,
        mainEntity: BaseMergerActivity.MergeEntity,
        overlayEntity: BaseMergerActivity.MergeEntity
    ) {
        val mainMedia = mainEntity.entity
        val overlayMedia = overlayEntity.entity
        val overlayThumb = overlayEntity.videoCover

        // Selection is reset on both entities at every render, including after a swap or a
        // replacement, and the overlay's mute box with it.
        mainMedia.isSelected = false
        overlayMedia.isSelected = false
        binding.isMute2.isChecked = false

        binding.thumbnail.setImageBitmap(overlayThumb)
        val thumbSize = overlayMedia.thumbSize
        with(binding.videoLayout) {
            fun update() {
                // The ratio comes from the overlay thumbnail, so 1920x1080 gives about 1.78; if
                // fitSize returns null, nothing is set up for this render.
                val (pw, ph) = binding.videoContainer.fitSize(thumbSize.width * 1.0f / thumbSize.height, width, height, false) ?: return
                // The third argument is thumbnail pixels per view pixel, so a 1920-wide thumbnail
                // fitted to 640 gives 3.0.
                binding.pipView.setup(pw, ph, thumbSize.width.toFloat() / pw) { cropRectF ->
                    binding.pipView.tag = cropRectF
                }
                binding.pipView.setPreviewSource(mainEntity)
            }
            // Wait for the first layout pass when the container has no size yet.
            if (!isLaidOut || isLayoutRequested) {
                addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View, left: Int, top: Int, right: Int,
                        bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removing the listener first makes update run only once, on the first
                        // layout change after this render.
                        removeOnLayoutChangeListener(this)
                        update()
                    }
                })
            } else {
                update()
            }
        }
    }

    class PipViewModel(stateHandle: SavedStateHandle, ): BaseMergerActivity.BaseMergerVM(stateHandle)
}
