/*
 * Lets the BaseAdRequest flow serve a ValbeFen entry: each request is keyed by this app's flag and
 * drawn with ValbeFenView.
 */
package valbefen

import ad.loader.BaseAdRequest
import android.app.Activity

class ValbeFenLoader(private val firstOnly: Boolean = true) : BaseAdRequest<ValbeFen>(
    ValbeFen.currentFlag(),
    ValbeFenView::class.java
) {

    /**
     * Picks an ad synchronously from local resources; if no entry is eligible, it reports a
     * failure.
     */
    override fun doLoad(activity: Activity?) {
        val result = ValbeFen.findFirstValid(firstOnly)
        if (result != null) {
            onLoaded("network_success", result)
        } else {
            onFailed("network_failure", "No fill")
        }
    }

    override fun requiresNetwork(): Boolean {
        return false
    }

}
