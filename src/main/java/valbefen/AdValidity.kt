/*
 * Reports whether the app that an ad promotes is already installed on the device.
 */
package valbefen

import app.util.isPackageInstalled

fun ValbeFen.isInstalled(): Boolean {
    return isPackageInstalled(packageName)
}
