/*
 * Re-encodes one audio track for a trim range. Compressed samples are pulled from an extractor
 * shared with the video side, decoded, passed through a Remixer with a fade gain, then encoded
 * into the muxer. Each process call runs the stages from the sink backwards: drain the encoder,
 * drain the decoder into the remixer, remix into the encoder, then feed the decoder, each dequeue
 * using a zero timeout. Decoder input timestamps are rebased to the range start, and encoder
 * output is shifted by ptsOffsetUs before muxing. prepare must succeed before process, and release
 * frees both codecs.
 */
package media.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.util.ExtensionsKt;

public class RemixAudioProcessor implements TrackProcessor {
    private static final Muxer.TrackType AUDIO_TYPE = Muxer.TrackType.AUDIO;
    private final MediaFormat outputFormat;
    private final Muxer muxer;              // 混流器
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();   // 用来输出的对象
    private final MediaExtractor extractor;
    private final long startUs;     // 裁切开始位置
    private final long endUs;       // 裁切结束位置
    private final int trackIndex;   // 音轨在媒体中的位置
    private final long ptsOffsetUs; // 编码的pts偏移(us)

    /**
     * Both codecs are created in prepare, and the Remixer is built over them.
     */
    private MediaCodec decoder, encoder;
    private boolean inputEnded, decoderEnded, encoderEnded;     // 对应的状态
    /**
     * Kept separately from the codec fields so release stops only a codec that was actually
     * started.
     */
    private boolean decoderStarted, encoderStarted;
    private Remixer remixer;

    private long lastSampleTimeUs;      // 编码的输出帧时高
    /**
     * Zero at startUs because startUs was subtracted from the decoder input pts; it drives
     * progress, the fade gain and the end check.
     */
    private long lastInputTimeUs;       // 编码输出帧未加偏移的时间(us)

    private boolean fadeIn = false;         // 起始音量爬升
    private boolean fadeOut = false;        // 结束音量降低

    private CodecBuffers decoderBuffers;    // 解码器的输入buffer
    private CodecBuffers encoderBuffers;    // 编码器的输出buffer(用来读取)等

    /**
     * @param extractor       音频提取器
     * @param ptsOffsetUs     pts偏移(us)
     * @param audioTrackIndex 音轨在媒体中的位置
     * @param outputFormat    音轨输出参数
     * @param muxer           混流器
     * @param startUs         裁切开始位置
     * @param endUs           裁切结束位置
     */
    public RemixAudioProcessor(MediaExtractor extractor, long ptsOffsetUs, int audioTrackIndex, MediaFormat outputFormat, Muxer muxer, long startUs, long endUs) {
        this.extractor = extractor;
        this.trackIndex = audioTrackIndex;
        this.outputFormat = outputFormat;
        this.muxer = muxer;
        this.startUs = startUs;
        this.endUs = endUs;
        this.ptsOffsetUs = ptsOffsetUs;
    }

