package app.util

import java.util.TimeZone

object DayUtils {
    /**
     * 跨越天数
     */
    fun daysBetween(smallDate: Long, bigDate: Long): Long {
        // 计算时区偏移量
        val timeZone = TimeZone.getDefault()

        // 调整日期，加上时区偏移量以得到本地时间表示
        val smallDayMs = smallDate + timeZone.getOffset(smallDate)
        // getOffset includes daylight saving time at each instant.
        val bigDayMs = bigDate + timeZone.getOffset(bigDate)

        // 一天的总毫秒数
        val oneDayMs = 24 * 60 * 60 * 1000L

        // 计算天数差，并取绝对值
        return Math.abs(smallDayMs / oneDayMs - bigDayMs / oneDayMs)
    }

    /**
     * This counts local day boundaries, not elapsed time, so 23:59 and 00:01 the next day are one
     * day apart.
     */
    fun isSameDay(smallDate: Long, bigDate: Long): Boolean = daysBetween(smallDate, bigDate) == 0L
}
