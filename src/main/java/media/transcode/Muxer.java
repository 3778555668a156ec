package media.transcode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One MP4 output shared by every pass of a merge. Each track type is registered once (a later
 * format for the same type replaces the earlier one until the muxer starts); the muxer starts when
 * every expected track is known, and samples written before that are kept and written then.
 */
public class Muxer {
    public enum TrackType { VIDEO, AUDIO }

    private final MediaMuxer muxer;
    private final int trackCount;
    /**
     * EnumMap iterates in enum order, so VIDEO is added before AUDIO whatever order they arrive
     * in.
     */
    private final Map<TrackType, MediaFormat> formats = new EnumMap<>(TrackType.class);
    private final Map<TrackType, Integer> indexes = new EnumMap<>(TrackType.class);
    private final List<Object[]> pending = new ArrayList<>();
    private boolean started;

    public Muxer(String outputPath, int trackCount) throws IOException {
        this.muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.trackCount = trackCount;
    }

    public synchronized void addTrack(TrackType type, MediaFormat format) {
        if (!started) {
            formats.put(type, format);
        }
    }

    public synchronized void start() {
        // Does nothing until trackCount formats are known, and nothing after the first start.
        if (started || formats.size() < trackCount) {
            return;
        }
        for (Map.Entry<TrackType, MediaFormat> entry : formats.entrySet()) {
            indexes.put(entry.getKey(), muxer.addTrack(entry.getValue()));
        }
        muxer.start();
        started = true;
        for (Object[] sample : pending) {
            muxer.writeSampleData(indexes.get((TrackType) sample[0]), (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
        }
        pending.clear();
    }

    public synchronized void writeSampleData(TrackType type, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (started) {
            muxer.writeSampleData(indexes.get(type), buffer, info);
            return;
        }
        // The caller may reuse its buffer once this returns, so each pending sample keeps its own
        // copy, starting at offset 0.
        ByteBuffer copy = ByteBuffer.allocateDirect(info.size).order(ByteOrder.nativeOrder());
        // The limit is set first, since Buffer.position throws when the new position is past the
        // current limit.
        buffer.limit(info.offset + info.size);
        buffer.position(info.offset);
        copy.put(buffer);
        copy.flip();
        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
        copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        pending.add(new Object[]{type, copy, copyInfo});
    }

    public synchronized void release() {
        // stop is only valid on a started muxer; an unstarted one is only released.
        if (started) {
            muxer.stop();
        }
        muxer.release();
    }

}
