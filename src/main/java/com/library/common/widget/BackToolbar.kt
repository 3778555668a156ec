/*
 * A Toolbar inflated from layout XML that shows a back arrow and a white title, and routes
 * navigation taps to the hosting activity's back handling.
 */
package com.library.common.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar
import com.mimevan.videomerger.R
import app.util.findFragmentActivity

/**
 * 带返回箭头的Toolbar
 */
class BackToolbar(context: Context, attributeSet: AttributeSet) : Toolbar(context, attributeSet) {
    init {
        setNavigationIcon(R.drawable.ic_nav_back)
        setTitleTextColor(Color.WHITE)
        setNavigationOnClickListener {
            findFragmentActivity()?.onBackPressed()
        }
    }
}
