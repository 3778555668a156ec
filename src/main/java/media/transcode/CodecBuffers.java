/*
 * Thin wrapper that fetches a MediaCodec's input or output ByteBuffer by index; the processors
 * recreate it when the codec reports changed buffers.
 */
package media.transcode;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

class CodecBuffers {
    private final MediaCodec codec;

    CodecBuffers(MediaCodec codec) {
        this.codec = codec;
    }

    ByteBuffer getInputBuffer(int index) {
        return codec.getInputBuffer(index);
    }

    ByteBuffer getOutputBuffer(int index) {
        return codec.getOutputBuffer(index);
    }
}
