package ad.loader

/**
 * Caller-facing callbacks; onStart comes first, then at most one of onLoaded or onFailed through
 * finish.
 */
interface AdRequestCallback {
    /**
     * 当广告加载成功时，的回调
     * @param key 广告请求ID
     * @param data 广告数据
     * @param timedOut 是否超时
     */
    fun onLoaded(key: String, data:Any?, timedOut: Boolean)

    /**
     * 当广告加载失败时
     * @param key 广告请求Id
     * @param timedOut 是否超时
     */
    fun onFailed(key: String, timedOut: Boolean)

    /**
     * 广告开始请求加载的过程
     * @param key 广告请求ID
     */
    fun onStart(key: String)
}
