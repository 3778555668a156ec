/*
 * Main-screen button tied to another app's package. A click launches that app if it is installed;
 * otherwise the package goes to FamilyAd.openValbeFen, and a badge marks the not-installed case.
 */
package com.mimevan.videomerger.widget

import android.content.Context
import android.util.AttributeSet
import valbefen.ValbeFen as FamilyAd
import app.core.AppContext
import com.mimevan.videomerger.R
import app.util.isPackageInstalled
import app.util.logDebug
import app.util.showFailureToast
import app.util.startActivitySafely

class MainButtonViewAd(context: Context, attrs: AttributeSet?) :
    MainButtonView(context, attrs) {

    /**
     * Read from the first styleable attribute; a missing value throws during construction, and the
     * typed array is recycled only after a successful read.
     */
    private val adPackage = context.obtainStyledAttributes(attrs, R.styleable.MainButtonViewAd)
        .run {
            requireNotNull(getString(0)) { "必须配置广告包名" }.also {
                logDebug("MainButtonAd", "adPackage:${it}")
                recycle()
            }
        }

    private val adIcon by lazy(AdIconFactory::create)
    /**
     * Checked once per view, so an install made while the view lives is not seen and both the
     * badge and the click path keep the first answer.
     */
    private val adInstalled by lazy { isPackageInstalled(adPackage) }

    fun clickAd() {
        launchOrDownload(adPackage, adInstalled)
    }

    init {
        setOnClickListener {
            clickAd()
            // The event name includes the view tag; for example, a tag of "merge" logs
            // Click_Main_merge.
            AppContext.logEvent("Click_Main_${tag}")
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)

        if (hasWindowFocus) {
            foreground = if (adInstalled) null else adIcon
        }
    }

    companion object {
        fun launchOrDownload(
            packageName: String,
            installed: Boolean
        ) {
            if (installed) {
                val intent = AppContext.appContext
                    .packageManager.getLaunchIntentForPackage(packageName)

                // If an installed package has no launch intent, a failure toast is shown instead.
                intent?.let {
                    AppContext.appContext.startActivitySafely(intent, true)
                } ?: showFailureToast()
            } else {
                FamilyAd.openValbeFen(packageName, "merger")
            }
        }
    }
}
