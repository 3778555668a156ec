/*
 * Builds ads for other apps from resources whose names contain a flag, and opens a store page for
 * the promoted package when one is clicked. loadAds reads the flags from a string array and calls
 * load for each; load assembles one entry from string, drawable and color resources and returns
 * null if any required one is missing. findFirstValid and getValidAds then drop null entries and
 * those whose package is already installed. currentFlag turns this app's own package into a flag
 * through the alias table, and openValbeFen passes that flag as the campaign label.
 */
package valbefen

import android.graphics.drawable.Drawable
import app.core.AppContext
import com.mimevan.videomerger.R
import com.mimevan.videomerger.R.string as AdStrings
import app.util.getColor
import app.util.getDrawable
import app.util.getResourceId
import app.util.getStringFormatted
import app.util.getStringArray
import app.util.logDebug
import app.util.logError
import app.util.openPlayStoreWithUtm

/**
 * One fully resolved ad entry; load builds it only when every field except actionColor resolves.
 */
data class ValbeFen(
    val flag: String,
    val packageName: String,
    val title: String,
    val body: String,
    val action: String,
    val icon: Drawable,
    val cover: Drawable,
    val actionColor: Int?
) {
    companion object {

        private const val TAG = "ValbeFen"

        /**
         * Returns null when no string has this name; a lookup that throws is rethrown in debug
         * builds and becomes null otherwise, so a broken resource fails loudly in development but
         * only hides that ad in release.
         */
        private fun findString(name: String): String? {
            val resId = getResourceId(name, "string")
            if (resId == 0) {
                logDebug(TAG, "不存在：$name")
                return null
            } else {
                return try {
                    getStringFormatted(resId)
                } catch (e: Exception) {
                    if (AppContext.isDebug()) throw e else null
                }
            }
        }

        /**
         * Same lookup and failure rules as findString, for drawables.
         */
        private fun findDrawable(name: String): Drawable? {
            val resId = getResourceId(name, "drawable")
            if (resId == 0) {
                logDebug(TAG, "不存在：$name")
                return null
            } else {
                return try {
                    getDrawable(resId)
                } catch (e: Exception) {
                    if (AppContext.isDebug()) throw e else null
                }
            }
        }

        /**
         * A missing or failing color gives null without logging, and the button then keeps the
         * background color from its layout.
         */
        private fun findColor(name: String): Int? {
            val resId = getResourceId(name, "color")
            if (resId == 0) {
                return null
            } else {
                return try {
                    getColor(resId)
                } catch (e: Exception) {
                    AppContext.isDebug()
                    null
                }
            }
        }

        /**
         * Pairs a package name with the flag used for it; it is built when the companion is first
         * used, so these string resources must be readable by then.
         */
        private val resourceAliases = mapOf(
          getStringFormatted(AdStrings.aliasPackage4) to getStringFormatted(AdStrings.aliasFlag4),
          getStringFormatted(AdStrings.aliasPackage7) to getStringFormatted(AdStrings.aliasFlag7),
          getStringFormatted(AdStrings.aliasPackage5) to getStringFormatted(AdStrings.aliasFlag5),
          getStringFormatted(AdStrings.aliasPackage6) to getStringFormatted(AdStrings.aliasFlag6),
          getStringFormatted(AdStrings.aliasPackage3) to getStringFormatted(AdStrings.aliasFlag3),
          getStringFormatted(AdStrings.aliasPackage2) to getStringFormatted(AdStrings.aliasFlag2),
          getStringFormatted(AdStrings.aliasPackage1) to getStringFormatted(AdStrings.aliasFlag1)
        )

        /**
         * If this app's package is a key in resourceAliases, its paired flag is returned;
         * otherwise the package name itself serves as the flag.
         */
        fun currentFlag(): String {
            val packageName = AppContext.context.packageName
            return resourceAliases[packageName] ?: packageName
        }

        private fun findPackageName(name: String): String? {
            return findString("family_package_${name}")
        }

        private fun findTitle(name: String): String? {
            return findString("family_title_${name}")
        }

        private fun findBody(name: String): String? {
            return findString("family_body_${name}")
        }

        private fun findActionText(name: String): String? {
            return findString("family_action_${name}")
        }

        private fun findActionColor(name: String): Int? {
            return findColor("family_action_color_${name}")
        }

        private fun findIcon(name: String): Drawable? {
            return findDrawable("family_icon_${name}")
        }

        private fun findCover(name: String): Drawable? {
            return findDrawable("family_cover_${name}")
        }

        /**
         * With first true the entries are shuffled, so repeated calls can pick different ads; with
         * false the order of the flag array decides. Returns null when every entry failed to load
         * or is installed.
         */
        fun findFirstValid(first: Boolean): ValbeFen? {
            val rawAds = loadAds()
            val ads = when {
                first -> rawAds.shuffled()
                else -> rawAds
            }
            return ads.firstOrNull { it != null && !it.isInstalled() }
        }

        /**
         * Returns at most four eligible entries in random order; for example, six loadable entries
         * with two installed give four, and three eligible entries give three.
         */
        fun getValidAds(): List<ValbeFen> {
            return loadAds().filterNotNull().filterNot { it.isInstalled() }.shuffled().take(4)
        }

        /**
         * Keeps one slot per flag in array order, with null where load failed, so callers must
         * filter nulls; each failure logs the resource names it needs.
         */
        private fun loadAds(): List<ValbeFen?> {
            return getStringArray(R.array.familyFlags).map { flag ->
                load(flag).also {
                    if (it == null) {
                        logError(
                            TAG,
                            "解析自有广告失败，请检查是否已配置标识为${flag}的资源，必须包括" +
                                    "（R.string.family_package_${flag}" +
                                    ", R.string.family_title_${flag}" +
                                    ", R.string.family_body_${flag}" +
                                    ", R.string.family_action_${flag}" +
                                    ", R.drawable.family_icon_${flag}" +
                                    ", R.drawable.family_cover_${flag}" +
                                    "）"
                        )
                    } else {
                        logDebug(TAG, "ValbeFen:$flag")
                    }
                }
            }
        }

        /**
         * Each ?: return null leaves at the first missing required resource, so the constructor
         * runs only when all six resolve; actionColor may stay null.
         */
        fun load(flag: String): ValbeFen? {
            return ValbeFen(
                flag = flag,
                packageName = findPackageName(flag) ?: return null,
                title = findTitle(flag) ?: return null,
                body = findBody(flag) ?: return null,
                action = findActionText(flag) ?: return null,
                icon = findIcon(flag) ?: return null,
                cover = findCover(flag) ?: return null,
                actionColor = findActionColor(flag)
            )
        }

        /**
         * The campaign label is family_ followed by the showing app's own flag, not the flag of
         * the promoted app; refererLabel defaults to empty.
         */
        fun openValbeFen(packageName: String, refererLabel: String = "") {
            val flag = currentFlag()
            openPlayStoreWithUtm(AppContext.context, packageName, "family_${flag}", refer = refererLabel)
        }
    }
}
