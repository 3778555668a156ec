/*
 * Reports whether ads may load: false until AppContext is ready, then the enabled flag.
 */
package app.ads

import app.core.AppContext

/**
 * 是否可以加载广告
 */
object AdState {
    private var enabled: Boolean = false

    fun isEnabled(): Boolean {
        if (!AppContext.isReady()) {
            return false
        }
        return enabled
    }

}
