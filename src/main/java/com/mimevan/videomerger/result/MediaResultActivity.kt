/*
 * Shows one finished media item in a video player and lets the user share, delete or rename it,
 * with an ad step run before each of those menu actions and after playback ends. The item and a
 * documents flag arrive as intent extras, which ResultViewModel reads from its SavedStateHandle.
 * onCreate loads the item's metadata in a coroutine and builds the views only after that returns.
 * Delete and rename both run in lifecycleScope and, on success, set RESULT_OK and finish, which
 * reaches the callback given to launch. The companion starts this screen for a result, or builds a
 * PendingIntent that opens MainActivity beneath it.
 */
package com.mimevan.videomerger.result

import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import peldetor.PeldeTorLoader
import ad.loader.AdEventListener
import app.sydetec.BannerAdLoader
import app.sydetec.InterstitialAds
import app.core.AppContext
import app.base.BaseActivity
import app.billing.Billing
import app.binding.MediaResultBinding
import cn.jzvd.JZDataSource
import cn.jzvd.Jzvd
import com.bumptech.glide.Glide
import com.mimevan.videomerger.R
import com.mimevan.videomerger.main.MainActivity
import com.mimevan.videomerger.widget.JzvdMediaPlayer
import app.core.RenameDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.picker.MediaEntity
import app.picker.getSizeText
import app.picker.renameAsMedia
import app.picker.shareMedia
import app.picker.toMediaStoreUri
import app.util.createProgressDialog
import app.util.deleteMediaItem
import app.util.dpToPixel
import app.util.dpToPxRounded
import app.util.launchInScope
import app.util.PermissionHelper

import app.util.setCompoundDrawablesSafely
import app.util.showFailureToast
import app.util.showInfoToast

class MediaResultActivity : BaseActivity() {

  /**
   * Inflated on first access, which is the setContentView call in initViews.
   */
  private val binding by lazy { MediaResultBinding.inflate(layoutInflater) }

  private val viewModel: ResultViewModel by viewModels()

  /**
   * Both values come from the view model, so they are kept across configuration changes instead of
   * being re-read from the intent.
   */
  private val fromDocuments by lazy { viewModel.fromDocuments }
  private val entity by lazy { viewModel.entity }

  private val videoPlayer by lazy { binding.videoPlayer }
  private val shareView by lazy { binding.share }
  private val deleteView by lazy { binding.delete }
  private val renameView by lazy { binding.rename }

  /**
   * Formats the player's title overlay as 12sp centered white text with 4 dp padding and a 1 dp
   * black shadow, then fills it with the dimensions and size line.
   */
  private fun styleTitle(title: TextView) {
    title.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
    title.textSize = 12f
    title.setTextColor(Color.WHITE)
    title.gravity = Gravity.CENTER
    val padding = 4.dpToPxRounded()
    title.setPadding(padding, padding, padding, padding)
    val shadowRadius = 1f.dpToPixel()
    val dx = 1f.dpToPixel()
    val dy = 1f.dpToPixel()
    title.setShadowLayer(shadowRadius, dx, dy, Color.BLACK)
    title.text = buildInfoText()
  }

  private fun initViews() {
    setContentView(binding.root)

    videoPlayer.apply {
      // The same fastUri feeds both playback, in normal rather than fullscreen mode, and the Glide
      // poster frame.
      setUp(JZDataSource(entity.fastUri), Jzvd.SCREEN_NORMAL, JzvdMediaPlayer::class.java)
      posterImageView.scaleType = ImageView.ScaleType.FIT_CENTER
      Glide.with(this).load(entity.fastUri).into(videoPlayer.posterImageView)
      styleTitle(titleTextView)
    }
    setupIconButton(shareView, R.drawable.icon_result_share)
    setupIconButton(deleteView, R.drawable.icon_result_delete)
    setupIconButton(renameView, R.drawable.icon_result_rename)
    // When playback completes, the ad step runs with no follow-up action.
    JzvdMediaPlayer.listenCompletion(videoPlayer, ::showInterstitial)

    BannerAdLoader.loadBanner(binding.adContainer)
  }

  /**
   * Only OK reaches performDelete; Cancel just closes the dialog.
   */
  private fun showDeleteConfirm() = AlertDialog.Builder(this)
    .setTitle(android.R.string.dialog_alert_title)
    .setMessage(R.string.delete_confirm)
    .setPositiveButton(android.R.string.ok, ::performDelete)
    .setNegativeButton(android.R.string.cancel, null)
    .show()

  /**
   * The dialog and button index are unused. The MediaStore uri is resolved before the coroutine
   * starts, and the callback's Boolean picks success or failure.
   */
  private fun performDelete(dialog: DialogInterface, which: Int): Job {
    val uri = entity.toMediaStoreUri()
    return lifecycleScope.launchWhenCreated {
      deleteMediaItem(uri, this@MediaResultActivity) {
        if (it) {
          onDeleteOrRename()
        } else {
          showFailureToast()
        }
      }
    }
  }

  /**
   * Shared success path for delete and rename: it shows a toast and waits 500 ms, then reports
   * RESULT_OK and closes. The caller cannot tell which action happened.
   */
  private suspend fun onDeleteOrRename() {
    showInfoToast()
    delay(500)

    setResult(android.app.Activity.RESULT_OK)
    finish()
  }

