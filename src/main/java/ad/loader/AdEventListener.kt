/*
 * Ad event callbacks by key; each defaults to doing nothing.
 */
package ad.loader

interface AdEventListener {
    fun onShow(key: String) {}
    fun onClose(key: String) {}
    fun onAdClick(key: String) {}
}
