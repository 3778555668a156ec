package app.core.value

/**
 * Exposes its value both through get() and by being called as a function, so an instance can be
 * passed wherever a () -> V is expected.
 */
interface Provider<V> : Readable<V>, () -> V {
    override fun getHandle(): ProviderHandle<V>
    fun get(): V

    /**
     * The handle is itself callable, so it can be stored in place of the provider.
     */
    interface ProviderHandle<V> : Handle, () -> V
}
