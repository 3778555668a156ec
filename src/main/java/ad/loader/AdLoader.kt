/*
 * Loads one ad for a set of request keys. It first tries AdCache for each key in order, then runs
 * the live requests one priority group at a time, from the highest priority down. Requests that
 * share a priority run together, and the next group starts only after every request in the current
 * group has failed. The finished flag lets only the first result count: it notifies the lifecycle
 * listener, unregisters the loader, and either shows the entry in the weakly held container or
 * stores it in AdCache. Any later result goes to the cache.
 */
package ad.loader

import android.text.TextUtils
import android.view.ViewGroup
import app.util.findActivity
import app.util.logDebug
import com.library.ad.core.BaseAdView.FrameConfig
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.SortedMap

private const val LOG_TAG = "AdLoader"
private const val GROUP_END_OK = "本次请求全部结束"
private const val ITEM_NO_CONTAINER = "广告容器不存在或绑定操作失败,数据放入缓存"
private const val ITEM_BIND_OK = "广告数据绑定到界面"
private const val CACHE_LOOKUP_START = "开始从缓存请求"
private const val ITEM_FAIL_FROM_CACHE = "从缓存请求失败"
private const val CACHE_PUT_FINISHED = "请求成功且未超时,但本次请求已全局结束,数据放入缓存"

class AdLoader {

    /**
     * Keys keep their given order for cache lookups, and cacheKey joins them with "_", so keys a
     * and b give "a_b". Requests are grouped by priority in arrival order, then sorted so that
     * lastKey is the highest priority.
     */
    constructor(requests: Array<BaseAdRequest<*>>) {
        val keys = ArrayList<String>(requests.size)
        for (r in requests) keys.add(r.getKey())
        requestKeys = keys.toTypedArray()
        cacheKey = TextUtils.join("_", requestKeys)
        val processingRequestsMap = LinkedHashMap<Int, MutableList<BaseAdRequest<*>>>()
        for (request in requests) {
            val priority = request.getPriority()
            val keyRequestsList = processingRequestsMap.getOrPut(priority) { mutableListOf() }
            keyRequestsList.add(request)
        }
        requestsByPriority = processingRequestsMap.toSortedMap()
    }

    /**
     * With keys only, requestsByPriority stays null, so startLoading serves from the cache alone
     * and never dispatches a request.
     */
    constructor(keys: Array<String>) {
        requestKeys = keys
        cacheKey = TextUtils.join("_", keys)
    }

    private val requestKeys: Array<String>
    private val cacheKey: String

    /**
     * Groups are removed from this map as they run, and the map is cleared on finish; null marks a
     * cache-only loader.
     */
    private var requestsByPriority: SortedMap<Int, MutableList<BaseAdRequest<*>>>? = null
    /**
     * The container is held weakly so a pending load does not keep the view alive; once it is
     * collected, show receives null.
     */
    private var containerRef: WeakReference<ViewGroup>? = null
    private var frameConfig: FrameConfig? = null
    private var callback: AdLifecycleListener? = null
    private var bannerListener: AdEventListener? = null
    /**
     * When true, a found entry is always cached instead of shown.
     */
    private var noContainer = false
    /**
     * Once true, loadNextGroup does nothing and any later result is cached rather than shown.
     */
    private var finished = false
    /**
     * Holds the requests of the running group that have not yet failed.
     */
    private var pendingRequests: MutableList<BaseAdRequest<*>>? = null

    /**
     * Both outcomes go through handleResult, with failure passing a null resource.
     */
    private val requestListener = object : AdRequestListener {
        override fun onAdLoaded(adRequest: BaseAdRequest<*>, resource: AdEntry<*>, timedOut: Boolean) {
            handleResult(adRequest, resource, timedOut)
        }

        override fun onAdFailed(adRequest: BaseAdRequest<*>) {
            handleResult(adRequest, null, false)
        }
    }

    /**
     * The first key with a cached entry finishes the load, and onEmpty runs only when every key
     * misses. For example, with keys a and b where only b is cached, a miss is logged for a and
     * then b finishes the load.
     */
    private fun loadFromCache(onEmpty: () -> Unit) {
        for (id in requestKeys) {
            val cached = AdCache.get(id)
            logDebug(LOG_TAG, CACHE_LOOKUP_START, "请求ID:$id")
            if (cached != null) {
                finishRequest(cached, timedOut = false, fromCache = true)
                return
            }
            logDebug(LOG_TAG, ITEM_FAIL_FROM_CACHE, "请求ID:$id")
        }
        onEmpty()
    }

