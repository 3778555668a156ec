package ad.loader

/**
 * Internal callbacks used by the loader; see AdRequestCallback for the caller-facing ones.
 */
interface AdRequestListener {
    /**
     * 当广告数据加载成功时，会执行此方法
     *
     * @param request 此次请求的request对象数据
     * @param adEntry 请求到的广告数据
     * @param timedOut  这次的请求是否是超时的
     */
    fun onAdLoaded(request:BaseAdRequest<*>,adEntry: AdEntry<*>, timedOut: Boolean)

    /**
     * 当请求加载广告失败的时候，会执行此方法
     */
    fun onAdFailed(request: BaseAdRequest<*>)
}
