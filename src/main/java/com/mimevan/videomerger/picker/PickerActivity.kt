/*
 * Lets the user browse media grouped by directory and open one item, either by tapping it in a
 * detail grid or by using the system picker button. A ShowData state from the view model is
 * grouped by directory name, each group gets a total size, and the groups go to the directory
 * list. Tapping a directory calls showDetails, which fills the grid and slides it up; Back slides
 * it down again through hideDetails. Both steps report through viewModel.setActive whether the
 * grid is open, and any chosen entity goes to the view model as an OpenTarget action.
 */
package com.mimevan.videomerger.picker

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import app.binding.PickerBinding
import app.picker.MediaAdapter
import app.picker.MediaEntity
import app.picker.PickerAction
import app.picker.PickerState
import app.picker.PickerViewModel
import app.util.GradientBuilder
import app.util.formatSize
import app.util.showFailureToast
import app.util.asFileSize
import com.mimevan.videomerger.R
import com.mimevan.videomerger.util.pickMedia
import app.util.ViewStateHelper
import app.base.BaseActivity

class PickerActivity : BaseActivity() {

    /**
     * Scoped to this activity; its type decides the picker mode and the kind of entity built from
     * a picked uri.
     */
    private val viewModel by viewModels<PickerViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = PickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupViews(binding)
    }

    private fun setupViews(binding: PickerBinding) {

        // Only ShowData rebuilds the directory list; Loading and any other state leave the current
        // screen untouched.
        viewModel.pageState.observe(this) { state ->
            when (state) {
                PickerState.Loading -> Unit
                is PickerState.ShowData -> {
                    // Split the data by album (directory) name.
                    val dirNameMap = mutableMapOf<String, MutableList<MediaEntity>>()

                    // mutableMapOf keeps insertion order, so directories appear in the order their
                    // first item appears: items in A, B, A give A=[1,3], B=[2].
                    state.data.forEach { item ->
                        val dirName = item.dirName

                        dirNameMap.getOrPut(dirName) { mutableListOf() }.add(item)
                    }

                    // Total the size of each directory.
                    val newDataList = dirNameMap.map { entry ->
                        val (dirName, list) = entry

                        // Byte sizes are summed per directory before formatting, so the label
                        // covers every item in the group; the Triple shape (name, label, items) is
                        // what setDirectories expects.
                        val totalSize = list.sumOf { entity ->
                            entity.byteSize
                        }.asFileSize()

                        Triple(dirName, totalSize.formatSize(), list)
                    }

                    // Show each directory as a row.
                    binding.dirRecyclerView.setDirectories(
                        host = this,
                        dataList = newDataList
                    ) { detail ->
                        showDetails(binding, detail)
                    }
                }
                else -> Unit
            }
        }

        binding.picker.background = GradientBuilder.createGradientDrawable(
            color1 = getColor(R.color.colorPrimary),
            color2 = getColor(R.color.colorPrimaryDark),
            radius = 4
        )

        binding.picker.setOnClickListener {
            // The flag is true only when the view model's type equals TYPE_PHOTO; a null uri or a
            // failed entity build both lead to the failure toast.
            pickMedia(viewModel.type == TYPE_PHOTO) { uri ->
                val entity = uri?.let { MediaEntity.createFromUri(uri, viewModel.type) }

                if (entity == null) {
                    showFailureToast()
                } else {
                    selectVideo(entity)
                }
            }
        }

        binding.recyclerView.run {
            // Hiding moves the grid down by its own height, which is only known after layout, so
            // it waits for the first layout if that hasn't happened yet.
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                hideDetails(binding, false)
            } else {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                        // Removed first so the listener fires once and later layouts don't hide an
                        // open grid again.
                        v.removeOnLayoutChangeListener(this)
                        hideDetails(binding, false)
                    }
                })
            }
        }
    }

    private fun hideDetails(binding: PickerBinding, animate: Boolean = true) {
        // A 600 px tall grid is moved 600 px down, which puts it just past its normal bottom edge.
        val translationY = binding.recyclerView.height.toFloat()

        if (animate) {
            // The subtitle is cleared only once the slide ends, so it stays visible while the grid
            // moves.
            binding.recyclerView.animate()
                .withEndAction {
                    binding.toolbar.run {
                        subtitle = ""
                        ViewStateHelper.refreshView(this)
                    }
                }
                .translationY(translationY)
                .start()
        } else {
            // The setup path skips animation so the grid starts hidden without a visible slide.
            binding.recyclerView.run {
                setTranslationY(translationY)
            }
            binding.toolbar.subtitle = ""
        }

        viewModel.setActive(false)
    }

    private fun selectVideo(entity: MediaEntity) {
        viewModel.dispatch(PickerAction.OpenTarget(this, entity))
    }

    private fun showDetails(
        binding: PickerBinding,
        detail: Pair<String, List<MediaEntity>>
    ) {
        binding.recyclerView.run {
            val list = detail.second

            // Later opens reuse the existing adapter; only the first open creates it, attaches the
            // click listener and sets a 4-column grid.
            val adapter = adapter as? MediaAdapter ?: MediaAdapter().also {
                it.setOnItemClickListener { _, _, position ->
                    selectVideo(it.getItem(position))
                }
            }.also {
                layoutManager = GridLayoutManager(this@PickerActivity, 4)
                setAdapter(it)
            }

            // The list is copied because setList takes a mutable list, and the directory list
            // keeps the original.
            adapter.setList(list.toMutableList())

            // Sliding back to zero undoes hideDetails; the directory name is shown as subtitle
            // only after the slide ends.
            animate()
                .withEndAction {
                    binding.toolbar.run {
                        subtitle = detail.first
                        ViewStateHelper.refreshView(this)
                    }
                }
                .translationY(0F)
                .start()
        }

        viewModel.setActive(true)

        // Tied to this activity's lifecycle; on Back it hides the grid and removes itself, so a
        // later Back goes to the next handler.
        onBackPressedDispatcher.addCallback(
            this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    hideDetails(binding)
                    remove()
                }
            }
        )
    }

    companion object {
        const val TYPE_PHOTO: Int = 2
    }

}
