package com.mimevan.videomerger.main

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.billing.Billing
import app.billing.BillingGuide
import app.billing.VipIconController
import app.util.findFragmentActivity
import com.library.billing.BillingActivity
import com.mimevan.videomerger.R
import com.mimevan.videomerger.output.MyDocumentsActivity
import com.mimevan.videomerger.settings.SettingsActivity
import video.output.OutputFiles

/**
 * The main screen's toolbar: the VIP icon that opens the purchase screen, and the entries to My
 * documents and Settings. My documents is marked while there is an output the user has not seen.
 */
class MainToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs) {
    /**
     * Kept as a field so showOutputHint can change its title.
     */
    private val documents: MenuItem = menu.add(R.string.my_documents).apply {
        setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        setOnMenuItemClickListener {
            // Opening My documents resets the title, which clears the new-output mark.
            title = context.getString(R.string.my_documents)
            context.startActivity(Intent(context, MyDocumentsActivity::class.java))
            true
        }
    }

    init {
        menu.add(R.string.settings).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            setOnMenuItemClickListener {
                context.startActivity(Intent(context, SettingsActivity::class.java))
                true
            }
        }
        VipIconController().bindVipIcon(this) {
            // The purchase screen opens only when the toolbar sits in a FragmentActivity.
            findFragmentActivity()?.let { BillingActivity.launch(it, BillingActivity.STYLE_DEFAULT, null) }
        }
    }

    /**
     * On a launch by the user, the purchase guide may run (BillingGuide decides) once billing has
     * connected and read the purchases.
     */
    fun requestGuide(isUserLaunch: Boolean) {
        if (isUserLaunch) {
            // A launch not made by the user never asks for the guide.
            Billing.whenReady { BillingGuide.tryShowGuide(this) }
        }
    }

    /** Marks My documents when an output is there. */
    fun showOutputHint() {
        // With no output the title is left as it is. Only a click on the item clears the mark.
        if (OutputFiles.hasOutputs()) documents.title = context.getString(R.string.my_documents) + " · " + context.getString(R.string.new_output)
    }
}
