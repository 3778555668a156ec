/*
 * Allows a rating prompt only while fewer than maxPrompts were shown, the install is older than
 * installDelay, the last prompt is older than promptInterval and no rating was recorded;
 * subclasses override the open getters to change these limits.
 */
package app.rate

import android.content.pm.PackageManager
import app.util.getFirstInstallTime

open class DefaultRatePolicy : RateGuide.RatePolicy {
    private val maxPromptCount = 2
    private val promptIntervalMillis = 3600000L// 1 hour
    private val installDelayMillis = 120000L// 2 minutes

    protected open val installDelay: Long
        get() = installDelayMillis

    protected open val maxPrompts: Int
        get() = maxPromptCount

    protected open val promptInterval: Long
        get() = promptIntervalMillis

    @Throws(PackageManager.NameNotFoundException::class)
    override fun shouldShowPrompt(lastTime: Long, count: Int, alreadyRated: Boolean): Boolean {
        val now = System.currentTimeMillis()
        // With the defaults, a count of 2 already fails, while a stored lastTime of 0 always
        // passes the interval test.
        return count < maxPrompts
            && now - getFirstInstallTime() > installDelay
            && now - lastTime > promptInterval
            && !alreadyRated
    }
}
