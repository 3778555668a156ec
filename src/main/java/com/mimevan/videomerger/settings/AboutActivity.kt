/*
 * Shows the about screen: the launcher icon is drawn above the version label, and the label holds
 * the app name and the installed version.
 */
package com.mimevan.videomerger.settings

import android.os.Bundle
import app.base.BaseActivity
import app.binding.AboutBinding
import app.util.getDrawableCompat
import app.util.getStringFormatted
import app.util.setCompoundDrawablesSafely
import com.mimevan.videomerger.R

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = AboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.version.setCompoundDrawablesSafely(
            top = R.mipmap.ic_launcher.getDrawableCompat()
        )
        // The version name is read at runtime from this app's own package info, so the label
        // matches the installed build.
        binding.version.text = "${getStringFormatted(R.string.app_name)} v" + packageManager.getPackageInfo(
            packageName, 0
        ).versionName
    }
}
