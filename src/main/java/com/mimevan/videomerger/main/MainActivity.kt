/*
 * Hosts the home screen: five merge-mode buttons each build a MainAction.OpenActivity and dispatch
 * it to MainVM. Actions that MainVM delivers to onAction, registered through consumeAction, open
 * the chosen picker after the storage-permission request calls back. onCreate keeps the splash
 * screen for a time window, sets up ads and billing, and wires the buttons. It attaches
 * MainDialogManager for prompts shown on resume, and adds a back callback that shows an ad dialog
 * once and then removes itself. Ad prefetching and cache warming are deferred to main-looper idle
 * time.
 */
package com.mimevan.videomerger.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.sydetec.AdClickController
import app.sydetec.AdDayClickTracker
import app.core.AppContext
import app.base.BaseActivity
import app.billing.Billing
import com.android.facebook.ads
import com.library.ad.AdManager
import com.library.ad.admob.AdmobOpenAd
import com.library.ad.core.BaseAdView
import com.mimevan.videomerger.R
import com.mimevan.videomerger.convert.ConvertManager
import com.mimevan.videomerger.merge.HorizontalActivity
import com.mimevan.videomerger.merge.PipActivity
import com.mimevan.videomerger.merge.SequenceActivity
import com.mimevan.videomerger.merge.VerticalActivity
import com.mimevan.videomerger.picker.MultiPickerActivity
import com.mimevan.videomerger.picker.PickerActivity
import app.ads.AdConfig
import app.binding.MainBinding
import ad.family.AdDialog
import app.sydetec.PreloadCache
import app.main.MainAction
import app.main.MainVM
import app.util.PermissionHelper
import app.util.getCurrentTimeMillis
import app.util.launchInScope


class MainActivity : BaseActivity() {

    private val binding by lazy { MainBinding.inflate(layoutInflater) }

    private val viewModel by viewModels<MainVM> {
        defaultViewModelProviderFactory
    }

