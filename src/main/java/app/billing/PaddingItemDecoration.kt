/*
 * Adds 16dp of left, top and right spacing around each RecyclerView item.
 */
package app.billing

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.util.dpToPxRounded

class PaddingItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val padding = 16.dpToPxRounded()
        // The bottom is 0, so the gap between items comes only from the next item's 16dp top.
        outRect.set(padding, padding, padding, 0) // Left Top Right Bottom.
    }
}
