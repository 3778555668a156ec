/*
 * An adapter backs the reorderable list of clips to merge, using BaseQuickAdapter and its
 * draggable module. Each row shows a thumbnail, the clip's dimensions and duration, and a mute
 * checkbox bound to the item's isSelected flag. Child clicks delete a row, replace its media
 * through the host's picker or toggle mute, and each change in item count tells the host whether
 * merging is possible. attachDragHelper must be called with the list's RecyclerView to enable
 * dragging by the handle.
 */
package app.merge

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import app.picker.MediaEntity
import app.picker.formatDuration
import app.picker.loadThumbnail
import app.util.SpannableText
import app.util.createRoundedRectDrawable
import app.util.dpToPxRounded
import app.util.getStringFormatted
import app.util.showToast
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mimevan.videomerger.R
import com.mimevan.videomerger.merge.SequenceActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.chad.library.adapter.base.module.BaseDraggableModule
import com.chad.library.adapter.base.module.DraggableModule

class SequenceAdapter(private val host: SequenceActivity, dataArray: MutableList<MediaEntity>) :
    BaseQuickAdapter<MediaEntity, BaseViewHolder>(
        R.layout.item_sequence,
        dataArray
    ), OnItemChildClickListener, OnItemDragListener, DraggableModule {
    private fun updateHostControls() {
        // The host's button is enabled only when there are two or more rows.
        host.setButtonEnabled(itemCount > 1)
    }

    /**
     * One drawable instance is shared by every row that is not being dragged.
     */
    private val defaultBackground: GradientDrawable = createRoundedRectDrawable(0xFFEEEEEE.toInt(), 4f)

    init {
        addChildClickViewIds(R.id.delete, R.id.thumbnail, R.id.is_mute)
        setOnItemChildClickListener(this)
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        when (view.id) {
            R.id.delete -> {
                removeAt(position)
                updateHostControls()
            }

            // The picked entity replaces the item at the clicked position, keeping its place in
            // the sequence.
            R.id.thumbnail -> host.pickSingleItem { setData(position, it) }

            R.id.is_mute -> {
                // isSelected serves as the mute flag. The row is redrawn so that convert updates
                // the checkbox from it.
                getItem(position).apply {
                    isSelected = !isSelected
                    notifyItemChanged(position)
                }
            }
        }
    }

    override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        // The highlight is set on the dragged row's own view; notifying a change here would
        // replace that row at the next layout and end the drag.
        viewHolder?.itemView?.setBackground(createHighlightBackground())
    }

    override fun onItemDragMoving(
        from: RecyclerView.ViewHolder?,
        fromPosition: Int,
        to: RecyclerView.ViewHolder?,
        toPosition: Int
    ) {
    }

    override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        viewHolder?.itemView?.setBackground(defaultBackground)
    }

    fun pickAndAddItem() {
        host.pickSingleItem {
            // The limit is checked after picking, so a pick made with ten clips already listed is
            // discarded with a toast instead of being added.
            if (itemCount >= 10) {
                showToast(getStringFormatted(R.string.choose_max, 10))
                return@pickSingleItem
            }
            this@SequenceAdapter.addData(it)
            updateHostControls()
        }
    }

    fun attachDragHelper(recyclerView: RecyclerView): BaseDraggableModule {
        return draggableModule.apply {
            isDragEnabled = true
            toggleViewId = R.id.drag
            // A drag starts only from the view with id drag, not from a long press on the row.
            isDragOnLongPressEnabled = false
            setOnItemDragListener(this@SequenceAdapter)
            // 3 combines ItemTouchHelper's UP (1) and DOWN (2) flags, so rows move only
            // vertically.
            itemTouchHelperCallback.setDragMoveFlags(3)
            attachToRecyclerView(recyclerView)
        }
    }

    private val thumbnailSize: Int = 72.dpToPxRounded()

    override fun convert(holder: BaseViewHolder, item: MediaEntity) {
        // Rows are recycled, so the default background is reset here in case the view last showed
        // a drag highlight.
        holder.itemView.background = defaultBackground
        item.loadThumbnail(holder.getView(R.id.thumbnail), thumbnailSize)

        val thumbSize = item.thumbSize
        val width = thumbSize.width
        val height = thumbSize.height
        // For example, a 1920 by 1080 thumbSize gives "1920×1080", followed by the duration in
        // smaller grey text when formatDuration returns one.
        val text = SpannableText.of((width).toString() + "×" + (height).toString())

        item.formatDuration()?.let {
            text.append(it) { range ->
                range.setTextSize(11f)
                range.setColor(Color.GRAY)
            }
        }
        text.into(holder.getView(cn.jzvd.R.id.info))

        val isMuteView = holder.getView<CheckBox>(R.id.is_mute_view)
        // The checkbox only displays state; its checked value always comes from the item, which
        // the is_mute click toggles.
        isMuteView.isChecked = item.isSelected
    }

    private fun createHighlightBackground(): GradientDrawable {
        return createRoundedRectDrawable(0xFFFFFFFF.toInt(), 4f)
    }
}
