/*
 * Reads cached ads and groups requests into an AdLoader, reusing one registered under the keys
 * joined by underscores, e.g. a and b give a_b.
 */
package ad.loader

import android.text.TextUtils

object AdManager{
    fun <AdData> getAd(key: String): AdData? {
        return AdCache[key]?.let {
            it as? AdEntry<AdData>
        }?.let {
            if (it.isValid) {
                // Records a show, so fetching data spends one allowed show.
                it.show(null, null)
                it.data
            } else null
        }
    }

    fun isLoaded(key: String): Boolean {
        return AdCache.validate(key)
    }


    fun groupRequests(vararg requests: BaseAdRequest<*>): AdLoader {
        val key = TextUtils.join("_",requests.map { it.getKey() })
        return RequestRegistry.getManager(key)?:AdLoader(arrayOf(*requests))
    }

    fun groupKeys(vararg keys: String): AdLoader {
        return AdLoader(arrayOf(*keys))
    }



}
