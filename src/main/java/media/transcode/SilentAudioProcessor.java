/*
 * Produces a silent audio track for a trim range by feeding zero-filled 16-bit PCM frames into an
 * encoder and muxing its output. Each process call drains the encoder first, then queues silent
 * frames until no input buffer is free. Input timestamps come from a frame counter. Both feeding
 * and draining stop once the last encoded timestamp passes endUs. prepare must run before process,
 * and release frees the encoder.
 */
package media.transcode;

import android.media.MediaCodec;
import android.media.MediaFormat;

import app.util.ExtensionsKt;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 静音音轨处理器
 */
public class SilentAudioProcessor implements TrackProcessor {
    private static final Muxer.TrackType TRACK_TYPE = Muxer.TrackType.AUDIO;
    /**
     * Bytes per queued frame: 1024 shorts, which is 512 sample frames in stereo.
     */
    private static final int AUDIO_FRAME_SIZE = 2048;
    private final MediaFormat inputFormat;  // 音轨输入参数
    private final Muxer muxer;              // 混流器
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();   // dequeueOutputBuffer 用来输出的对象
    private final long startUs;             // 裁切开始位置
    private final long endUs;               // 裁切结束位置
    private final long baseOffsetUs;        // 编码的pts偏移(us)

    private MediaCodec encoder;
    private boolean inputEnded, outputEnded;
    private boolean encoderStarted;
    private MediaFormat outputFormat;
    /**
     * Encoder output pts before the offset is added; compared with endUs and used for progress.
     */
    private long sampleTimeUs;          // 采样时高
    /**
     * Counts queued frames; the next frame's pts is derived from it.
     */
    private long sampleCount = 0;

    private long lastPresentationTimeUs;// 编码的输出帧时高
    private CodecBuffers encoderBuffers;// 编码器的输入/输出buffer

    public SilentAudioProcessor(long baseOffsetUs, MediaFormat inputFormat, Muxer muxer, long startUs, long endUs) {
        this.inputFormat = inputFormat;
        this.muxer = muxer;
        this.startUs = startUs;
        this.endUs = endUs;
        this.baseOffsetUs = baseOffsetUs;
    }

    // 文件是否已经发送完毕
    private boolean isPastEnd() {
        // Shared stop condition for input and output: true once the latest encoder output pts,
        // which counts from 0, exceeds endUs.
        return sampleTimeUs > endUs;
    }