  private fun setupIconButton(view: TextView, drawableRes: Int) {
    view.setOnClickListener(menuClickListener)
    // In debug builds a failed drawable lookup is rethrown. Otherwise the button is left without a
    // top icon.
    val icon = try {
      ContextCompat.getDrawable(this, drawableRes)
    } catch (e: Exception) {
      if (AppContext.isDebug()) throw e
      null
    }
    icon?.also { view.setCompoundDrawablesSafely(top = icon) }
  }

  /**
   * Pauses playback first, then passes the clicked view's id through the ad step.
   */
  private val menuClickListener: (View?) -> Unit = {
    Jzvd.goOnPlayOnPause()
    showInterstitial { onMenuItem(it?.id) }
  }

  /**
   * A null or unmatched id does nothing.
   */
  private fun onMenuItem(id: Int?) {
    when (id) {
      R.id.share -> entity.shareMedia()
      R.id.delete -> showDeleteConfirm()
      R.id.rename -> showRenameDialog()
    }
  }

  private fun showRenameDialog() {
    RenameDialog(this, entity) { newName -> performRename(newName) }.show()
  }

  private fun performRename(name: String) {
    // The rename runs on the IO dispatcher, and its Boolean result picks the success or failure
    // path back on the main thread.
    lifecycleScope.launchWhenCreated {
      val result = withContext(Dispatchers.IO) {
        entity.renameAsMedia(name)
      }

      if (result) {
        onDeleteOrRename()
      } else {
        showFailureToast()
      }
    }
  }

  /**
   * The ad key is the interstitial key when opened from documents, else the banner loader's
   * primary unit id. Non-VIP users with a loadable ad see the progress dialog and then the ad.
   * Everyone else gets postAction at once. launchWhenStarted pauses this work while the activity
   * is stopped.
   */
  private fun showInterstitial(postAction: (() -> Unit)? = null) = lifecycleScope.launchWhenStarted {
    val key =
      (if (fromDocuments) InterstitialAds.get() else BannerAdLoader.primaryAdUnitId)
    if (!Billing.isVip() && PeldeTorLoader.hasLoadableAd(key)) {
      // 模拟
      val dialog = createProgressDialog(getString(R.string.load_ads), false)
      dialog.show()
      // The progress dialog stays up for 1600 ms before the ad is requested, and goes even if the
      // wait is cancelled.
      try {
        delay(1600)
      } finally {
        dialog.dismiss()
      }
      // Suspends until the ad's onClose resumes it, so postAction runs only after the ad is
      // closed.
      suspendCancellableCoroutine<Unit> {
        PeldeTorLoader.showAd(key, null, listener = object : AdEventListener {
          override fun onClose(key: String) {
            it.resume(Unit)
          }
        })
      }
    }
    postAction?.invoke()
  }

  /**
   * For a 1920×1080 thumbnail this gives "1920×1080 | " followed by the entity's size text.
   */
  private fun buildInfoText(): String {
    val thumbSize = entity.thumbSize
    return "${thumbSize.width}×${thumbSize.height} | ${entity.getSizeText()}"
  }

  override fun onBackPressed() {
    // If the player consumes the back press, the activity stays open.
    if (Jzvd.backPress()) return
    super.onBackPressed()
  }

  override fun onStop() {
    super.onStop()
    // Releases every player instance whenever the screen leaves view.
    Jzvd.releaseAllVideos()
  }

  companion object Launcher {

    /**
     * The extra keys must match those read by ResultViewModel. The result code is forwarded to
     * onResult, and a null onResult drops it.
     */
    fun launch(
      host: FragmentActivity, entity: MediaEntity, fromDocuments: Boolean,
      onResult: ((resultCode: Int) -> Unit)?
    ) {
      val intent = Intent(host, MediaResultActivity::class.java)
      intent.putExtra("key_data", entity)
      intent.putExtra("key_from_documents", fromDocuments)
      PermissionHelper.launchForResult(host, intent) { result, _ ->
        onResult?.invoke(result)
      }
    }

    /**
     * Builds a two-activity stack with MainActivity under this screen, so Back lands in the main
     * screen. fromDocuments is fixed to false, so ads here use the banner unit id.
     * FLAG_UPDATE_CURRENT makes a later call with the same request code replace the extras of the
     * existing PendingIntent.
     */
    fun createPendingIntent(entity: MediaEntity): PendingIntent {
      val context = AppContext.get()
      val intent = Intent(context, MediaResultActivity::class.java)
      intent.putExtra("key_data", entity)
      intent.putExtra("key_from_documents", false)
      val start = MainActivity.createIntent(context)
      return PendingIntent.getActivities(
        context,
        666,
        arrayOf(start, intent),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }

  }

  class ResultViewModel(stateHandle: SavedStateHandle) : ViewModel() {
    val fromDocuments: Boolean = stateHandle["key_from_documents"] ?: false
    /**
     * A missing key_data extra throws when the view model is created, while a missing documents
     * flag falls back to false.
     */
    val entity: MediaEntity = stateHandle["key_data"]!!
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Reading the lazy property here creates the view model and reads the extras before the
    // coroutine starts.
    val entity = entity
    launchInScope {
      entity.loadMetadata()

      initViews()
    }
  }

}
