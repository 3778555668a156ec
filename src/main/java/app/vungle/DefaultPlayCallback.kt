/*
 * Implements the PlayAdCallback events as empty methods, so subclasses in the loaders and the
 * interstitial view override only the events they forward.
 */
package app.vungle

import com.vungle.warren.PlayAdCallback
import com.vungle.warren.error.VungleException

open class DefaultPlayCallback : PlayAdCallback {
    override fun creativeId(id: String?) {

    }

    override fun onAdStart(id: String) {

    }

    override fun onAdEnd(id: String) {

    }

    /**
     * This three-argument end event is a separate overload from onAdEnd(id), so overriding one
     * does not cover the other.
     */
    override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {

    }

    override fun onAdViewed(id: String) {

    }

    override fun onAdLeftApplication(id: String) {

    }

    override fun onAdRewarded(id: String?) {

    }

    override fun onError(id: String, exception: VungleException) {

    }
}
