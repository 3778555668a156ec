/*
 * Starts an asynchronous fetch of Firebase Remote Config values and activates them. In debug
 * builds, a successful fetch also copies every value as a string into a JSON file. A failed fetch
 * is only logged.
 */
package peldetor

import app.core.AppContext
import app.init.AdInitializer
import app.util.logDebug
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.io.File
import org.json.JSONObject

// 远程参数配置
fun initRemoteConfig()
{
    logDebug("RemoteConfig", "执行：initRemoteConfig")

    val config = FirebaseRemoteConfig.getInstance()
    // 触发 AdInitializer 初始化，异常忽略
    try
    {
        // Referencing the Kotlin object runs its initializer on first access.
        AdInitializer
    }
    catch (e: Exception)
    {
    }

    // The fetch timeout is given in seconds.
    config.setConfigSettings(
        FirebaseRemoteConfigSettings.Builder().setFetchTimeoutInSeconds(10000).build()
    )

    // Completes asynchronously, and nothing here waits for the result; what is fetched is
    // activated, so the server's values take effect.
    config.fetchAndActivate().addOnCompleteListener { onFetchComplete(config, it) }
}

// 拉取配置完成
private fun onFetchComplete(config: FirebaseRemoteConfig, task: Task<*>)
{
    if (task.isSuccessful)
    {
        cacheConfig(config)
    }
    else
    {
        logDebug("RemoteConfig", "拉取远程配置失败")
    }
}

// 缓存配置
private fun cacheConfig(config: FirebaseRemoteConfig)
{
    // Release builds return here, so only debug builds log the fetched values or write the file.
    if (!AppContext.isDebug())
    {
        return
    }

    logDebug("RemoteConfig", "拉取远程配置成功")

    // Every key is copied with its value read as a string, whatever its type on the server.
    val map = buildMap {
        for ((key, value) in config.all)
        {
            put(key, value.asString())
        }
    }
    val jsonObj = try
    {
        JSONObject(map)
    }
    catch (e: Exception)
    {
        null
    }
    if (jsonObj != null)
    {
        logDebug("RemoteConfig", "把远程配置写入到本地：$jsonObj")

        val file = File(AppContext.context.getExternalFilesDir("config"), "remoteConfig.json")
        // writeText replaces any earlier copy of the file, so it holds only the latest successful
        // fetch.
        file.writeText(jsonObj.toString())
    }
}
