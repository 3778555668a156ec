package app.core.value

/**
 * Combines the readable and provider roles for a value that has exactly one current instance.
 */
interface SingleValue<V> : Readable<V>, Provider<V>
