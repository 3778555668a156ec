/*
 * Callback contract for an ad's visibility changes and start.
 */
package ad.loader

interface AdLifecycleListener {
    fun onVisibilityChanged(visible: Boolean)
    fun onStart()
}
