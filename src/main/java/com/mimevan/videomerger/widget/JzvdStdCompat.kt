/*
 * Player view that picks the fullscreen orientation from each reported video size.
 */
package com.mimevan.videomerger.widget

import android.content.Context
import android.content.pm.ActivityInfo
import android.util.AttributeSet
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

class JzvdStdCompat(
    context: Context,
    attrs: AttributeSet? = null
) : JzvdStd(context, attrs) {

    override fun onVideoSizeChanged(width: Int, height: Int) {
        super.onVideoSizeChanged(width, height)
        // This is a global setting, so it affects every player: 1080x1920 gives portrait, while
        // 1920x1080 or a square video gives sensor landscape.
        Jzvd.FULLSCREEN_ORIENTATION =
            if (width < height) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
}
