/*
 * Derives new ARGB colour ints from an existing one. darkenColor and lightenColor scale each of
 * red, green and blue by a fraction, clamp the result to 0..255 and keep the original alpha.
 * adjustBrightness chooses between them through the private canLightenColor check, and withAlpha
 * replaces only the alpha byte. Every function is stateless.
 */
package app.util

import android.graphics.Color

object ColorUtils {

    /**
     * 判断颜色的各通道按指定比例提亮后是否都小于 255。
     * @param color 要判断的原始颜色。
     * @param fraction 亮度调整的比例。
     */
    private fun canLightenColor(color: Int, fraction: Float): Boolean {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        // True only when all three channel checks pass; adjustBrightness then lightens the colour,
        // and otherwise it darkens it by the same fraction.
        return canLightenChannel(red, fraction) && canLightenChannel(green, fraction) && canLightenChannel(blue, fraction)
    }


    private fun canLightenChannel(color: Int, fraction: Float): Boolean {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return red * (1 + fraction) < 0xFF && green * (1 + fraction) < 0xFF && blue * (1 + fraction) < 0xFF
    }



    /**
     * 通过降低颜色的亮度来生成一个新的颜色。
     * @param color 要操作的原始颜色。
     * @param fraction 亮度降低的比例。
     * @return 一个新的颜色，其亮度根据指定的比例进行了调整。
     */
    fun darkenColor(color: Int, fraction: Float): Int {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(Color.alpha(color), darkenChannel(red, fraction), darkenChannel(green, fraction), darkenChannel(blue, fraction))
    }

    fun lightenColor(color: Int, fraction: Float): Int {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(Color.alpha(color),
                lightenChannel(red, fraction),
                lightenChannel(green, fraction),
                lightenChannel(blue, fraction))
    }

    fun adjustBrightness(color: Int, fraction: Float): Int {
        return if (canLightenColor(color, fraction)) {
            lightenColor(color, fraction)
        } else {
            darkenColor(color, fraction)
        }
    }

    private fun darkenChannel(color: Int, fraction: Float): Int {
        // Subtracts that fraction of the channel, floors the result at 0 and then truncates, e.g.
        // 200 with 0.25 gives 150.
        return Math.max(color - (color * fraction), 0f).toInt()
    }

    private fun lightenChannel(color: Int, fraction: Float): Int {
        // Adds that fraction of the channel and caps the result at 255, e.g. 200 with 0.5 gives
        // 300, which is clamped to 255.
        return Math.min(color + (color * fraction), 255f).toInt()
    }

    /**
     * 把颜色设置透明度
     */
    fun withAlpha(color: Int, alpha: Int): Int {
        require(alpha in 0..255) { "alpha must be between 0 and 255." }
        // Keeps the low 24 RGB bits and puts alpha in the top byte, so 0xFF336699 with alpha 0x80
        // becomes 0x80336699.
        return (color and 0x00ffffff) or (alpha shl 24)
    }
}
