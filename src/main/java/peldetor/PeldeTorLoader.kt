/*
 * Parses a JSON array of ad configs and, in debug builds, rewrites each entry before it becomes an
 * AdConfig. showBanner and preload turn the configs into requests through createAd and hand them
 * to AdManager as one group, either into a container or without a view. showAd builds no new
 * requests: it groups the configs' ids and uses them only if one is already loaded. Otherwise it
 * can fall back to ValbeFenLoader. enableOverrides and prioritySource are read only by
 * applyOverrides, so they change nothing in release builds.
 */
package peldetor

import android.view.ViewGroup
import app.ads.AdState
import app.core.AppContext
import app.util.logDebug
import com.applovin.mediation.MaxAdFormat
import com.google.android.gms.ads.AdSize
import com.library.ad.core.BaseAdView
import ad.loader.AdEventListener
import ad.loader.AdLifecycleListener
import ad.loader.AdManager
import ad.loader.BaseAdRequest
import valbefen.ValbeFenLoader
import org.json.JSONArray
import org.json.JSONObject

// 远程广告加载类
object PeldeTorLoader
{
    // Keyed by source string; a value forces "enable" on every entry with that source.
    private val enableOverrides = mutableMapOf<String, Boolean>()
    // Entries whose source equals this get priority 1000.
    private var prioritySource: String? = null

    // Edits the JSON object in place, so the changes reach AdConfig(obj) in parseConfigs.
    private fun applyOverrides(json: JSONObject)
    {
        if (!AppContext.isDebug()) return

        val source = json.optString("source")
        enableOverrides[source]?.let { enabled ->
            logDebug("PeldeTor", "强制${if (enabled) "开启" else "关闭"}配置：json:$json")
            json.put("enable", enabled)
        }

        // Replaces unitId with fixed values only for banner, native and interstitial; other "am"
        // types keep their own id.
        if (source == "am" && AdState.isEnabled())
        {
            when (json.optString("type"))
            {
                "banner" -> json.put("unitId", "ca-app-pub-3940256099942544/6300978111")
                "native" -> json.put("unitId", "ca-app-pub-3940256099942544/2247696110")
                "interstitial" -> json.put("unitId", "ca-app-pub-3940256099942544/1033173712")
            }
        }

        // optString returns "" for a missing key, so a null prioritySource never matches.
        if (source == prioritySource)
        {
            json.put("priority", 1000)
        }
    }

    // 解析远程配置
    private inline fun parseConfigs(config: String?): List<AdConfig>?
    {
        // Returns null for null or unparsable text, but an empty list when the array parses and no
        // entry survives.
        if (config == null) return null
        val arr = (try
        {
            JSONArray(config)
        }
        catch (e: Exception)
        {
            null
        }) ?: return null
        val list = mutableListOf<AdConfig>()

        for (i in 0 until arr.length())
        {
            // Each entry has its own try, so a non-object entry or a throwing AdConfig is skipped
            // and the rest are kept.
            try
            {
                val obj = arr.getJSONObject(i)
                applyOverrides(obj)

                // An entry without "enable" counts as enabled.
                if (obj.optBoolean("enable", true))
                {
                    val cfg = AdConfig(obj)
                    if (cfg.isValid) list.add(cfg)
                }
                else
                {
                    logDebug("PeldeTor", "配置未启用：$obj")
                }
            }
            catch (e: Exception)
            {
                logDebug("PeldeTor", "配置解析失败：$config")
            }
        }

        return list
    }

    private inline fun createAds(
        config: String?,
        amFormat: AdSize,
        alFormat: MaxAdFormat,
        ensureFallback: Boolean
    ): MutableList<BaseAdRequest<*>>
    {
        return mutableListOf<BaseAdRequest<*>>().apply {
            // mapNotNullTo appends into the list being built, so configs for which createAd
            // returns null leave no entry.
            parseConfigs(config)?.mapNotNullTo(this) { cfg ->
                (try
                {
                    cfg.createAd(amFormat, alFormat)
                }
                catch (e: Exception)
                {
                    // Debug builds surface construction errors; release builds skip that one
                    // config.
                    if (AppContext.isDebug()) throw e
                    null
                })
            }

            // 确保有保底广告
            if (ensureFallback)
            {
                // Added last, with priority 0, even when config is null, so the result is never
                // empty when ensureFallback is true.
                add(ValbeFenLoader().setPriority(0))
            }
        }
    }

    // 是否有已加载的广告
    fun hasLoadableAd(jsonConfig: String): Boolean
    {
        // A null or unparsable config gives false.
        return parseConfigs(jsonConfig).orEmpty().any { cfg -> cfg.id.isNotEmpty() && AdManager.isLoaded(cfg.id) }
    }

    fun showBanner(
        jsonConfig: String?,
        amSize: AdSize = AdSize.MEDIUM_RECTANGLE,
        alSize: MaxAdFormat = MaxAdFormat.BANNER,
        adContainer: ViewGroup,
        frameConfig: BaseAdView.FrameConfig = BaseAdView.FrameConfig(),
        lifecycleListener: AdLifecycleListener? = null,
        listener: AdEventListener? = null,
        ensureFallback: Boolean = false
    )
    {
        val ads = createAds(jsonConfig, amSize, alSize, ensureFallback)

        // Without requests, AdManager is not called and the listeners get nothing.
        if (ads.isEmpty()) return

        AdManager.groupRequests(*ads.toTypedArray())
            .loadInto(frameConfig, adContainer, lifecycleListener, listener)
    }

    fun preload(
        jsonConfig: String?,
        amSize: AdSize = AdSize.MEDIUM_RECTANGLE,
        alSize: MaxAdFormat = MaxAdFormat.BANNER
    )
    {
        // Preloading never adds the fallback.
        val ads = createAds(jsonConfig, amSize, alSize, false)

        if (ads.isEmpty()) return

        AdManager.groupRequests(*ads.toTypedArray()).loadWithoutView()
    }

    fun showAd(
        jsonConfig: String,
        adContainer: ViewGroup?,
        frameConfig: BaseAdView.FrameConfig = BaseAdView.FrameConfig(),
        lifecycleListener: AdLifecycleListener? = null,
        listener: AdEventListener? = null,
        ensureFallback: Boolean = false
    )
    {
        val keys = mutableListOf<String>()

        parseConfigs(jsonConfig)?.forEach { cfg ->
            cfg.id.takeIf { it.isNotEmpty() }?.let(keys::add)
        }

        // The group holds every key, loaded or not, once at least one key is loaded.
        if (keys.any { AdManager.isLoaded(it) })
        {
            AdManager.groupKeys(*keys.toTypedArray())
                .loadInto(frameConfig, adContainer, lifecycleListener, listener)
        }
        else if (ensureFallback)
        {
            // When nothing is loaded and ensureFallback is false, nothing happens at all.
            AdManager.groupRequests(
                ValbeFenLoader()
            )
                .loadInto(frameConfig, adContainer, lifecycleListener, listener)
        }
    }
}
