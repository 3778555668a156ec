package app.core.value

/**
 * Marker for values that can be read; it adds no members to Value.
 */
interface Readable<V> : Value<V>
