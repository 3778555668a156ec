/*
 * Reads and writes SharedPreferences values by file and key, choosing the typed getter or putter
 * from the runtime type of the default or value. Outside a transaction each put is applied at
 * once. Between beginTransaction and commit, puts are buffered per file in insertion order, and
 * commit flushes them with one editor per file. The transaction flag and buffer are shared by all
 * callers.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import app.core.AppContext
import java.util.concurrent.atomic.AtomicBoolean

/**
 * SharedPreferences的读写工具, 支持以事务方式批量写入
 */
object PreferenceStore {
    /**
     * Set by beginTransaction and cleared by commit; put reads it to decide whether to buffer.
     */
    private val inTransaction = AtomicBoolean(false)
    /**
     * Maps file name to key-value map, so a later put to the same key replaces the buffered value.
     */
    private val pendingWrites: MutableMap<String, MutableMap<String, Any?>> = LinkedHashMap()

    private fun getPrefs(fileName: String): SharedPreferences {
        return AppContext.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    /**
     * Only Long, String, Int, Boolean, Float and string sets are handled; a null default matches
     * no branch and throws IllegalArgumentException.
     */
    private fun <T> readValue(preferences: SharedPreferences, key: String, default: T): T {
        @Suppress("UNCHECKED_CAST")
        return when (default) {
            is Long -> preferences.getLong(key, default) as T
            is String -> preferences.getString(key, default) as T
            is Int -> preferences.getInt(key, default) as T
            is Boolean -> preferences.getBoolean(key, default) as T
            is Float -> preferences.getFloat(key, default) as T
            is Set<*> -> preferences.getStringSet(key, default as Set<String>) as T
            else -> throw IllegalArgumentException("Unsupported type")
        }
    }

    /**
     * A null value also falls to the else branch and throws.
     */
    private fun <T> writeValue(editor: SharedPreferences.Editor, key: String, value: T)
            : SharedPreferences.Editor {
        @Suppress("UNCHECKED_CAST")
        return when (value) {
            is Long -> editor.putLong(key, value)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Set<*> -> editor.putStringSet(key, value as Set<String>)
            else -> throw IllegalArgumentException("Unsupported type")
        }
    }

    fun beginTransaction() {
        // Cleared after the open check, so a failed begin keeps the open transaction's pending
        // writes.
        if (inTransaction.getAndSet(true)) {
            // A second begin without commit fails here.
            throw IllegalAccessException("Please end the last transaction first")
        }
        pendingWrites.clear()
    }

    /**
     * 事务内的写入先暂存, 在此统一写入;
     * 在Transaction内使用get()是读取不到暂存的值的, 因为get()是直接读SP
     */
    fun commit() {
        // getAndSet(false) ends the transaction before writing and makes commit a no-op when none
        // is open. If a write throws, the buffer stays until the next beginTransaction clears it.
        if (inTransaction.getAndSet(false)) {
            for ((fileName, runMap) in pendingWrites) {
                val editor = getPrefs(fileName).edit()
                for ((key, value) in runMap) {
                    writeValue(editor, key, value)
                }
                // apply updates the in-memory preferences now and writes to disk asynchronously.
                editor.apply()
            }
            pendingWrites.clear()
        }
    }

    fun <T> get(fileName: String, key: String, default: T): T {
        val preferences: SharedPreferences = getPrefs(fileName)
        return readValue(preferences, key, default)
    }

    fun <T> put(fileName: String, key: String, value: T) {
        // Inside a transaction a bad value is only caught at commit.
        if (inTransaction.get()) {
            val puts = pendingWrites.getOrPut(fileName) { LinkedHashMap() }
            puts[key] = value
        } else {
            // Outside a transaction each put gets its own editor and apply.
            getPrefs(fileName).edit().let { writeValue(it, key, value).apply() }
        }
    }
}