    // decoder.output -> remixer.input
    private int drainDecoder(long timeoutUs) {
        // Return codes: 0 means nothing to do, 1 means retry at once after a format or buffer
        // change, and 2 means a buffer was taken.
        if (decoderEnded) {
            return 0;
        }
        // 输出队列中找到索引
        int index = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        // INFO_OUTPUT_FORMAT_CHANGED falls through to return 1 after passing the new PCM format to
        // the remixer, so process drains again immediately.
        switch (index) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // 解码器的输出格式发生改变
                remixer.setOutputFormat(decoder.getOutputFormat());
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                // 立即重试
                return 1;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return 0;
            default: {
                // 后续处理
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    decoderEnded = true;
                    remixer.addSample(-1, 0);
                } else if (bufferInfo.size > 0) {
                    remixer.addSample(index, bufferInfo.presentationTimeUs);
                }
                return 2;
            }
        }
    }

    /**
     * Set once, from the encoder's first format change; its presence is required before any sample
     * is written.
     */
    private MediaFormat actualOutputFormat;

    private int drainEncoder(long timeoutUs) {
        // Once the rebased time reaches the range length, the track stops without waiting for an
        // encoder end-of-stream, and the audio track is unselected so the extractor no longer
        // returns its samples.
        if (isEndReached()) {
            encoderEnded = true;
            extractor.unselectTrack(trackIndex);
        }
        if (encoderEnded) return 0;
        // dequeueOutputBuffer(MediaCodec.BufferInfo, long) 给定一个 超时时间(us)，等待编码器 输出一个缓冲区 或者 发送状态信息
        int index = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        switch (index) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // actualOutputFormat 必须为null, 确保更换一次
                if (actualOutputFormat != null) {
                    throw new RuntimeException("Audio output format changed twice.");
                }
                // 获得输出的实际格式参数
                actualOutputFormat = encoder.getOutputFormat();
                // 开启混流，添加轨道
                muxer.addTrack(AUDIO_TYPE, actualOutputFormat);
                // 启动
                muxer.start();
                ExtensionsKt.logError("RemixAudio", "encoder actualOutputFormat=" + actualOutputFormat);
                return 1;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                encoderBuffers = new CodecBuffers(encoder);
                return 1;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return 0;
            default:
                // 编码的不能为null
                if (actualOutputFormat == null) {
                    throw new RuntimeException("Could not determine actual output format.");
                }
                // 结束标志, 此时缓冲区的内容没用
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    encoderEnded = true;
                    // Zero size and pts so nothing of the end-of-stream buffer is written.
                    bufferInfo.set(0, 0, 0, bufferInfo.flags);
                    extractor.unselectTrack(trackIndex);
                }
                // 编解码器配置数据，不写入混流
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    encoder.releaseOutputBuffer(index, false);
                    return 1;
                }
                // 写入混流
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                    // The rebased time is kept before the offset is added, e.g. 500,000 with
                    // ptsOffsetUs 3,000,000 is muxed as 3,500,000.
                    lastInputTimeUs = bufferInfo.presentationTimeUs;
                    bufferInfo.presentationTimeUs += ptsOffsetUs;
                    lastSampleTimeUs = bufferInfo.presentationTimeUs;
                    muxer.writeSampleData(AUDIO_TYPE, encoderBuffers.getOutputBuffer(index), bufferInfo);
                    ExtensionsKt.logDebug("MergeAudioComposer", "encoder lastSamplePresentationTimeUs=" + lastSampleTimeUs);
                }
                // 释放输出缓冲区
                encoder.releaseOutputBuffer(index, false);
                return 2;
        }
    }

    // 解码
    private int feedDecoder(long timeoutUs) {
        // Returns 2 after queuing a sample and 0 otherwise, including right after queuing end of
        // stream.
        if (inputEnded) return 0;
        // 当前音轨索引
        int extractorTrackIndex = extractor.getSampleTrackIndex();
        // The extractor interleaves all selected tracks; when the next sample belongs to another
        // track, this side waits until that track consumes it.
        if (extractorTrackIndex >= 0 && extractorTrackIndex != trackIndex) {
            return 0;
        }
        // dequeueInput 给定 timeoutUs，等待获得一个输入缓冲区
        int index = decoder.dequeueInputBuffer(timeoutUs);
        if (index < 0) {
            return 0;
        }
        // A negative track index means the extractor has no more samples, so end of stream is
        // queued instead of data.
        if (extractorTrackIndex < 0 || isFinished()) {
            // 结束标志
            inputEnded = true;
            // 输入队列缓冲区，传递一个空的缓冲区，并加上结束标志，告知解码器已到达流的末尾
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }
        // 提取器，读取音轨提取数据
        int size = extractor.readSampleData(decoderBuffers.getInputBuffer(index), 0);
        boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        // Subtracting startUs makes decoder timestamps count from the trim start, e.g. a sample at
        // 12,000,000 with startUs 10,000,000 enters as 2,000,000.
        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime() - startUs, isKeyFrame ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0);
        extractor.advance();
        return 2;
    }

    /**
     * Linear gain from lastInputTimeUs. Fade-in ramps from 0 to 1 over the first 2 s, e.g. 500,000
     * gives 0.25. Fade-out ramps from 1 to 0 over the last 2 s of endUs - startUs, e.g. 9,500,000
     * of 10,000,000 gives 0.25. Fade-in wins where both apply, and any other time gives 1.
     */
    private float computeVolume() {
        // 2s
        long fadeDurationUs = (long) (2 * 1e6);
        long presentationTimeUs = lastInputTimeUs;
        // 前2s 音量渐强
        if (fadeIn && presentationTimeUs >= 0 && presentationTimeUs <= fadeDurationUs) {
            return presentationTimeUs / (float) fadeDurationUs;
        }
        // 最后2s 音量渐弱
        if (fadeOut) {
            long outDurationUs = endUs - startUs;   // 总时长
            if (presentationTimeUs <= outDurationUs && presentationTimeUs + fadeDurationUs >= outDurationUs) {
                return (outDurationUs - presentationTimeUs) / (float) fadeDurationUs;
            }
        }
        return 1.0f;
    }

    // 找到最后一帧
    private boolean isEndReached() {
        // Compares rebased time with the range length, e.g. a 10 s to 18 s range ends once
        // lastInputTimeUs reaches 8,000,000.
        return lastInputTimeUs >= endUs - startUs;
    }

    @Override
    public boolean isFinished() {
        // Finished only when the encoder has ended, either through end of stream or by reaching
        // the range end in drainEncoder.
        return encoderEnded;
    }

    @Override
    public long getTimeUs() {
        return lastInputTimeUs;
    }

    @Override
    public boolean process() {
        // True if any stage did work; Mp4Composer sleeps briefly when every track returns false.
        boolean busy = false;

        int status;
        // 反复检测编码是否完成
        while (drainEncoder(0) != 0) {
            busy = true;
        }
        do {
            // 解码
            status = drainDecoder(0);
            if (status != 0) {
                busy = true;
            }
            // status 为 1 时（解码器输出格式或缓冲区改变）立即重试
        } while (status == 1);

        // 取出 drainDecoder 放入 remixer 的解码数据，混合后送入编码器
        while (remixer.remix(0, computeVolume())) {
            busy = true;
        }
        // 从提取器读取数据送入解码器
        do {
            status = feedDecoder(0);
            if (status != 0) {
                busy = true;
            }
        } while (status == 2);
        return busy;
    }

    @Override
    public long getPresentationTimeUs() {
        return lastSampleTimeUs;
    }

    @Override
    public boolean prepare() {
        // 选择轨
        extractor.selectTrack(trackIndex);
        // 初始一个音频编码
        try {
            // The encoder is created first so the Remixer can be built once both codecs exist.
            encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
        } catch (Exception e) {
            ExtensionsKt.logError("RemixAudio", "音频异常：" + e.getMessage());
            // Unselecting on failure keeps the extractor from returning samples of a track no one
            // will read.
            extractor.unselectTrack(trackIndex);
            return false;
        }
        // 配置： null 用不到，没有要渲染的
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // 启动编码器
        encoder.start();
        encoderStarted = true;
        encoderBuffers = new CodecBuffers(encoder);

        // 解码器
        MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
        try {
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        } catch (Exception e) {
            ExtensionsKt.logError("RemixAudio", "音频异常：" + e.getMessage());
            // release() still stops and frees the encoder that was already started above.
            extractor.unselectTrack(trackIndex);
            return false;
        }
        // The decoder takes the source track's format as it is.
        decoder.configure(inputFormat, null, null, 0);
        decoder.start();
        decoderStarted = true;
        decoderBuffers = new CodecBuffers(decoder);
        // decoder.output 输出 remix 输入缓冲区，解码数据
        remixer = new Remixer(decoder, encoder, outputFormat);
        return true;
    }

    /**
     * Set these before process; computeVolume reads them on every remix step.
     */
    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void setFadeOut(boolean fadeOut) {
        this.fadeOut = fadeOut;
    }

    @Override
    public void release() {
        // stop is called only on started codecs, since MediaCodec.stop throws
        // IllegalStateException otherwise; the fields are nulled so a second release does nothing.
        if (decoder != null) {
            if (decoderStarted) decoder.stop();
            decoder.release();
            decoder = null;
        }
        if (encoder != null) {
            if (encoderStarted) encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

}