    // encoder
    // output-> muxer
    private int drainEncoder(long timeoutUs) {
        // Reaching the end marks the output finished without waiting for an encoder end-of-stream,
        // and every later call returns DRAIN_STATE_NONE at once.
        if (isPastEnd()) {
            outputEnded = true;
            ExtensionsKt.logDebug("MergeSilentAudioComposer", "already EncodeEOS");
        }
        if (outputEnded) {
            return DRAIN_STATE_NONE;
        }
        // 查找输出缓冲区状态
        int index = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        switch (index) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return DRAIN_STATE_NONE;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                // The format may change only once; its arrival adds the audio track and starts the
                // muxer, which must happen before any writeSampleData.
                if (outputFormat != null) {
                    throw new RuntimeException("Audio output format changed twice.");
                }
                outputFormat = encoder.getOutputFormat();
                // 混流器
                muxer.addTrack(TRACK_TYPE, outputFormat);
                muxer.start();
                ExtensionsKt.logError("RemixAudio", "actualOutputFormat=" + outputFormat);
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
            }
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                encoderBuffers = new CodecBuffers(encoder);
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
            default:
                if (outputFormat == null) {
                    throw new RuntimeException("Could not determine actual output format.");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputEnded = true;
                    // Zero the size so the end-of-stream buffer writes nothing.
                    bufferInfo.set(0, 0, 0, bufferInfo.flags);
                }
                // Codec config data is released without being written as a sample.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    encoder.releaseOutputBuffer(index, false);
                    return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                    ExtensionsKt.logDebug("MergeSilentAudioComposer", "Silent Audio presentationTimeUs=" + bufferInfo.presentationTimeUs + " bufferInfo =" + bufferInfo.size);
                    // The pts is recorded before the offset so isPastEnd and getTimeUs stay on the
                    // encoder's own timeline.
                    sampleTimeUs = bufferInfo.presentationTimeUs;
                    bufferInfo.presentationTimeUs += baseOffsetUs;
                    lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                    muxer.writeSampleData(TRACK_TYPE, encoderBuffers.getOutputBuffer(index), bufferInfo);
                }
                // 释放输出缓冲区
                encoder.releaseOutputBuffer(index, false);
        }
        // Every buffer taken, except codec config, returns DRAIN_STATE_CONSUMED, so process keeps
        // draining.
        return DRAIN_STATE_CONSUMED;
    }

    private int queueSilentInput(long timeoutUs) {
        // Returns DRAIN_STATE_CONSUMED for each queued frame, and DRAIN_STATE_NONE when input has
        // ended or no buffer is free.
        if (inputEnded) return DRAIN_STATE_NONE;
        // 已超过裁切结束位置
        if (isPastEnd()) {
            // input eof
            inputEnded = true;
            ExtensionsKt.logDebug("MergeSilentAudioComposer", "already ExtractorEOS");
            return DRAIN_STATE_NONE;
        }
        // A newly allocated direct buffer is zero-initialised, so it holds one frame of silence.
        ShortBuffer shortBuffer = ByteBuffer.allocateDirect(AUDIO_FRAME_SIZE).order(ByteOrder.nativeOrder()).asShortBuffer();
        // 从编码器中，查找索引，获得超时时间内
        int index = encoder.dequeueInputBuffer(timeoutUs);
        if (index < 0) {
            return DRAIN_STATE_NONE;
        }
        // 编码器的输入buffer
        ShortBuffer encoderInput = encoderBuffers.getInputBuffer(index).asShortBuffer();
        // Copies all 1024 shorts, i.e. 2048 bytes, into the encoder's input buffer.
        encoderInput.put(shortBuffer);
        ((Buffer) encoderInput).position(0);
        // Integer arithmetic. Example with 2 channels at 48 kHz: buffers 0, 1 and 2 get pts 0,
        // 10666 and 21333.
        long presentationTimeUs = sampleCount * (AUDIO_FRAME_SIZE / 2) * 1000000L / inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                / inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // 将静音数据送入编码器
        encoder.queueInputBuffer(index, 0, AUDIO_FRAME_SIZE, presentationTimeUs, 0);
        sampleCount++;
        return DRAIN_STATE_CONSUMED;
    }

    @Override
    public boolean isFinished() {
        return outputEnded;
    }

    @Override
    public long getTimeUs() {
        // Negative until the output pts reaches startUs, because silence timestamps start at 0;
        // Mp4Composer clamps negative times to 0.
        return sampleTimeUs - startUs;
    }

    /**
     * Return codes of drainEncoder and queueSilentInput: nothing done, retry now, something
     * consumed.
     */
    private static final int DRAIN_STATE_NONE = 0;
    private static final int DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY = 1;
    private static final int DRAIN_STATE_CONSUMED = 2;

    @Override
    public boolean process() {
        boolean busy = false;
        int status;
        // Drain until the encoder has nothing ready, then feed silence until no input buffer is
        // free or the end is reached.
        while (drainEncoder(0) != DRAIN_STATE_NONE) {
            busy = true;
        }
        do {
            status = queueSilentInput(0);
            if (status != DRAIN_STATE_NONE) busy = true;
        } while (status == DRAIN_STATE_CONSUMED);
        return busy;
    }

    @Override
    public long getPresentationTimeUs() {
        return lastPresentationTimeUs;
    }

    @Override
    public boolean prepare() {
        try {
            // inputFormat is the target AAC format, so only an encoder is needed; the silence
            // itself is generated in queueSilentInput.
            encoder = MediaCodec.createEncoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        } catch (Exception e) {
            ExtensionsKt.logError("RemixAudio", "音频异常：" + e.getMessage());
            return false;
        }
        encoder.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        encoderStarted = true;
        encoderBuffers = new CodecBuffers(encoder);
        return true;
    }

    @Override
    public void release() {
        if (encoder != null) {
            // stop is called only if start succeeded; the field is cleared so a repeated release
            // does nothing.
            if (encoderStarted) encoder.stop();
            encoder.release();
            encoder = null;
        }
    }
}
