/*
 * Runs a merge on a background thread, feeding clips into one Muxer that expects two tracks. Each
 * clip's trimmed range is handled by its own Mp4Composer pass. Each pass receives the time offset
 * returned by the previous one, so the clips follow one another in the output. cancel sets a
 * volatile flag that is checked between passes and also cancels the pass in progress. The callback
 * is invoked on the worker thread.
 */
package media.transcode;

import android.util.Pair;
import android.util.Range;
import android.util.Size;

import java.util.List;

import app.picker.MediaEntity;
import app.util.ExtensionsKt;

/**
 * Composes clips, each trimmed to its range in microseconds, one after another into one MP4: one
 * {@link Mp4Composer} pass per clip on a thread of its own, progress 0..1 across the passes. The
 * callback hears the progress, the end (cancelled or not) or the failure with the clip that failed.
 */
public class MergeComposer {
    public interface ProgressListener {
        void onProgress(float progress);
    }

    public interface Callback {
        void onProgress(float progress);

        void onCompleted(boolean isCanceled);

        void onFailure(Exception exception, MediaEntity failedContent);
    }

    private final List<Pair<MediaEntity, Range<Long>>> contents;
    private final String outputPath;
    private int videoBitRate;
    private Size outputSize;
    /**
     * Must be set before start, because compose calls all three methods without a null check.
     */
    private Callback callback;
    /**
     * Volatile because cancel is called from a different thread than compose, which reads these
     * fields.
     */
    private volatile boolean canceled;
    private volatile Mp4Composer current;

    public MergeComposer(List<Pair<MediaEntity, Range<Long>>> contents, String outputPath) {
        this.contents = contents;
        this.outputPath = outputPath;
    }

    public MergeComposer setVideoBitRate(int videoBitRate) {
        this.videoBitRate = videoBitRate;
        return this;
    }

    public MergeComposer setOutputSize(Size outputSize) {
        this.outputSize = outputSize;
        return this;
    }

    public MergeComposer setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Each call starts a new thread, so the setters must run before it.
     */
    public void start() {
        new Thread(this::compose, "MergeComposer").start();
    }

    public void cancel() {
        canceled = true;
        // current is copied into a local so that compose setting it to null in between cannot make
        // this line fail.
        Mp4Composer composer = current;
        if (composer != null) {
            composer.cancel();
        }
    }

    private void compose() {
        Muxer muxer = null;
        MediaEntity content = null;
        try {
            // The muxer starts only after two track formats, video and audio, have been
            // registered.
            muxer = new Muxer(outputPath, 2);
            long offsetUs = 0;
            // A cancel stops the loop before the next clip starts; the muxer is still released and
            // onCompleted(true) is reported.
            for (int i = 0; i < contents.size() && !canceled; i++) {
                content = contents.get(i).first;
                // Each composer receives its index, the clip count and its trim range; the
                // progress it reports is passed to the callback unchanged.
                Mp4Composer composer = new Mp4Composer(i, contents.size(), contents.get(i).second);
                composer.setProgressListener(progress -> callback.onProgress(progress));
                current = composer;
                // The returned offset is where the next clip's samples begin in the output.
                offsetUs = composer.compose(content.getFastUri(), muxer, outputSize, new AudioMix(), videoBitRate,
                        false, null, outputSize, ScaleMode.PRESERVE_ASPECT_FIT, Rotation.NORMAL,
                        offsetUs, false, false);
            }
            current = null;
            muxer.release();
            callback.onCompleted(canceled);
        } catch (Exception e) {
            // content is the clip being processed, or null if the Muxer could not be created.
            ExtensionsKt.logError("MergeComposer", "failed on " + content + ": " + e);
            current = null;
            if (muxer != null) {
                try {
                    // A failure while releasing is swallowed so that onFailure is still reached.
                    muxer.release();
                } catch (RuntimeException ignored) {
                }
            }
            callback.onFailure(e, content);
        }
    }
}
