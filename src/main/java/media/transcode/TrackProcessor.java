package media.transcode;

/**
 * Pull-style track pipeline: call prepare, call process until isFinished is true, then call
 * release.
 */
interface TrackProcessor {
    /**
     * 是否已经完成所有流程，包括绘制/生成/写入
     * <p>
     * 此时可调用{@link #release()}
     */
    boolean isFinished();

    /**
     * 获取处理进度，已处理的时间 us
     */
    long getTimeUs();

    /**
     * 执行处理
     *
     * @return true 执行有效
     */
    boolean process();

    /**
     * 获取总时间 us
     */
    long getPresentationTimeUs();

    /**
     * 前置准备
     */
    boolean prepare();

    /**
     * 释放资源
     */
    void release();

}
