package media.transcode;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;

/**
 * Moves decoded 16-bit PCM from the decoder's output buffers into the encoder's input buffers,
 * scaled by a volume and turned from mono into stereo, or the reverse, as the encoder's format
 * needs. A sample index of -1 marks the end of the stream.
 */
class Remixer {
    private final MediaCodec decoder;
    private final MediaCodec encoder;
    private final int outputChannels;
    private int inputChannels;
    /**
     * Each entry is {decoder output index, presentation time in µs}, handled first in, first out.
     */
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();

    Remixer(MediaCodec decoder, MediaCodec encoder, MediaFormat encoderFormat) {
        this.decoder = decoder;
        this.encoder = encoder;
        this.outputChannels = encoderFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Until setOutputFormat is called, input is taken to have the encoder's channel count.
        this.inputChannels = outputChannels;
    }

    /** The decoder's actual output format, known once it has decoded its first samples. */
    void setOutputFormat(MediaFormat format) {
        inputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    void addSample(int index, long presentationTimeUs) {
        samples.add(new long[]{index, presentationTimeUs});
    }

    /** Hands one decoded sample to the encoder; false when none is waiting or the encoder is full. */
    boolean remix(long timeoutUs, float volume) {
        long[] sample = samples.peek();
        if (sample == null) {
            return false;
        }
        // The sample is only peeked, so it stays queued when the encoder has no free input buffer.
        int encoderIndex = encoder.dequeueInputBuffer(timeoutUs);
        if (encoderIndex < 0) {
            return false;
        }
        samples.poll();
        int decoderIndex = (int) sample[0];
        if (decoderIndex < 0) {
            // End of stream is passed on as an empty buffer that carries the flag.
            encoder.queueInputBuffer(encoderIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        ShortBuffer in = decoder.getOutputBuffer(decoderIndex).order(ByteOrder.nativeOrder()).asShortBuffer();
        ByteBuffer outBytes = encoder.getInputBuffer(encoderIndex);
        outBytes.clear();
        ShortBuffer out = outBytes.order(ByteOrder.nativeOrder()).asShortBuffer();
        short[] frame = new short[inputChannels];
        // Only whole frames are copied. The loop stops when either buffer is short of one full
        // frame.
        while (in.remaining() >= inputChannels && out.remaining() >= outputChannels) {
            in.get(frame);
            int sum = 0;
            for (short value : frame) {
                sum += value;
            }
            for (int c = 0; c < outputChannels; c++) {
                // Same channel count: each channel as it is; otherwise every channel gets the mix.
                int value = inputChannels == outputChannels ? frame[c] : sum / inputChannels;
                // Clamped to 16 bits. For example, 30000 at volume 1.5 is 45000, which becomes
                // 32767.
                out.put((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value * volume))));
            }
        }
        // The size is in bytes, two per short, and the decoder's timestamp is kept.
        encoder.queueInputBuffer(encoderIndex, 0, out.position() * 2, sample[1], 0);
        // Released only after the copy, without rendering.
        decoder.releaseOutputBuffer(decoderIndex, false);
        return true;
    }
}
