package valbefen

import android.graphics.drawable.Drawable
import app.AppContext
import com.library.ad.AdDebug
import com.library.ad.AdStrings
import pa.l_2
import util.getColor
import util.getDrawable
import util.getResourceId
import util.getString2
import util.getStringArray2
import util.logDebug
import util.logError
import util.openPlayStoreWithUtm

/**
 * Every field except actionColor must resolve from resources named after flag, or load returns
 * null.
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
         * Returns null when no resource has this name (id 0); lookup failures are rethrown only in
         * debug builds.
         */
        private fun findString(name: String): String? {
            val resId = getResourceId(name, "string")
            if (resId == 0) {
                logDebug(TAG, "不存在：$name")
                return null
            } else {
                return try {
                    getString2(resId)
                } catch (e: Exception) {
                    if (AppContext.isDebug()) throw e else null
                }
            }
        }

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
         * Unlike strings and drawables, a missing color is not logged, and lookup failures yield
         * null even in debug builds.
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
         * Maps a package name to the flag used for it; evaluated once, when the companion is
         * initialized.
         */
        private val resourceAliases = mapOf(
          getString2(AdStrings.aliasPackage4) to getString2(AdStrings.aliasFlag4),
          getString2(AdStrings.aliasPackage7) to getString2(AdStrings.aliasFlag7),
          getString2(AdStrings.aliasPackage5) to getString2(AdStrings.aliasFlag5),
          getString2(AdStrings.aliasPackage6) to getString2(AdStrings.aliasFlag6),
          getString2(AdStrings.aliasPackage3) to getString2(AdStrings.aliasFlag3),
          getString2(AdStrings.aliasPackage2) to getString2(AdStrings.aliasFlag2),
          getString2(AdStrings.aliasPackage1) to getString2(AdStrings.aliasFlag1)
        )

        fun currentFlag(): String {
            val packageName = AppContext.getContext().packageName
            // A package without an alias uses its own package name as the flag.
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

        fun findFirstValid(first: Boolean): ValbeFen? {
            val rawAds = loadAds()
            val ads = when {
                first -> l_2.e(rawAds)
                else -> rawAds
            }
            // Null entries (incomplete resources) and ads whose app is installed are skipped; null
            // when none qualify.
            return ads.firstOrNull { it != null && !it.isInstalled() }
        }

        fun getValidAds(): List<ValbeFen> {
            // Only complete ads whose package is not installed are passed to the l_2 calls.
            return l_2.C(l_2.p(loadAds().filterNotNull().filterNot { it.isInstalled() }), 4)
        }

        private fun loadAds(): List<ValbeFen?> {
            // One entry per configured flag, null where resources are incomplete, so order follows
            // the flag array.
            return getStringArray2(AdDebug.familyFlags).map { flag ->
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
         * The first missing required resource returns null and skips the remaining lookups; only
         * actionColor is optional.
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

        fun openValbeFen(packageName: String, refererLabel: String = "") {
            val flag = currentFlag()
            // The campaign label is family_ plus the current flag, e.g. flag abc gives family_abc.
            openPlayStoreWithUtm(AppContext.getContext(), packageName, "family_${flag}", refer = refererLabel)
        }
    }
}
