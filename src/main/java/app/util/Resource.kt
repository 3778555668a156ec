/*
 * Resolves colors, drawables, strings, string arrays and resource identifiers through the
 * application context, so results follow the app's current configuration rather than any activity
 * theme.
 */
package app.util

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.core.AppContext

fun getColor(id: Int): Int {
    return ContextCompat.getColor(AppContext.context, id)
}

fun getDrawable(id: Int): Drawable {
    // The non-null assertion turns a missing drawable into a NullPointerException instead of
    // returning null.
    return ContextCompat.getDrawable(AppContext.context, id)!!
}

fun getResourceId(name: String, defType: String): Int {
    // getIdentifier returns 0 when the app package has no resource of that name and type.
    return AppContext.context.resources.getIdentifier(name, defType, AppContext.context.packageName)
}

/**
 * formatArgs are applied as format arguments to the string; with none, the string is returned as
 * stored.
 */
fun getString(id: Int, vararg formatArgs: Any): String {
    return AppContext.context.getString(id, *formatArgs)
}

fun getStringArray(id: Int): Array<String> {
    return AppContext.context.resources.getStringArray(id)
}

fun getColorCompat(id: Int): Int {
    return ContextCompat.getColor(AppContext.context, id)
}

fun Int.getDrawableCompat(): Drawable {
    return ContextCompat.getDrawable(AppContext.context, this)!!
}

fun getStringFormatted(id: Int, vararg formatArgs: Any): String {
    return AppContext.context.getString(id, *formatArgs)
}
