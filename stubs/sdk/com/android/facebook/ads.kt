// Stand-in for an ad SDK's entry point (no registry serves it): the main screen hands it the
// activity on each resume; it shows nothing.
@file:Suppress("ClassName")

package com.android.facebook

import android.app.Activity

object ads {
    fun get(activity: Activity) {}
}
