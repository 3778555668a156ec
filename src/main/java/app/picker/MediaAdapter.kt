/*
 * Binds MediaEntity items into a four-column grid of square cells using BaseQuickAdapter. When
 * attached, it gives the RecyclerView half of the 8 dp spacing as padding and turns off child
 * clipping. Every cell gets the other half as its own padding, so neighbouring cells sit a full
 * spacing apart. Each bind loads a thumbnail sized to the cell, shows the duration when one can be
 * formatted, and sets the size label on a rounded background.
 */
package app.picker

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.createRoundedRectDrawable
import app.util.dpToPxRounded
import app.util.lazyNone
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mimevan.videomerger.R

class MediaAdapter : BaseQuickAdapter<MediaEntity, BaseViewHolder>(R.layout.item_media_info) {

    private val spanCount = 4
    private val spacing = 8.dpToPxRounded()
    /**
     * Derived from the RecyclerView width: a 1080 px wide list with spacing of 24 px gives (1080 -
     * 24) / 4 = 264 px per side. This requires the adapter to be attached to a RecyclerView before
     * the value is read.
     */
    private val itemSize by lazyNone {
        (recyclerView.width - spacing) / spanCount
    }

    private fun createBackground(): GradientDrawable {
        return createRoundedRectDrawable(Int.MIN_VALUE, 4f)
    }

    override fun convert(holder: BaseViewHolder, item: MediaEntity) {
        val imageView = holder.getView<ImageView>(R.id.media_icon)
        item.loadThumbnail(imageView, itemSize)

        val duration = item.formatDuration()
        if (duration != null) {
            holder.setText(R.id.duration, duration)
        }
        holder.getView<TextView>(R.id.size).run {
            text = item.getSizeText()
            background = createBackground()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Clipping is turned off so cell content can draw into the padded edges instead of being
        // cut at the padding.
        recyclerView.clipChildren = false
        recyclerView.clipToPadding = false
        val padding = spacing / 2
        recyclerView.setPadding(padding, padding, padding, padding)
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun createBaseViewHolder(view: View): BaseViewHolder {
        // The empty layout keeps its own layout params. Every other view becomes a square
        // cell with half-spacing padding.
        if (view != emptyLayout) {
            val lp = view.layoutParams
            lp.width = itemSize
            lp.height = itemSize
            val padding = spacing / 2
            view.setPadding(padding, padding, padding, padding)
        }
        return super.createBaseViewHolder(view)
    }
}
