package app.ffmpeg

import java.io.File

/**
 * 编码任务
 */
interface EncodeTask {

    /**
     * 获取合成的结果文件
     */
    val resultFiles: Pair<String, File>

    /**
     * 清理记录的状态
     */
    fun clearState()

    /**
     * 取消处理任务
     */
    fun cancel()
}
