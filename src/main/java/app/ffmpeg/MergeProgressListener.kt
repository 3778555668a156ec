package app.ffmpeg

import app.picker.MediaEntity

/**
 * 编码进度监听器接口，用于接收视频编码相关的进度和结果事件。
 */
interface MergeProgressListener {

    /**
     * 编码进度更新回调。
     *
     * @param progress 当前编码进度（0 到 100）
     */
    fun onProgressUpdate(progress: Float)

    /**
     * 编码任务完成回调。
     *
     * @param isCanceled 编码是否被取消
     * @param mediaItem 未取消且有输出时返回生成的 MediaEntity 对象；否则返回 null
     */
    fun onProgressFinished(isCanceled: Boolean, mediaItem: MediaEntity?)
}
