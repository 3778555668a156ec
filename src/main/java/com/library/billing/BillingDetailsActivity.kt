/*
 * Shows the billing details text, rendered from an HTML string resource, under a toolbar whose
 * back button closes the screen. It holds no state and returns no result.
 */
package com.library.billing

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.mimevan.videomerger.R
import app.util.applyStatusBarPadding
import app.util.makeStatusBarTransparent

class BillingDetailsActivity : AppCompatActivity() {

    private fun closeActivity(view: View?) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        makeStatusBarTransparent(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing_details)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.applyStatusBarPadding()
        toolbar.setNavigationOnClickListener { closeActivity(it) }
        // Qualified so the util helper is used instead of Context.getDrawable
        val iconDrawable = app.util.getDrawable(R.drawable.ic_nav_back)
            .apply { isAutoMirrored = true }
        toolbar.navigationIcon = iconDrawable
        val details = getString(R.string.billing_details_content)
        val tvDetails = findViewById<TextView>(R.id.details_content)
        // Legacy mode converts the HTML string resource into styled text for display.
        tvDetails.text = HtmlCompat.fromHtml(details, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
