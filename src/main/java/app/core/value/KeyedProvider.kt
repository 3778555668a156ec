package app.core.value

/**
 * Same shape as Provider, but every read needs a key; callable as (T) -> V.
 */
interface KeyedProvider<T, V> : Readable<V>, (T) -> V {
    override fun getHandle(): KeyedProviderHandle<T, V>
    fun get(key: T): V

    interface KeyedProviderHandle<T, V> : Handle, (T) -> V
}