    /**
     * A success finishes at once, even while other requests of the same group are still running. A
     * failure only starts the next group once its own group has no pending requests left.
     */
    private fun handleResult(request: BaseAdRequest<*>, resource: AdEntry<*>?, timedOut: Boolean) {
        if (resource == null) {
            pendingRequests?.remove(request)
            val list = pendingRequests
            if (list != null && list.isEmpty()) {
                loadNextGroup()
            }
            return
        }
        finishRequest(resource, timedOut, fromCache = false)
    }

    /**
     * The highest remaining priority is taken out first, so priorities 1 and 3 run group 3, then
     * group 1. An empty map ends the load with null, which reports no ad.
     */
    private fun loadNextGroup() {
        if (finished) return
        val map = requestsByPriority ?: return
        if (map.isEmpty()) {
            finishRequest(null, timedOut = false, fromCache = false)
        } else {
            val requests = map.remove(map.lastKey())
            // The group is pending before its requests start, so one that fails at once leaves it.
            pendingRequests = requests?.toMutableList()
            requests?.forEach { dispatchRequest(it) }
        }
    }

    /**
     * Only the first call while unfinished notifies the callback and shows or caches the entry.
     * Every later call just stores its data in AdCache.
     */
    private fun finishRequest(data: AdEntry<*>?, timedOut: Boolean, fromCache: Boolean) {
        if (!finished) {
            val hasData = data != null
            callback?.onVisibilityChanged(hasData)
            logDebug(
                LOG_TAG, GROUP_END_OK,
                "请求ID:" + data?.key,
                "是否成功:" + hasData,
                "是否来自超时请求:" + timedOut,
                "是否来自缓存:" + fromCache
            )
            RequestRegistry.removeManager(cacheKey)
            finished = true
            if (data != null) {
                val view = containerRef?.get()
                // The entry goes to the cache when there is no container mode or when show returns
                // false, for example because the weak container is gone.
                if (noContainer || !data.show(view, frameConfig)) {
                    AdCache.store(data)
                    logDebug(LOG_TAG, ITEM_NO_CONTAINER, "请求ID:${data.key}")
                } else {
                    val l = bannerListener
                    if (l != null) {
                        // The event listener is registered only for an entry that was actually
                        // shown.
                        AdEventHandler.register(data.key, l)
                    }
                    logDebug(LOG_TAG, ITEM_BIND_OK, "请求ID:${data.key}")
                }
            }
            // Clearing the remaining groups stops any lower-priority group from starting
            // afterwards.
            requestsByPriority?.clear()
        } else {
            // A result arriving after the load finished, such as a late timed-out request, is kept
            // in the cache instead of being dropped.
            logDebug(
                LOG_TAG,
                CACHE_PUT_FINISHED,
                "请求ID:${data?.key} 实体:${data?.data}"
            )
            AdCache.store(data)
        }
    }

    /**
     * The callback still learns whether an ad was found, but the entry is only cached.
     */
    fun loadWithoutView(callback: AdLifecycleListener? = null) {
        noContainer = true
        startLoading(null, callback, null)
    }

    fun loadInto(frameConfig: FrameConfig?, group: ViewGroup?, listener: AdLifecycleListener?, eventListener: AdEventListener?) {
        noContainer = false
        this.frameConfig = frameConfig
        startLoading(group, listener, eventListener)
    }

    /**
     * onStart fires before the cache lookup, so a cache hit still produces onStart followed by
     * onVisibilityChanged(true).
     */
    private fun startLoading(group: ViewGroup?, listener: AdLifecycleListener?, eventListener: AdEventListener?) {
        if (group != null) {
            containerRef = WeakReference(group)
        }
        callback = listener
        bannerListener = eventListener
        listener?.onStart()
        if (requestsByPriority == null) {
            loadFromCache {
                callback?.onVisibilityChanged(false)
                logDebug(LOG_TAG, GROUP_END_OK, "只从缓存请求广告失败")
            }
        } else {
            loadFromCache {
                // The loader is registered under cacheKey only when live requests are about to
                // run, and it is removed in finishRequest.
                RequestRegistry.registerManager(cacheKey, this)
                loadNextGroup()
            }
        }
    }

    /**
     * The listener is set before the registry lookup. When a request with the same key is already
     * registered, it takes this request's settings through copyFrom and no second load starts.
     * Otherwise the activity comes from the container, or is null without one.
     */
    private fun dispatchRequest(request: BaseAdRequest<*>) {
        request.setInnerListener(requestListener)
        val existing = RequestRegistry.getRequest(request.getKey())
        if (existing != null) {
            logDebug(LOG_TAG, "存在Id为${existing.getKey()}的请求，替换当前请求")
            existing.copyFrom(request)
        } else {
            logDebug(LOG_TAG, "不存在Id为${request.getKey()}的请求，发起新的请求")
            val view = containerRef?.get()
            val activity = view?.findActivity()
            request.load(activity)
        }
    }

}
