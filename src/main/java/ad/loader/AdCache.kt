/*
 * Keeps loaded ad entries by key in one shared map, and lookups go through validate, which
 * releases and evicts expired or overshown entries.
 */
package ad.loader

internal object AdCache {
    private val cache = HashMap<String, AdEntry<*>>(20)
    fun store(entry: AdEntry<*>?): Boolean {
        // A null or invalid entry yields false and is not stored.
        val available = entry?.isValid ?: false
        if (available) {
            cache[entry!!.key] = entry
        }
        return available
    }

    operator fun get(key: String): AdEntry<*>? {
        if (validate(key)) {
            return cache[key]
        }
        return null
    }

    fun validate(key: String): Boolean {
        val entry = cache[key]
        return if (entry != null) {
            val valid = entry.isValid
            if (!valid) {
                entry.release()
                cache.remove(key)
            }
            valid
        } else false
    }

}
