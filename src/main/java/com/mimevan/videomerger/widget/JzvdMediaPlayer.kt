/*
 * Media backend for the Jzvd player that builds a MediaPlayer on its own handler thread and sends
 * a local broadcast on each playback completion. prepare releases the old player, starts a fresh
 * thread and posts player creation to it. config then wires every callback back to this class,
 * picks the data source and starts async preparation. onCompletion tags the broadcast with the
 * owning view's hash code, and listenCompletion registers a CompletionFilter so that each listener
 * reacts only to its own player.
 */
package com.mimevan.videomerger.widget

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import androidx.core.os.bundleOf
import app.core.AppContext
import cn.jzvd.JZMediaInterface
import cn.jzvd.JZMediaSystem
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.mimevan.videomerger.util.registerLocalReceiver
import com.mimevan.videomerger.util.sendLocalBroadcast

class JzvdMediaPlayer(jzvd: Jzvd) : JZMediaSystem(jzvd) {

    companion object {
        /**
         * The action is built from the package name, so it differs from app to app.
         */
        private val ACTION_COMPLETION = AppContext.appContext.packageName + ".ACTION_COMPLETION"

        /**
         * Matching works only if the JzvdStd passed here is the same object this backend was built
         * with, because both sides compare hashCode values.
         */
        fun listenCompletion(videoPlayer: JzvdStd, block: () -> Unit) {
            val completionFilter = CompletionFilter(videoPlayer, block)
            registerLocalReceiver(ACTION_COMPLETION, videoPlayer, completionFilter)
        }
    }

    private fun config(player: MediaPlayer) {
        player.run {
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setLooping(jzvd.jzDataSource.looping)
            setOnPreparedListener(this@JzvdMediaPlayer)
            setOnCompletionListener(this@JzvdMediaPlayer)
            setOnBufferingUpdateListener(this@JzvdMediaPlayer)
            setScreenOnWhilePlaying(true)
            setOnSeekCompleteListener(this@JzvdMediaPlayer)
            setOnErrorListener(this@JzvdMediaPlayer)
            setOnInfoListener(this@JzvdMediaPlayer)
            setOnVideoSizeChangedListener(this@JzvdMediaPlayer)

            // A Uri is opened with the app context and the source's header map; any other value is
            // handed over in its string form.
            when (val currentUrl = jzvd.jzDataSource.currentUrl) {
                is Uri -> setDataSource(
                    AppContext.appContext,
                    currentUrl,
                    jzvd.jzDataSource.headerMap
                )
                else -> setDataSource(currentUrl.toString())
            }

            prepareAsync()
            setSurface(Surface(JZMediaInterface.SAVED_SURFACE))
        }
    }

    override fun onCompletion(player: MediaPlayer) {
        super.onCompletion(player)
        sendLocalBroadcast(ACTION_COMPLETION, bundleOf("key_data" to jzvd.hashCode()))
    }

    override fun prepare() {
        // Releasing first drops any previous player before the new thread is created.
        release()
        mMediaHandlerThread = HandlerThread("JZVD")
        mMediaHandlerThread.start()
        mMediaHandler = Handler(mMediaHandlerThread.looper)
        handler = Handler(Looper.getMainLooper())

        mMediaHandler.post {
            try {
                val player = MediaPlayer()
                this.mediaPlayer = player
                config(player)
            } catch (e: Exception) {
                // Any failure while creating or configuring the player is reported, not thrown, and
                // reaches the player as an error so it leaves the preparing state.
                AppContext.reportError()
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            }
        }
    }
}
