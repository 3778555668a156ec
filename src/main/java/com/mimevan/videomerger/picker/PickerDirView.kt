/*
 * A vertical list of directories, one row each, showing the name, item count, size label and a
 * thumbnail of the first item. setDirectories sets up the layout and adapter in one call and
 * reports a tapped row as its name plus its items, leaving out the size label.
 */
package com.mimevan.videomerger.picker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.picker.MediaEntity
import app.picker.loadThumbnail
import app.util.GradientBuilder
import app.util.lazyNone
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mimevan.videomerger.R

internal class PickerDirView(context: Context, attribute: AttributeSet?) :
    RecyclerView(context, attribute) {

    fun setDirectories(
        host: FragmentActivity,
        dataList: List<Triple<String, String, List<MediaEntity>>>,
        onItemClick: (Pair<String, List<MediaEntity>>) -> Unit
    ) {
        setHasFixedSize(true)

        (itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations = false

        // The host activity is used only as the Context for the layout manager.
        layoutManager = LinearLayoutManager(host, RecyclerView.VERTICAL, false)

        adapter = DirAdapter().apply {
            setOnItemClickListener { _, _, position ->
                val item = getItem(position)
                // The size label is display-only, so only the title and list reach the callback.
                onItemClick(item.let { (title, _, list) ->
                    title to list
                })
            }

            setList(dataList)
        }
    }

    class DirAdapter :
        BaseQuickAdapter<Triple<String, String, List<MediaEntity>>, BaseViewHolder>(R.layout.item_picker_dir) {

        /**
         * A quarter of the list's width, read on first bind: a 1080 px wide list gives 270 px
         * thumbnails.
         */
        private val thumbSize by lazyNone { recyclerView.width / 4 }

        /**
         * The getter builds a new drawable on every access, so each row gets its own instance.
         */
        private val placeholder: Drawable
            get() {
                return GradientBuilder.createGradientDrawable(
                    color1 = Color.WHITE
                )
            }

        override fun convert(holder: BaseViewHolder, item: Triple<String, String, List<MediaEntity>>) {
            val (title, size, list) = item

            holder.itemView.background = placeholder

            holder.setText(R.id.title, title)
            holder.setText(R.id.count, "${list.size}")
            holder.setText(R.id.size, size)

            // Indexing [0] needs a non-empty list; the grouping in PickerActivity only creates a
            // group when it adds an item to it.
            list[0].loadThumbnail(holder.getView(R.id.thumbnail), thumbSize)
        }
    }

}
