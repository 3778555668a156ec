/*
 * Shows the app's saved outputs in a four-column grid, fed by a ViewModel whose LiveData emits a
 * pair from OutputFiles.allOutputs(): a toolbar subtitle and the media list. onCreate observes
 * that pair, sets the subtitle and builds the grid, and also preloads an interstitial and loads a
 * banner. A tap opens MediaResultActivity, after a timed loading dialog when an interstitial is
 * ready, and a RESULT_OK reply reloads the list.
 */
package com.mimevan.videomerger.output

import android.app.Activity
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sydetec.BannerAdLoader
import app.base.BaseActivity
import com.mimevan.videomerger.R
import com.mimevan.videomerger.result.MediaResultActivity
import com.mimevan.videomerger.util.setEmptyView
import app.binding.OutputBinding
import app.sydetec.InterstitialAds
import kotlinx.coroutines.delay
import app.picker.MediaAdapter
import app.picker.MediaEntity
import video.output.OutputFiles
import app.util.createProgressDialog
import app.util.getColorCompat
import app.util.getStringFormatted
import app.util.launchInScope

class MyDocumentsActivity : BaseActivity() {

    private val viewModel: OutputVM by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = OutputBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Each emission calls bindData, which replaces the layout manager and adapter instead of
        // updating the old ones.
        viewModel.outputs.observe(this@MyDocumentsActivity) {
            binding.toolbar.subtitle = it.first
            binding.toolbar.setSubtitleTextColor(getColorCompat(R.color.colorPrimaryGray))
            bindData(binding.recyclerView, it.second)
        }

        InterstitialAds.preload()
        BannerAdLoader.loadBanner(binding.adContainer)
    }

    private fun bindData(recyclerView: RecyclerView, list: List<MediaEntity>) {
        recyclerView.layoutManager = GridLayoutManager(this@MyDocumentsActivity, 4)
        val adapter = MediaAdapter()
        recyclerView.adapter = adapter
        // toMutableList hands the adapter its own copy, so later setNewInstance calls don't touch
        // the emitted list.
        adapter.setNewInstance(list.toMutableList())
        adapter.setEmptyView(this@MyDocumentsActivity)
        adapter.setOnItemClickListener { _, _, position ->
            val data = adapter.getItem(position)
            launchInScope {
                if (!InterstitialAds.isReady()) {
                    openResult(adapter, data)
                } else {
                    val progressDialog = createProgressDialog(getStringFormatted(R.string.load_ads), false)
                    progressDialog.show()
                    // The dialog stays up for 1600 ms; onShown runs only after openResult.
                    delay(1600L)
                    progressDialog.dismiss()
                    openResult(adapter, data)
                    InterstitialAds.onShown()
                }
            }
        }
    }

    /**
     * The reloaded list replaces this adapter's data, but the toolbar subtitle keeps its old
     * value.
     */
    private fun openResult(adapter: MediaAdapter, data: MediaEntity) {
        MediaResultActivity.launch(this, data, true) {
            // A RESULT_OK reply (a delete or a rename) reloads the list from the outputs.
            if (it == Activity.RESULT_OK) launchInScope { adapter.setNewInstance(OutputFiles.allOutputs().second.toMutableList()) }
        }
    }

    class OutputVM : ViewModel() {
        /**
         * The builder runs when first observed; a completed block is not run again, so allOutputs
         * is not called again while this ViewModel lives.
         */
        val outputs = liveData {
            emit(OutputFiles.allOutputs())
        }
    }
}
