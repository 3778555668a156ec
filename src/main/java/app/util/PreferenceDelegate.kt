/*
 * Backs a delegated property with PreferenceStore, using the property's name as the key and, by
 * default, the package name as the file.
 */
package app.util

import app.core.AppContext
import kotlin.reflect.KProperty

class PreferenceDelegate<T>(
    private var defaultValue: T,
    private val fileName: String = AppContext.context.packageName,
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // The runtime type of defaultValue picks the typed getter.
        return PreferenceStore.get(fileName, property.name, defaultValue)
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        PreferenceStore.put(fileName, property.name, value)
    }

}
