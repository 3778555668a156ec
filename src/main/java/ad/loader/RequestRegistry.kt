/*
 * Tracks in-flight requests and grouped AdLoaders by key in two maps; BaseAdRequest adds itself
 * when loading starts and removes itself on finish, and AdManager reuses a loader found under the
 * joined request keys.
 */
package ad.loader

import app.util.lazyNone

object RequestRegistry {
    private val requests = lazyNone{ HashMap<String, BaseAdRequest<*>>() }
    private val managers = lazyNone{ HashMap<String, AdLoader>() }

    private fun getManagers(): HashMap<String, AdLoader> {
        return managers.value
    }

    private fun getRequests(): HashMap<String, BaseAdRequest<*>> {
        return requests.value
    }

    fun registerManager(key: String, manager: AdLoader) {
        getManagers()[key] = manager
    }

    fun registerRequest(request: BaseAdRequest<*>) {
        // A later request with the same key replaces the earlier.
        getRequests()[request.getKey()] = request
    }

    fun getManager(key: String): AdLoader? {
        return getManagers()[key]
    }

    fun getRequest(key: String): BaseAdRequest<*>? {
        return getRequests()[key]
    }

    fun removeManager(key: String) {
        getManagers().remove(key)
    }

    fun removeRequest(key: String) {
        getRequests().remove(key)
    }
}
