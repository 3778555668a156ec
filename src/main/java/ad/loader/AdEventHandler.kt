/*
 * Delivers ad show, click and close events to the listener registered under the ad's key, on a
 * dedicated HandlerThread, so listeners are not called on the main thread. send posts a message
 * with the key as obj and the event code as what; handleMessage looks up the listener, drops
 * events for unknown keys and unregisters the listener after onClose.
 */
package ad.loader

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import app.util.logDebug
import java.util.Collections

object AdEventHandler : Handler(HandlerThread("AdEvent-Thread").apply { start() }.looper) {

    // Synchronized since register runs on callers' threads while the event thread reads and
    // removes.
    private val listeners: MutableMap<String, AdEventListener> = Collections.synchronizedMap(LinkedHashMap())
    fun register(key: String, listener: AdEventListener) {
        listeners[key] = listener
    }

    fun sendClick(key: String?) {
        send(key, EVENT_AD_CLICK)
    }

    fun sendClose(key: String?) {
        send(key, EVENT_AD_CLOSE)
    }

    fun sendShow(key: String?) {
        send(key, EVENT_AD_SHOW)
    }

    private fun send(key: String?, event: Int) {
        if (key == null) return
        val msg = obtainMessage()
        msg.obj = key
        msg.what = event
        msg.sendToTarget()
    }

    override fun handleMessage(msg: Message) {
        val key = msg.obj?.toString() ?: return
        val listener = listeners[key] ?: return
        if(msg.what == EVENT_AD_SHOW){
            listener.onShow(key)
            logDebug(TAG,"Ad Show $key")
        }else if(msg.what == EVENT_AD_CLICK){
            listener.onAdClick(key)
            logDebug(TAG,"Ad Click $key")
        }else if(msg.what == EVENT_AD_CLOSE){
            listener.onClose(key)
            listeners.remove(key)
            logDebug(TAG,"Ad Close $key")
        }
    }

    private const val EVENT_AD_SHOW = 0
    private const val EVENT_AD_CLICK = 1
    private const val EVENT_AD_CLOSE = 2
    private const val TAG = "AdEventManager"
}
