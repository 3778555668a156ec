/*
 * Base for one ad request: load registers it, checks conditions and network, starts the local
 * timeout and calls the subclass's doLoad, whose result comes back through onLoaded or onFailed.
 * Both paths run finish, which unregisters the request and cancels the timeout. Loaded data
 * becomes an AdEntry passed to the inner listener, then the optional callback. innerListener must
 * be set before any outcome, since it is lateinit.
 */
package ad.loader

import android.app.Activity
import app.util.isNetworkConnected
import app.util.logDebug
import app.util.HandlerUtils.postDelayed
import app.util.HandlerUtils.removeCallbacks
import com.library.ad.AdManager

abstract class BaseAdRequest<AdData> (
    private val key: String, private val adViewClass: Class<*>
) : Comparable<BaseAdRequest<*>> {

    private var listener: AdRequestCallback? = null
    private var tag:String? = null
    private lateinit var innerListener:AdRequestListener
    private var priority = 0
    //请求过期时长，加载成功的时间加上此时长即为广告数据的过期时间
    private var expireDuration = 900 * 1000L
    //最大请求时间
    private var localTimeout = 8 * 1000L
    private var timedOut = false
    //最大展示数量，便于一次请求多次展示，免于高频率请求
    private var maxShowCount = 1

    private var startTime = 0L
    private var finished = false

    fun getKey(): String {
        return key
    }

    fun getInnerListener(): AdRequestListener {
        return innerListener
    }

    fun setInnerListener(innerListener: AdRequestListener) {
        this.innerListener = innerListener
    }

    fun getPriority(): Int {
        return priority
    }

    fun setPriority(priority: Int):BaseAdRequest<AdData> {
        this.priority = priority
        return this
    }

    /**
     * Posted by beginRequest and cancelled in finish; if it fires first, the request fails as
     * timed out.
     */
    private val timeoutTask = Runnable { this.onLocalTimeout() }
    private fun onLocalTimeout() {
        timedOut = true
        onFailed("local_timeout",null)
    }

    private fun beginRequest() {
        startTime = System.currentTimeMillis()
        logDebug("AdLoader","开始从网络请求" ,"请求ID:$key","开始时间:$startTime")
        timedOut = false
        // Zero or less disables the timer; removing first keeps at most one pending timeout when
        // beginRequest runs again, as from copyFrom.
        if (localTimeout > 0) {
            logDebug("AdLoader","设置本地超时时间:$localTimeout" ,"请求ID:$key","开始时间:$startTime")
            removeCallbacks(timeoutTask)
            postDelayed(timeoutTask, localTimeout)
        }
    }

    /**
     * 请求失败的回调
     */
    protected fun onFailed(state: String, msg: Any?) {
        logDebug("AdLoader",
            "请求失败","状态代码:$state","请求ID:$key","开始时间:$startTime","错误信息:$msg","是否超时:$timedOut")
        finish {
            innerListener.onAdFailed(this)
            listener?.onFailed(key, timedOut)
        }
    }

    /**
     * 加载成功的来源
     */
    protected fun onLoaded(state: String, data: AdData?) {
        // With the default 900 000 ms, data loaded at time T expires at T + 900 000.
        val entry = AdEntry(key, data, adViewClass,tag, System.currentTimeMillis() + expireDuration,maxShowCount)
        onSuccess(state, entry)
    }

    private fun onSuccess(state: String, entry: AdEntry<*>) {
        logDebug("AdLoader","请求成功","状态代码:$state","请求ID:$key","开始时间:$startTime","是否超时:$timedOut")
        // Listeners are notified even if finish already ran, so data arriving after the local
        // timeout is still delivered, with timedOut true.
        finish()
        innerListener.onAdLoaded(this, entry, timedOut)
        listener?.onLoaded(key,entry.data, timedOut)
    }

    private fun finish(callback: (()->Unit)? = null) {
        // Makes completion one-shot: finished is never reset, so later failures of this object are
        // silent.
        if (!finished) {
            finished = true
            RequestRegistry.removeRequest(key)
            removeCallbacks(timeoutTask)
            if(callback != null){
                callback()
            }
        }
    }

    private fun onRequestStart(){
        logDebug("AdLoader","开始发起请求过程" ,"请求ID:$key")
        listener?.onStart(key)
        RequestRegistry.registerRequest(this)
    }

    /**
     * Adopts another request's callbacks and restarts the timer without registering or calling
     * doLoad.
     */
    fun copyFrom(request: BaseAdRequest<*>){
        listener = request.listener
        innerListener = request.getInnerListener()
        beginRequest()
    }

    fun load(activity: Activity?) {
        // Registering first means even immediate failures go through finish and unregister it.
        onRequestStart()
        // Fails when the forbidden-ad provider returns true or isConditionMet returns false.
        if ((!AdManager.getForbiddenAdProvider().invoke() && isConditionMet()).not()) {
            logDebug("AdLoader","不满足附加条件，不能发起请求" ,"请求ID:$key","开始时间:$startTime")
            onFailed("condition_failure",null)
        }else {
            if(requiresNetwork().not()){
                doLoad(activity)
            }else if (isNetworkConnected().not()) {
                onFailed("local_no_network",null)
            } else {
                beginRequest()
                doLoad(activity)
                logDebug("AdLoader","${javaClass.simpleName}发起请求，请求ID:$key")
            }
        }
    }

    protected abstract fun doLoad(activity: Activity?)

    /**
     * 实现此方法来决定请求是否符合某些条件。
     */
    protected open fun isConditionMet():Boolean{
        return true
    }

    protected open fun requiresNetwork():Boolean{
        return true
    }

    /**
     * Higher priority sorts first: this at 5 against 2 gives 2 - 5 = -3.
     */
    override fun compareTo(other: BaseAdRequest<*>): Int {
        return other.priority - this.priority
    }

    override fun equals(other: Any?): Boolean {
        return this === other || (other is BaseAdRequest<*> && this.key == other.key)
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }
}
