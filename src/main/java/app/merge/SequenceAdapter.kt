package app.merge

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import app.editor.ClipEditor
import app.picker.MediaEntity
import app.picker.MediaEntityUtils
import app.util.SpannableText
import app.util.createRoundedRectDrawable
import app.util.dpToPxRounded
import app.util.getStringFormatted
import app.util.showToast
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mimevan.videomerger.R
import com.mimevan.videomerger.merge.SequenceActivity
import t5.a_2
import w5.b_2
import w5.e_2
import app.stub.d_2

class SequenceAdapter(private val host: SequenceActivity, dataArray: MutableList<MediaEntity>) :
    a_2<MediaEntity, BaseViewHolder>(
        R.layout.item_sequence,
        dataArray
    ), b_2, e_2, d_2 {
    private fun updateHostControls() {
        // A merge needs at least two clips, so the button is disabled otherwise.
        host.setButtonEnabled(itemCount > 1)
    }

    private val defaultBackground: GradientDrawable = createRoundedRectDrawable(0xFFEEEEEE.toInt(), 4f)

    init {
        h(R.id.delete, R.id.thumbnail, R.id.is_mute)
        Y(this)
    }

    override fun a(adapter: a_2<*, *>, view: View, position: Int) {
        when (view.id) {
            R.id.delete -> {
                R(position)
                updateHostControls()
            }

            R.id.thumbnail -> ClipEditor.open(
                host,
                E(position)
            ) { S(position, it) }

            R.id.is_mute -> {
                E(position).apply {
                    // Toggles the item's selected flag, shown as the mute checkbox, then redraws
                    // the row.
                    setSelected(!isSelected())
                    notifyItemChanged(position)
                }
            }
        }
    }

    override fun b(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        viewHolder?.itemView?.setBackground(createHighlightBackground())
        // Notifying during a layout pass throws, so the refresh is skipped then.
        if (!F().isComputingLayout()) {
            notifyItemChanged(position)
        }
    }

    override fun d(
        from: RecyclerView.ViewHolder?,
        fromPosition: Int,
        to: RecyclerView.ViewHolder?,
        toPosition: Int
    ) {
    }

    override fun e(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        viewHolder?.itemView?.setBackground(defaultBackground)
    }

    fun pickAndAddItem() {
        host.pickSingleItem {
            // Caps the sequence at 10 clips; the pick is dropped with a toast.
            if (itemCount >= 10) {
                showToast(getStringFormatted(R.string.choose_max, 10))
                return@pickSingleItem
            }
            this@SequenceAdapter.i(this)
            updateHostControls()
        }
    }

    fun attachDragHelper(recyclerView: RecyclerView): y5.a_2 {
        return x().apply {
            s(true)
            v(R.id.drag)
            t(false)
            u(this@SequenceAdapter)
            c().D(3)
            a(recyclerView)
        }
    }

    private val thumbnailSize: Int = 72.dpToPxRounded()

    override fun n(holder: BaseViewHolder, item: MediaEntity) {
        // Each bind resets the background, undoing any drag highlight left on a recycled view.
        holder.itemView.background = createHighlightBackground()
        MediaEntityUtils.loadThumbnail(item, holder.getView(R.id.thumbnail), thumbnailSize)

        val thumbSize = item.getThumbSize()
        val width = thumbSize.width
        val height = thumbSize.height
        // Shows the thumbnail size as width×height, followed by the duration in smaller grey text
        // when one is known.
        val text = SpannableText.of((width).toString() + "×" + (height).toString())

        MediaEntityUtils.formatDuration(item)?.let {
            text.nextAppendRich(it) {
                setTextSize(11f)
                setColor(Color.GRAY)
            }
        }
        text.into(holder.getView(cn.jzvd.R.id.info))

        val isMuteView = holder.getView<CheckBox>(R.id.is_mute_view)
        isMuteView.isChecked = item.isSelected()
    }

    private fun createHighlightBackground(): GradientDrawable {
        return createRoundedRectDrawable(0xFFFFFFFF.toInt(), 4f)
    }
}
