package app.util

import android.animation.Keyframe

/**
 * 创建 [count] 个在 0 到 1 之间均匀分布的 [Keyframe], 每一帧的值由 [keyFrameValue]
 * 根据 (index, count, start, end) 计算得出.
 *
 * [count] 必须为奇数, 否则抛出 [IllegalArgumentException].
 */
object KeyframeUtils {
    fun createKeyframes(
        count: Int,
        start: Float,
        end: Float,
        keyFrameValue: (Int, Int, Float, Float) -> Float
    ): Array<Keyframe> {
        // An odd count places a keyframe exactly at fraction 0.5, the middle of the cycle.
        if (count % 2 == 0) throw IllegalArgumentException("周期型动画关键帧总数量,必须为奇数")
        // Fractions are evenly spaced. For example, a count of 5 gives 0, 0.25, 0.5, 0.75 and 1.
        val step: Float = 1F / (count - 1)
        return Array(count) { index ->
            Keyframe.ofFloat(
                step * index,
                keyFrameValue.invoke(index, count, start, end)
            )
        }
    }
}
