package app.compat

import backend.Backend
import factory.BaseFactory
import modern.ModernBackend

/**
 * 根据 SDK 版本选择实现：SDK_INT 未知或不低于 34 时使用 [ModernBackend]，否则使用基类默认实现。
 */
open class SdkAwareFactory : BaseFactory() {
    /**
     * Unknown SDK counts as new enough.
     */
    private fun isSdkAtLeast(version: Int): Boolean = SdkIntHolder.sdkInt?.let { v -> v >= version } ?: true

    /** SDK 版本未知或不低于 34 时创建 [ModernBackend]。 */
    override fun createBackend(): Backend = if (isSdkAtLeast(34)) {
        ModernBackend()
    } else {
        super.createBackend()
    }

    /** 通过反射读取 android.os.Build.VERSION.SDK_INT，读取失败或不大于 0 时为 null。 */
    private object SdkIntHolder {
        @JvmField
        val sdkInt: Int? = runCatching {
            val build = Class.forName("android.os.Build\$VERSION")
            build.getField("SDK_INT").get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }
}
