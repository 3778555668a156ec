/*
 * Lets the user choose video clips, either from device media grouped into folders or through the
 * document picker, and passes them as an ordered array to another screen. The view model's page
 * state fills the folder list, and choosing a folder shows that folder's grid. Every selection
 * change goes through onItemToggled, which enforces the maximum and then calls renderSelection to
 * rebuild the thumbnail strip and the confirm button's state. confirm checks the minimum, starts
 * the target named by the incoming key_data and finishes this screen.
 */
package com.mimevan.videomerger.picker

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import app.base.BaseActivity
import app.binding.MultiPickerBinding
import app.picker.MediaEntity
import app.picker.PickerAdapter
import app.picker.PickerState
import app.picker.PickerViewModel
import app.picker.loadThumbnail
import app.picker.startTarget
import app.util.asFileSize
import app.util.dpToPxRounded
import app.util.formatSize
import app.util.getStringFormatted
import app.util.showToast
import com.mimevan.videomerger.R
import com.mimevan.videomerger.util.openDocuments

/**
 * Picks between key_min_count and key_max_count clips, folder by folder, and hands them as an
 * array under key_data to the editor that key_data names.
 */
class MultiPickerActivity : BaseActivity() {

    private val viewModel by viewModels<PickerViewModel>()
    /**
     * Insertion order is kept, so the array sent by confirm follows the order in which clips were
     * picked. The adapter receives this same set in onCreate.
     */
    private val selectedItems = LinkedHashSet<MediaEntity>()
    /**
     * Both limits are read on first use. Without the extras the minimum is 1 and the maximum is
     * Int.MAX_VALUE, which in practice means no limit.
     */
    private val minCount by lazy { intent.getIntExtra("key_min_count", 1) }
    private val maxCount by lazy { intent.getIntExtra("key_max_count", Int.MAX_VALUE) }
    private lateinit var binding: MultiPickerBinding
    private lateinit var adapter: PickerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // The shared view model reads the media type; the modes that open this screen want videos.
        if (!intent.hasExtra("key_type")) intent.putExtra("key_type", 1)
        super.onCreate(savedInstanceState)
        binding = MultiPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        adapter = PickerAdapter(this, selectedItems)
        binding.recyclerView.layoutManager = GridLayoutManager(this, 4)
        binding.recyclerView.adapter = adapter
        // The grid stays hidden until showFolder is called, so the folder list is what shows
        // first.
        binding.recyclerView.visibility = View.GONE

        viewModel.pageState.observe(this) { state ->
            if (state is PickerState.ShowData) {
                // Each triple holds the folder name, the folder's summed byte size as a formatted
                // label, and its entries. For example, clips of 1000 and 3000 bytes in one folder
                // give a single triple whose label is formatted from 4000.
                val folders = state.data.groupBy { it.dirName }.map { (dirName, list) ->
                    Triple(dirName, list.sumOf { it.byteSize }.asFileSize().formatSize(), list)
                }
                binding.dirRecyclerView.setDirectories(this, folders) { showFolder(it) }
            }
        }
        binding.picker.setOnClickListener {
            // Uris that cannot be turned into entities of the view model's type are dropped, and a
            // null result adds nothing. Clips that are already selected are skipped, because
            // passing them through would not add them again. Position -1 marks clips that are not
            // in the grid. Once the maximum is reached, each further clip only shows the toast.
            openDocuments(arrayOf("video/mp4")) { uris ->
                uris?.mapNotNull { MediaEntity.createFromUri(it, viewModel.type) }?.forEach {
                    if (it !in selectedItems) onItemToggled(false, it, -1)
                }
            }
        }
        binding.confirm.setOnClickListener { confirm() }
        // Called once at start so that the confirm button already reflects the minimum before any
        // pick.
        renderSelection()
    }

    private fun showFolder(folder: Pair<String, List<MediaEntity>>) {
        binding.toolbar.subtitle = folder.first
        adapter.setList(folder.second.toMutableList())
        binding.recyclerView.visibility = View.VISIBLE
        // The callback removes itself on the first Back, so that Back returns from the grid to the
        // folder list. A later Back reaches the dispatcher's other handlers.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                binding.recyclerView.visibility = View.GONE
                binding.toolbar.subtitle = ""
                remove()
            }
        })
    }

    /**
     * A click on [item] at [position]: it leaves the selection when [wasChecked], else joins it
     * unless the maximum is reached. [onAccepted] runs only when the change is made.
     */
    fun onItemToggled(wasChecked: Boolean, item: MediaEntity, position: Int, onAccepted: (() -> Unit)? = null) {
        if (wasChecked) {
            selectedItems.remove(item)
        } else {
            // At the maximum the click is refused: neither onAccepted nor the redraw runs. For
            // example, with key_max_count 3 and three clips chosen, a fourth click only shows the
            // toast.
            if (selectedItems.size >= maxCount) {
                showToast(getStringFormatted(R.string.choose_max, maxCount))
                return
            }
            selectedItems.add(item)
        }
        // onAccepted runs only after the set has actually changed, and before the strip is
        // redrawn.
        onAccepted?.invoke()
        renderSelection()
    }

    private fun renderSelection() {
        // The strip is rebuilt from scratch on every change, in selection order.
        binding.selected.removeAllViews()
        val size = 64.dpToPxRounded()
        selectedItems.forEach { item ->
            binding.selected.addView(ImageView(this).apply {
                setPadding(4, 4, 4, 4)
                item.loadThumbnail(this, size)
                // indexOf returns -1 when the clip is not in the list the adapter currently shows,
                // for example a clip added through the document picker.
                setOnClickListener { adapter.toggleItem(item, adapter.data.indexOf(item)) }
            }, size, size)
        }
        // For example, with key_min_count 2 and one clip chosen, the button is disabled and dimmed
        // to 0.4.
        val enough = selectedItems.size >= minCount
        binding.confirm.isEnabled = enough
        binding.confirm.alpha = if (enough) 1f else 0.4f
    }

    private fun confirm() {
        // The minimum is checked again here, with a toast, in addition to the button being
        // disabled.
        if (selectedItems.size < minCount) {
            showToast(getStringFormatted(R.string.choose_min, minCount))
            return
        }
        // If key_data does not name a target, nothing starts and the screen stays open.
        val target = intent.getStringExtra("key_data") ?: return
        startTarget(target, Intent().putExtra("key_data", selectedItems.toTypedArray()))
        finish()
    }
}
