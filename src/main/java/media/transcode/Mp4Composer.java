/*
 * Transcodes one time range of a source video into a shared muxer as one pass of a multi-pass job.
 * compose opens a MediaExtractor and builds a VideoComposer for the video track. Unless only video
 * is wanted, it also builds a RemixAudioProcessor for the source audio, or a SilentAudioProcessor
 * when the source has no audio track. It then steps the processors in turn until each reports
 * finished or cancel is called, reporting progress scaled into this pass's share of the whole job.
 * On exit the processors and the extractor are released and their fields cleared.
 */
package media.transcode;

import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Range;
import android.util.Size;

import com.mimevan.videomerger.util.ExtensionKt;

import app.core.AppContext;
import kotlin.Triple;
import app.util.ExtensionsKt;

import java.io.IOException;

public class Mp4Composer {
    private final int passIndex;        // 当前是第几遍处理
    private final int passCount;        // 总共处理几遍
    /**
     * Trim range in source microseconds; durationUs is its length and the denominator of each
     * track's progress fraction.
     */
    private final long startUs;
    private final long endUs;
    private final long durationUs;
    private MediaExtractor extractor;
    private TrackProcessor audioComposer;
    private VideoComposer videoComposer;
    private MergeComposer.ProgressListener progressListener;
    /**
     * Written by cancel, possibly from another thread, and read on every loop iteration; volatile
     * makes the write visible to the composing thread.
     */
    private volatile boolean canceled = false;

    /**
     * @param passIndex 当前是第几遍处理
     * @param passCount 总共处理几遍
     * @param timeRangeUs 需要裁切的时间段(微秒)
     */
    public Mp4Composer(int passIndex, int passCount, Range<Long> timeRangeUs) {
        this.passIndex = passIndex;
        this.passCount = passCount;
        startUs = timeRangeUs.getLower();
        endUs = timeRangeUs.getUpper();
        durationUs = endUs - startUs;
    }

    /**
     * Maps this pass's 0..1 progress onto the whole job, e.g. passIndex 1, passCount 3 and
     * progress 0.5 give (1 + 0.5) / 3 = 0.5.
     */
    private float toOverallProgress(float progress) {
        return (passIndex + progress) / passCount;
    }

    /**
     * Negative track times are clamped to 0. A finished track counts as 1 whatever its time;
     * otherwise time over durationUs is capped at 1, e.g. 2,500,000 of a 10,000,000 range gives
     * 0.25.
     */
    private float getAudioProgress() {
        long timeUs = audioComposer.getTimeUs();
        timeUs = Math.max(0, timeUs);
        float progress = 1.0f;
        if (!audioComposer.isFinished()) {
            progress = Math.min(1.0f, timeUs / (float) durationUs);
        }
        return progress;
    }

    /**
     * Target audio for both audio processors is AAC-LC at 48 kHz stereo and 128 kbps; the 100 KiB
     * max input size covers the 2048-byte frames the silent processor queues.
     */
    private MediaFormat createAudioFormat() {
        int aacBitrate = 128 * 1000;// 128K
        int channelCount = 2;
        int samplerate = 48000;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, samplerate, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, aacBitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        int maxInputSize = 100 * 1024;
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        return format;
    }

    /**
     * Same rule as getAudioProgress, applied to the video composer.
     */
    private float getVideoProgress() {
        long timeUs = videoComposer.getTimeUs();
        timeUs = Math.max(0, timeUs);
        float progress = 1.0f;
        if (!videoComposer.isFinished()) {
            progress = Math.min(1.0f, timeUs / (float) durationUs);
        }
        return progress;
    }

