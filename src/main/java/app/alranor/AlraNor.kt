/*
 * Decides whether to show a self-promotion dialog for another app and remembers what was shown.
 * show first runs canShow, which resets the stored counters when the app's version code goes up
 * and then applies a display cap and a minimum interval. Next, pickValbeFen picks the first
 * eligible ad in flag order, and AlraNorDialog opens only if the activity is alive. The dialog
 * then calls recordShownPackage, which updates the time, count and package set in one transaction.
 * Config holds the priority-ordered flags, the cap and the interval, taken from resources or from
 * parseConfig's JSON.
 */
package app.alranor

import android.app.Activity
import android.app.Dialog
import valbefen.ValbeFen
import valbefen.isInstalled
import app.util.PreferenceDelegate
import app.util.PreferenceStore
import app.util.getCurrentTimeMillis
import app.util.getStringArray
import app.util.getVersionCode
import app.util.isActivityAlive
import app.util.logDebug
import com.mimevan.videomerger.R.array as AdArrays
import org.json.JSONObject

object AlraNor {

  /**
   * Version code for which the counters below were last reset; a higher current version code
   * triggers a reset in canShow.
   */
  private var adShownAppVersion by PreferenceDelegate(0, "self_ad")
  private var lastShownTime by PreferenceDelegate(0L)
  private var shownTimes by PreferenceDelegate(0)
  private var shownAppPackageSet by PreferenceDelegate(mutableSetOf<String>(), "self_ad")

  private fun canShow(config: Config): Boolean {
    val newVersion = getVersionCode()
    // On the first run after an upgrade, history is wiped, so an app already promoted in an older
    // version can be offered again.
    if (adShownAppVersion < newVersion) {
      logDebug("AlraNor", "版本升级，重置SelfAd数据")
      // The four writes are grouped between beginTransaction and commit, so they are stored
      // together.
      PreferenceStore.beginTransaction()
        adShownAppVersion = newVersion
        lastShownTime = 0
        shownTimes = 0
        shownAppPackageSet = mutableSetOf()
      PreferenceStore.commit()
    }
    // Example: with three flags and the default cap of 3, once shownTimes reaches 3 nothing more
    // is shown until the next upgrade.
    if (shownTimes >= config.maxTimes) {
      logDebug("AlraNor", "已达最大展示次数，不展示")
      return false
    } else if (getCurrentTimeMillis() - lastShownTime < config.intervalMillis) {
      logDebug("AlraNor", "距上次展示时间太短，不展示")
      return false
    }
    return true
  }

  /**
   * 从 adFlags 中选择第一个能使用的App推广，因为adFlags是有优先级的
   */
  private fun pickValbeFen(adFlags: Array<String>): ValbeFen? {
    if (adFlags.isEmpty()) {
      return null
    }
    // Flags that ValbeFen does not resolve become null and are skipped by the loop.
    val ads = adFlags.map { ValbeFen.load(it) }
    for(ad in ads) {
      // An ad qualifies only if it resolved, its app is not installed here, and its package was
      // never recorded as shown.
      val need = ad != null && !ad.isInstalled()
              // not showed before
              && !shownAppPackageSet.contains(ad.packageName)
      logDebug("ValbeFen", "pickValbeFen 是否符合条件:$need ${ad?.title}")
      if (need) {
        return ad
      }
    }
    return null
  }

  /**
   * 记录展示过的App，用于控制不重复展示同一个App
   */
  fun recordShownPackage(packageName: String) {
    PreferenceStore.beginTransaction()
      lastShownTime = getCurrentTimeMillis()
      shownTimes++
      val set = shownAppPackageSet
      set.add(packageName)
      shownAppPackageSet = set
    PreferenceStore.commit()
  }

  /**
   * 展示一个自推广广告。推广什么看config的默认配置。
   * @param activity 展示广告的activity。activity应该处于活动状态，否则不需要展示
   * @param onDismiss 对话框消失回调。只有对话框真正消失才回调
   * @return 是否展示了App推广广告
   */
  fun show(
    activity: Activity?, listener: AlraNorListener? = null, config: Config = Config(),
    onDismiss: ((Dialog) -> Unit)? = null,
  ): Boolean {
    logDebug("AlraNor", "config:$config")
    if (canShow(config).not()) {
      logDebug("AlraNor", "当前版本的app已经展示过SelfAd，不推广")
      return false
    }
    val ad = pickValbeFen(config.adFlags)
    if (ad == null) {
      logDebug("AlraNor", "SelfAd没有满足推广条件的app，不推广")
      return false
    }
    if (activity != null && activity.isActivityAlive()) {
      logDebug("AlraNor", "SelfAd展示广告：${ad}")
      AlraNorDialog(activity, listener, ad, onDismiss).show()
      return true
    }
    return false
  }

  /**
   * maxTimes defaults to the number of flags, so each flagged app can be shown at most once per
   * version by default.
   */
  class Config(
    val adFlags: Array<String> = getStringArray(AdArrays.alraNorFlags),
    val maxTimes: Int = adFlags.size,
    private val intervalHours: Int = 24,
  ) {
    val intervalMillis: Long
      get() = intervalHours * 60 * 60 * 1000L

    /**
     * Arrays are compared by content here, because a plain array comparison would only check
     * identity.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (Config::class.java != other?.javaClass) return false
      other as Config
      if (!adFlags.contentEquals(other.adFlags)) return false
      if (maxTimes != other.maxTimes) return false
      return intervalHours == other.intervalHours
    }

    override fun hashCode(): Int {
      var result = adFlags.contentHashCode()
      result = 31 * result + maxTimes
      result = 31 * result + intervalHours
      return result
    }

    override fun toString(): String =
      "Config(adFlags=${adFlags.contentToString()}, maxTimes=$maxTimes, intervalHours=$intervalHours)"
  }

  fun parseConfig(jsonString: String): Config {
    try {
      val jsonObj = JSONObject(jsonString)
      val list = mutableListOf<String>()
      val jsonAdFlags = jsonObj.optJSONArray("adFlags")
      // A missing adFlags array or a non-string entry throws here and ends in the catch, which
      // returns the default Config.
      for (i in 0 until jsonAdFlags.length()) {
        val item = jsonAdFlags[i] as String
        list.add(item)
      }
      return Config(
        adFlags = (listOf("gif33") + list).toTypedArray(),
        maxTimes = jsonObj.optInt("maxTimes", list.size),
        intervalHours = jsonObj.optInt("intervalHours", 24),
      )
    } catch (e: Exception) {
      logDebug("AlraNor", "解析SelfAd配置失败：$jsonString")
      return Config()
    }
  }

  interface AlraNorListener {
    fun onAction()
    fun onDisplayed()
    fun onCancel()
  }

}
