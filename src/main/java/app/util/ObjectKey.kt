/*
 * Builds an identity string from an object's runtime class name and hashCode.
 */
package app.util

/**
 * 获取由类名和hashCode组成的对象标识字符串
 */
fun Any.objectKey(): String {
    return this::class.java.name + "_" + this.hashCode()
}
