/*
 * Draws a Drawable into a Bitmap of the given size and config. If the drawable already wraps a
 * bitmap with a matching config, that bitmap is reused or scaled instead.
 */
package app.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

fun Drawable.toBitmap(
    width: Int = intrinsicWidth,
    height: Int = intrinsicHeight,
    config: Bitmap.Config? = null
): Bitmap {
    // A null config accepts any bitmap config, so only an explicit config that differs forces the
    // redraw path.
    if (this is BitmapDrawable && (config == null || (this.bitmap.config == config))) {
        if (width == bitmap.width && height == bitmap.height) {
            return bitmap
        } else {
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
    }
    // The bounds are saved because drawing needs bounds 0,0,width,height, and the caller's bounds
    // are restored afterwards.
    val oldLeft = bounds.left
    val oldTop = bounds.top
    val oldRight = bounds.right
    val oldBottom = bounds.bottom
    val bitmap = Bitmap.createBitmap(width, height, config ?: Bitmap.Config.ARGB_8888)
    setBounds(0, 0, width, height)
    draw(Canvas(bitmap))
    setBounds(oldLeft, oldTop, oldRight, oldBottom)
    return bitmap
}