    companion object {
        private const val KEY_IS_USER_LAUNCH = "key_is_user_launch"

        /**
         * A missing extra defaults to true, so a launcher intent counts as a user launch. Only
         * intents built by createIntent carry false.
         */
        private fun isUserLaunch(intent: Intent): Boolean {
            return intent.getBooleanExtra(KEY_IS_USER_LAUNCH, true)
        }

        /**
         * NEW_TASK lets this start from a non-activity context. CLEAR_TOP reuses an existing
         * MainActivity and clears the activities above it.
         */
        fun createIntent(context: Context) = Intent(context, MainActivity::class.java).apply {
            putExtra(KEY_IS_USER_LAUNCH, false)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // On a user launch the splash stays for at least 2 s.
        private fun isWithinSplashWindow(start: Long, activity: MainActivity): Boolean {
            val elapsed = getCurrentTimeMillis() - start
            // Example: with start=1000 and a check at 2500, elapsed is 1500, which is under 2000,
            // so the splash stays. On a non-user launch the window is 0 and elapsed is never below
            // 0, so the first check releases it.
            val window = if (isUserLaunch(activity.intent)) 2000L else 0L
            return elapsed < window
        }
    }

    private fun scheduleSplashCheck() {
        val start = getCurrentTimeMillis()
        // The condition is re-evaluated while the splash is shown, so it reads the clock each time
        // against the fixed start captured above.
        installSplashScreen().setKeepOnScreenCondition {
            isWithinSplashWindow(start, this)
        }
    }

    /**
     * Bundle extras from the action are copied into the intent. Null data launches the target with
     * no extras.
     */
    private fun launchTarget(action: MainAction.OpenActivity) {
        val target = action.target
        val data = action.data
        val intent = Intent(this, target.java)
        if (data != null) {
            intent.putExtras(data)
        }
        startActivity(intent)
    }

    private fun onAction(action: MainAction) {
        // Other MainAction types are ignored here. The launch runs only from the permission
        // helper's callback, never directly.
        if (action is MainAction.OpenActivity) {
            PermissionHelper.requestStoragePermission(this) {
                launchTarget(action)
            }
        }
    }

    /**
     * Multi-picker modes pass a clip-count range: 2 to 10 for sequence, and exactly 2 for
     * horizontal, vertical and picture-in-picture. Mirror uses the single picker with key_type 1.
     * Every mode passes the follow-up merge screen's class name as key_data.
     */
    private fun onModeClick(view: View?) {
        val action = when (view?.id) {
            R.id.mode_sequence -> MainAction.OpenActivity(
                target = MultiPickerActivity::class,
                data = bundleOf(
                    "key_min_count" to 2,
                    "key_max_count" to 10,
                    "key_data" to SequenceActivity::class.java.name
                )
            )

            R.id.mode_horizontal -> MainAction.OpenActivity(
                target = MultiPickerActivity::class,
                data = bundleOf(
                    "key_min_count" to 2,
                    "key_max_count" to 2,
                    "key_data" to HorizontalActivity::class.java.name
                )
            )

            R.id.mode_vertical -> MainAction.OpenActivity(
                target = MultiPickerActivity::class,
                data = bundleOf(
                    "key_min_count" to 2,
                    "key_max_count" to 2,
                    "key_data" to VerticalActivity::class.java.name
                )
            )

            R.id.mode_mirror -> MainAction.OpenActivity(
                target = PickerActivity::class,
                data = bundleOf(
                    "key_data" to HorizontalActivity::class.java.name,
                    "key_type" to 1
                )
            )

            R.id.mode_picture_in_picture -> MainAction.OpenActivity(
                target = MultiPickerActivity::class,
                data = bundleOf(
                    "key_min_count" to 2,
                    "key_max_count" to 2,
                    "key_data" to PipActivity::class.java.name
                )
            )

            else -> null
        }

        // Unknown view ids yield null and do nothing, and so does a true result from
        // showRunningTask. The event name uses the view's tag, so a null tag logs
        // "Click_Main_null".
        if (action != null && !ConvertManager.showRunningTask()) {
            AdClickController.runGuarded(this) {
                viewModel.dispatch(action)
            }
            AppContext.logEvent("Click_Main_${view?.tag}")
        }
    }

    fun refreshToolbar() {
        binding.toolbar.showOutputHint()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, as installSplashScreen requires. The start time is therefore
        // taken at the very beginning of creation.
        scheduleSplashCheck()
        super.onCreate(savedInstanceState)
        // VIP status is passed as a lambda, so AdManager reads it whenever it calls back rather
        // than once here.
        AdManager.setup(this) { Billing.isVip() }
        setContentView(binding.root)
        AdmobOpenAd.init(app.util.getDrawable(R.mipmap.ic_launcher_foreground), AdConfig.openAdUnitId())
        // The action consumer is registered before any click listener, so dispatched actions
        // already have a receiver.
        viewModel.consumeAction(::onAction)
        binding.modeSequence.setOnClickListener(::onModeClick)
        binding.modeHorizontal.setOnClickListener(::onModeClick)
        binding.modeVertical.setOnClickListener(::onModeClick)
        binding.modePictureInPicture.setOnClickListener(::onModeClick)
        binding.modeMirror.setOnClickListener(::onModeClick)
        // The guide request depends on launch type: true for launcher starts and false for
        // createIntent starts.
        binding.toolbar.requestGuide(isUserLaunch(intent))
        MainDialogManager.attach(this)
        launchInScope {
            Billing.queryPurchases()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                AdDialog.show(this@MainActivity, Billing.isVip(), BaseAdView.FrameConfig()) {
                    false
                }
                // After the first back press the callback removes itself, so later presses fall
                // through to other callbacks or the default handling.
                remove()
            }
        })
        prefetchAndShow()
    }

    private fun prefetchAndShow() {
        // An idle handler returning false is removed after one run, so the prefetch happens once
        // when the main queue first goes idle.
        Looper.myQueue().addIdleHandler {
            AdClickController.prefetchAd()
            false
        }
        AdClickController.showInContainer(binding.adContainer)
    }

    override fun onResume() {
        ads.get(this)
        super.onResume()
        AdDayClickTracker.finishIfBlacklisted(this)
        // Added on every resume and run once each time, so cache warming repeats per resume but
        // waits for idle.
        Looper.myQueue().addIdleHandler {
            PreloadCache.warm()
            false
        }
    }

}
