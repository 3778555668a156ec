/*
 * Builds a vertical panel with 2 dp padding that inflates a list layout and fills its ListView
 * with the ads from FamilyAd.getValidAds(). When that list is empty, the panel gets no background
 * and no adapter, so only the inflated layout shows. Each row shows the ad's icon, title and body.
 * Tapping a row passes that ad's package name to FamilyAd.openValbeFen with the tag "exit". The
 * inner adapter draws rows from the list fetched in populate, and the click handler looks ads up
 * through that same adapter.
 */
package ad.family

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.util.GradientBuilder
import app.util.createRoundedRectDrawable
import app.util.dpToPxRounded
import app.util.logDebug
import com.mimevan.videomerger.R.id as AdIds
import com.mimevan.videomerger.R.layout as AdLayouts
import valbefen.ValbeFen as FamilyAd

class AdFamilyListView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val backgroundColor = 0xFFEEEEEE.toInt()

    init {
        orientation = VERTICAL
        val p = 2.dpToPxRounded()
        setPadding(p, p, p, p)

        // Inflation has to come before populate, because populate finds the ListView inside the
        // inflated layout.
        inflate(context, AdLayouts.view_family_list, this)
        populate(findViewById(AdIds.list_view)!!)
    }

    private fun populate(list: ListView) {
        val data = FamilyAd.getValidAds()
        if (data.isEmpty()) {
            logDebug("AdFamilyList", "已安装全部FamilyAd")
            return
        }

        // The rounded background is set only after confirming there is at least one ad to show.
        background = createRoundedRectDrawable(backgroundColor, 4f)

        val adapter = AdFamilyAdapter(data, list)
        list.adapter = adapter
        list.setOnItemClickListener { parent, view, position, id ->
            onItemClicked(adapter, parent, view, position, id)
        }
    }

    private inner class AdFamilyAdapter(
        private val list: List<FamilyAd>,
        private val listView: ListView,
    ) : BaseAdapter() {

        override fun getItem(position: Int) = list[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int = list.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when the ListView offers one; otherwise it inflates a new row
            // with no parent. Child views that are not found are skipped rather than failing.
            val view = convertView ?: inflate(listView.context, AdLayouts.item_family_ad, null)
            val entity = getItem(position)

            view.findViewById<ImageView>(AdIds.icon)?.run {
                setImageDrawable(entity.icon)
            }
            view.findViewById<TextView>(AdIds.title)?.run {
                text = entity.title
            }
            view.findViewById<TextView>(AdIds.description)?.run {
                text = entity.body
            }

            view.background = GradientBuilder.create(backgroundColor)
            return view
        }
    }

    private fun onItemClicked(
        adapter: AdFamilyAdapter,
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Looks the ad up by position in the adapter's list, the same list the tapped row was
        // drawn from.
        val entity = adapter.getItem(position)
        FamilyAd.openValbeFen(entity.packageName, "exit")
    }
}