    private void processVideoAndAudio() {
        // Without a positive range length no fraction can be computed, so -1 is sent once instead
        // and the periodic updates below are skipped.
        if (durationUs <= 0) {
            if (progressListener != null) {
                progressListener.onProgress(-1.0f);
            }
        }
        long loop = 0;
        // Each iteration gives one step to each track, so neither track starves the other on the
        // shared extractor; the loop ends when both have finished or cancel is set.
        while ((!videoComposer.isFinished() || !audioComposer.isFinished()) && !canceled) {
            boolean videoStepped = videoComposer.processFrame();
            boolean audioStepped = audioComposer.process();
            boolean stepped = videoStepped || audioStepped;
            loop++;
            // Progress is computed only every 10th iteration, and the overall value is the average
            // of the two track fractions.
            if (durationUs > 0 && loop % 10 == 0) {
                float videoProgress = getVideoProgress();
                float audioProgress = getAudioProgress();

                ExtensionsKt.logDebug("GPUMp4Composer", "v:" + videoProgress + " a:" + audioProgress + " t:" + ((videoProgress + audioProgress) / 2));

                if (progressListener != null) {
                    float overallProgress = toOverallProgress((videoProgress + audioProgress) / 2f);
                    progressListener.onProgress(overallProgress);
                }
            }
            // When neither track did any work, sleep 10 ms instead of spinning while the codecs
            // are busy.
            if (!stepped) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private void processVideoOnly() {
        if (durationUs <= 0) {
            if (progressListener != null) {
                progressListener.onProgress(-1.0f);
            }
        }
        long loop = 0;
        // No audio processor exists on this path, so only the video composer is stepped and its
        // fraction alone drives progress.
        while (!videoComposer.isFinished() && !canceled) {
            boolean stepped = videoComposer.processFrame();
            loop++;
            if (durationUs > 0 && loop % 10 == 0) {
                float videoProgress = getVideoProgress();

                if (progressListener != null) {
                    float overallProgress = toOverallProgress(videoProgress);
                    progressListener.onProgress(overallProgress);
                }
            }
            if (!stepped) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Affects only a compose that is already running, because compose clears the flag on entry;
     * the loop stops at its next check and the finally block still releases everything.
     */
    void cancel() {
        canceled = true;
    }

    /**
     * Returns the larger of the last video and audio presentation times in microseconds. Throws
     * IllegalArgumentException when no video track is found or the audio cannot be prepared, and
     * IOException when the source cannot be opened.
     */
    long compose(Uri sourceUri, Muxer fileOutputMuxer, Size inputResolution, AudioMix mixPlan, int outputVideoBitrate, boolean outputVideoOnly, VideoFilter videoFilterPlan, Size transformSize, ScaleMode outputScaleMode, Rotation outputRotation, long baseOffsetMicroseconds, boolean flipHorizontal, boolean flipVertical) throws IOException {
        canceled = false;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(AppContext.INSTANCE.getContext(), sourceUri, null);

            // Output video is AVC at the input resolution, 30 fps, a key frame every second, with
            // frames supplied through a Surface as COLOR_FormatSurface requires.
            MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, inputResolution.getWidth(), inputResolution.getHeight());
            outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputVideoBitrate);
            outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            Triple<Integer, String, MediaFormat> trackInfo = ExtensionKt.findTrackByMime(extractor, true);
            if (trackInfo == null) throw new IllegalArgumentException("没有找到视频轨道");

            int videoTrackIndex = trackInfo.getFirst();
            videoComposer = new VideoComposer(extractor, baseOffsetMicroseconds, videoTrackIndex, outputVideoFormat, fileOutputMuxer, startUs, endUs);
            videoComposer.configure(mixPlan, videoFilterPlan, inputResolution, transformSize, outputScaleMode, outputRotation, flipHorizontal, flipVertical);
            // Once selected, the video track's samples come from the same extractor, interleaved
            // with those of any audio track selected later.
            extractor.selectTrack(videoTrackIndex);

            Triple<Integer, String, MediaFormat> audioTrackInfo = ExtensionKt.findTrackByMime(extractor, false);
            boolean hasAudio = audioTrackInfo != null;
            // -1 marks the absence of an audio track and is only used when hasAudio is true.
            int audioTrackIndex = hasAudio ? audioTrackInfo.getFirst() : -1;

            // When audio is wanted, an audio track is always written: either the re-encoded source
            // audio or generated silence.
            if (!outputVideoOnly) {
                MediaFormat outputAudioFormat = createAudioFormat();
                if (hasAudio) {
                    extractor.selectTrack(audioTrackIndex);
                    MediaFormat extractorAudioFormat = extractor.getTrackFormat(audioTrackIndex);
                    extractorAudioFormat.getByteBuffer("csd-0");
                    ExtensionsKt.logDebug("GPUMp4Composer", "audioInputFormat:" + extractorAudioFormat);
                    // The track is registered here with the requested format; the processor
                    // registers it again with the encoder's actual format once the encoder reports
                    // it.
                    fileOutputMuxer.addTrack(Muxer.TrackType.AUDIO, outputAudioFormat);
                    audioComposer = new RemixAudioProcessor(extractor, baseOffsetMicroseconds, audioTrackIndex, outputAudioFormat, fileOutputMuxer, startUs, endUs);
                    ExtensionsKt.logDebug("GPUMp4Composer", "audioOutputFormat:" + outputAudioFormat);
                    // 音量处理
                    if (mixPlan instanceof FadeAudioMix) {
                        ((RemixAudioProcessor) audioComposer).setFadeIn(((FadeAudioMix) mixPlan).isFadeIn());
                        ((RemixAudioProcessor) audioComposer).setFadeOut(((FadeAudioMix) mixPlan).isFadeOut());
                    }
                    // prepare creates and starts the codecs; false means a codec could not be
                    // created for the source or target MIME type.
                    if (!audioComposer.prepare()) {
                        throw new IllegalArgumentException("无法支持音轨");
                    }
                    extractor.selectTrack(audioTrackIndex);
                } else {
                    // 生成静音
                    fileOutputMuxer.addTrack(Muxer.TrackType.AUDIO, outputAudioFormat);
                    // The silent processor adds baseOffsetMicroseconds to every written pts.
                    audioComposer = new SilentAudioProcessor(baseOffsetMicroseconds, outputAudioFormat, fileOutputMuxer, startUs, endUs);
                    ExtensionsKt.logDebug("GPUMp4Composer", "audioOutputFormat:" + outputAudioFormat);
                    if (!audioComposer.prepare()) {
                        throw new IllegalArgumentException("无法支持音轨");
                    }
                }

                processVideoAndAudio();
            } else {
                processVideoOnly();
            }

            // Both values are the last timestamps each track wrote, and the larger one is returned
            // so the caller gets the end of the longer track.
            long videoDuration = videoComposer.getPresentationTimeUs(); // us
            ExtensionsKt.logDebug("GPUMp4Composer", "video presentation = " + videoDuration);
            // Null on the video-only path, because no audio processor is created there and the
            // field is cleared at the end of every call.
            if (null != audioComposer) {
                long audioDuration = audioComposer.getPresentationTimeUs();
                ExtensionsKt.logDebug("GPUMp4Composer", "audio presentation = " + audioDuration);
                return audioDuration > videoDuration ? audioDuration : videoDuration;
            }
            return videoDuration;
        } finally {
            // A RuntimeException during release is swallowed so it cannot replace the return value
            // or an exception already propagating from the try block.
            try {
                if (null != videoComposer) {
                    videoComposer.release();
                    videoComposer = null;
                }
                if (null != audioComposer) {
                    audioComposer.release();
                    audioComposer = null;
                }
                if (null != extractor) {
                    extractor.release();
                    extractor = null;
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Set this before compose to receive updates; onProgress is called on the thread that runs
     * compose.
     */
    void setProgressListener(MergeComposer.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

}
