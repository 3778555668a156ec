/*
 * Predicate over completion broadcasts: it runs block and returns false only when the intent's
 * key_data equals this player's hash code; a missing extra reads as -1 and returns true.
 */
package com.mimevan.videomerger.widget

import android.content.Intent
import cn.jzvd.JzvdStd

internal class CompletionFilter(
    private val videoPlayer: JzvdStd,
    private val block: () -> Unit
) : (Intent) -> Boolean {

    override fun invoke(intent: Intent): Boolean {
        val playerHash = intent.getIntExtra("key_data", -1)
        return if (videoPlayer.hashCode() == playerHash) {
            block()
            false
        } else {
            true
        }
    }
}
