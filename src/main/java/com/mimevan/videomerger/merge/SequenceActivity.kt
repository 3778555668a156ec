/*
 * Shows the loaded clips as a vertical list that can be reordered by dragging, for a sequential
 * merge, and sends the adapter's current order to performMerge on save. The MediaEntity list built
 * from loadData is handed to SequenceAdapter, and both the drag helper and the toolbar's add item
 * act on the adapter. For that reason the save handler reads adapter.data rather than the local
 * list.
 */
package com.mimevan.videomerger.merge

import android.graphics.Rect
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mimevan.videomerger.R
import app.util.dpToPxRounded
import app.util.lazyNone
import app.binding.SequenceBinding
import app.picker.MediaEntity
import app.merge.MergeMode
import app.merge.SequenceAdapter

class SequenceActivity : BaseMergerActivity() {

    override val mode: MergeMode = MergeMode.SEQUENCE_MODE

    override val viewModel: SequenceViewModel by viewModels()

    private val binding: SequenceBinding by lazyNone {
        SequenceBinding.inflate(layoutInflater)
    }

    /**
     * Public so that code holding this activity can switch the save button on or off.
     */
    fun setButtonEnabled(enabled: Boolean) {
        binding.save.isEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        lifecycleScope.launchWhenCreated {
            val entities = loadData().mapTo(ArrayList<MediaEntity>()) { it.entity }

            val adapter = SequenceAdapter(this@SequenceActivity, entities)
            binding.recyclerView.layoutManager = LinearLayoutManager(this@SequenceActivity, RecyclerView.VERTICAL, false)
            binding.recyclerView.addItemDecoration(object: RecyclerView.ItemDecoration() {
                private val space = 8.dpToPxRounded()
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Sets left, top and right to space (8dp) and bottom to 0, so each row is
                    // padded on three sides and stacked rows are separated by a single 8dp gap.
                    outRect[space, space, space] = 0
                }
            })
            adapter.attachDragHelper(binding.recyclerView)
            binding.recyclerView.adapter = adapter

            // The add item reuses the app name string as its title, and SHOW_AS_ACTION_ALWAYS
            // keeps it in the toolbar rather than the overflow menu.
            val addMenu = binding.toolbar.menu.add(R.string.app_name)
            addMenu.setIcon(R.drawable.ic_baseline_add_24)
            addMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            addMenu.setOnMenuItemClickListener {
                adapter.pickAndAddItem()
                true
            }

            binding.save.setOnClickListener {
                // No crop rect is passed here, unlike the picture-in-picture save.
                performMerge(adapter.data)
            }
        }
    }

    class SequenceViewModel(stateHandle: SavedStateHandle, ): BaseMergerActivity.BaseMergerVM(stateHandle)
}
