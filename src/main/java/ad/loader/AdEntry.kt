/*
 * Wraps one loaded ad's data with an expiry time and a show limit. show counts the attempt,
 * creates the view through createInstance, passes it the tag and binds the data, returning false
 * if either step fails; isValid requires both limits to hold.
 */
package ad.loader

import android.view.ViewGroup
import app.util.createInstance
import app.util.logDebug
import com.library.ad.core.BaseAdView
import java.util.concurrent.atomic.AtomicInteger

class AdEntry<AdData>(
    val key: String,
    val data: AdData,
    private val adViewClass: Class<*>?,
    private val tag: String?,
    private val expireTime: Long,
    private val maxShowCount: Int
) {
    /**
     * Starts at 1, so with maxShowCount 1 the entry is valid until the first show raises it to 2.
     */
    private val showCount = AtomicInteger(1)

    fun release(){

    }

    fun show(container:ViewGroup?, extraData: BaseAdView.FrameConfig?):Boolean{
        showCount.getAndIncrement()
        val adView = adViewClass?.let {
            createInstance<Any>(it)
        } as? BaseAdView<AdData>
        val success = if(adView == null){
            logDebug("AdLoader","加载广告布局实例失败,请检查请求ID:$key 的布局设置是否正确")
            false
        }else{
            adView.onKeyChange(tag)
            val bound = adView.show(container, key, data, extraData)
            if(!bound){
                logDebug("AdLoader","绑定失败 ${adView.javaClass.simpleName} ID:$key")
            }
            bound
        }
        return success
    }

    val isValid: Boolean
        get() = expireTime > System.currentTimeMillis() && showCount.get() <= maxShowCount
}
