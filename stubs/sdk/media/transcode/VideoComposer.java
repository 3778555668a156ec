// Stand-in for the GPU renderer under the native sequence composer (its surface and GL work): a
// renderer cannot run on this host, so it reports at once that it cannot render here, and the
// composer fails over to ffmpeg as the app intends.
package media.transcode;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Size;

class VideoComposer {
    VideoComposer(MediaExtractor extractor, long baseOffsetUs, int trackIndex, MediaFormat outputFormat,
                  Muxer muxer, long startUs, long endUs) {
        throw new UnsupportedOperationException("No GPU renderer on this host: the video cannot be rendered here");
    }

    void configure(AudioMix mix, VideoFilter filter, Size inputResolution, Size outputResolution, ScaleMode scaleMode,
                   Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
    }

    boolean processFrame() {
        return false;
    }

    boolean isFinished() {
        return true;
    }

    long getTimeUs() {
        return 0;
    }

    long getPresentationTimeUs() {
        return 0;
    }

    void release() {
    }
}
