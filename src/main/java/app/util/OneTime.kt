/*
 * Runs a named block until it first succeeds, storing a true flag in the oneTime preference file.
 */
package app.util

private const val oneTime = "oneTime"
private const val tag = "oneTimePreference"

/**
 * @param name 区分不同branch的字符串
 * @param block 仅执行一次的操作, 执行成功的标志是block返回true
 */
fun runOnce(name: String, block: () -> Boolean) {
    val done = PreferenceStore.get(oneTime, name, false)
    if (!done) {
        val perform: Boolean = block()
        // A false result leaves the flag unset, so the block runs again next call.
        if (perform) {
            PreferenceStore.put(oneTime, name, true)
        }
    }
    logDebug(tag, "${if (!done) "首次执行" else "不再执行"} $name 操作")
}
