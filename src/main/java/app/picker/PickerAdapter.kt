/*
 * Binds media entities into a grid of square cells, four per row. Items found in selectedItems
 * show a checked box and a tinted overlay. A tap is passed to the activity's onItemToggled along
 * with a callback that flips the box and the overlay, so the cell changes only when the activity
 * runs that callback. toggleItem lets the activity toggle an item from code, through the visible
 * cell when there is one.
 */
package app.picker

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import app.util.createRoundedRectDrawable
import app.util.dpToPxRounded
import app.util.lazyNone
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mimevan.videomerger.R
import com.mimevan.videomerger.picker.MultiPickerActivity
import app.core.AppContext

class PickerAdapter(
    private val pickerActivity: MultiPickerActivity,
    private val selectedItems: Set<MediaEntity>
) : BaseQuickAdapter<MediaEntity, BaseViewHolder>(R.layout.item_multi_picker), OnItemClickListener {

    private val columnCount = 4
    private val itemSpacing = 8.dpToPxRounded()
    /**
     * Computed once, on first use, so the RecyclerView must already be laid out; with a width of
     * 1088 px and 16 px spacing, each cell is (1088 - 16) / 4 = 268 px.
     */
    private val itemSize by lazyNone {
        (recyclerView.width - itemSpacing) / columnCount
    }

    /**
     * One drawable is shared by every selected cell: the primary colour at alpha 200 of 255.
     */
    private val selectedOverlay = createRoundedRectDrawable(
        ColorUtils.setAlphaComponent(AppContext.context.getColor(R.color.colorPrimary), 200),
        4f
    )

    init {
        setOnItemClickListener(this)
    }

    private fun createDimBackground(): GradientDrawable {
        return createRoundedRectDrawable(0x99000000.toInt(), 4f)
    }

    private fun isSubtitleMatch(item: MediaEntity): Boolean {
        // Compares the item's directory name with the toolbar subtitle text.
        return item.dirName == pickerActivity.findViewById<Toolbar>(R.id.toolbar)?.subtitle?.toString()
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val item = getItem(position)
        val checkBox = view.findViewById<CheckBox>(R.id.checkbox)
        val thumbnail = view.findViewById<ImageView>(R.id.thumbnail)
        // The state is read before the callback so that both the flip and the value passed to the
        // activity use the state from before the click.
        val wasChecked = checkBox.isChecked
        pickerActivity.onItemToggled(wasChecked, item, position) {
            checkBox.isChecked = !wasChecked
            thumbnail.foreground = if (checkBox.isChecked) selectedOverlay else null
        }
    }

    override fun convert(holder: BaseViewHolder, item: MediaEntity) {
        holder.getView<TextView>(R.id.size).apply {
            text = item.getSizeText()
            background = createDimBackground()
        }
        // Selection is set again on every bind because a recycled view still holds the last item's
        // checkbox state and foreground.
        val isSelected = selectedItems.contains(item)
        holder.getView<CheckBox>(R.id.checkbox).isChecked = isSelected
        val thumbnail = holder.getView<ImageView>(R.id.thumbnail)
        thumbnail.foreground = if (isSelected) selectedOverlay else null
        item.loadThumbnail(thumbnail, itemSize)
        item.formatDuration()?.let {
            holder.setText(R.id.duration, it)
        }
    }

    fun toggleItem(item: MediaEntity, position: Int) {
        if (position >= 0 && isSubtitleMatch(item)) {
            // Toggle through the visible cell; otherwise refresh the whole list afterwards
            val holder = recyclerView.findViewHolderForLayoutPosition(position)
            holder?.itemView?.let { onItemClick(this, it, position) }
                ?: pickerActivity.onItemToggled(true, item, position) { notifyDataSetChanged() }
        } else {
            // Here the item is reported with no UI callback.
            pickerActivity.onItemToggled(true, item, position)
        }
    }

    override fun createBaseViewHolder(view: View): BaseViewHolder {
        // Each cell is made an itemSize square. Half the spacing on every side gives a full
        // itemSpacing between neighbours: 8 + 8 = 16 px.
        view.layoutParams.apply {
            width = itemSize
            height = itemSize
        }
        val padding = itemSpacing / 2
        view.setPadding(padding, padding, padding, padding)
        return super.createBaseViewHolder(view)
    }
}
