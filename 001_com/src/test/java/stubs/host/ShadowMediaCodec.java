// Stand-in for a device's AAC encoder on the host. Robolectric's ShadowMediaCodec hands each input on as an output with
// the input's flags, so an encoder never gives the codec-specific data a device's encoder gives first, and a stream
// sent to RTMP gets no AAC header. An encoder whose codec is an AacEncoder (TestHost.setUpHost adds it with
// ShadowMediaCodec.addEncoder) gives, once started, its AudioSpecificConfig as the first output, flagged
// BUFFER_FLAG_CODEC_CONFIG, then, as a device's does, one AAC frame an output: the samples queued are encoded by an
// FFmpeg AAC encoder of its own (the tests' JavaCV natives), and each frame they fill goes out in an input buffer of its
// own, passed through (frames that find no free input buffer wait for the next samples); the rest is Robolectric's.
// Takes the place of Robolectric's ShadowMediaCodec where registered (robolectric.properties).
package stubs.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.FloatPointer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowMediaCodec extends org.robolectric.shadows.ShadowMediaCodec {
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private AacFrames aac;
    private final ArrayDeque<byte[]> waiting = new ArrayDeque<>();

    /** The host's AAC encoder: what is queued goes through as it is (the AAC frames the samples were encoded into). */
    public static class AacEncoder implements CodecConfig.Codec {
        @Override
        public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
            out.put(in);
        }
    }

    /** FFmpeg's AAC encoder for one started codec: 16-bit samples in, the AAC frames they fill out (the rest waits for more). */
    private static class AacFrames {
        private final AVCodecContext context;
        private final AVFrame frame;
        private final AVPacket packet = avcodec.av_packet_alloc();
        private short[] pending = new short[0];

        AacFrames(int rate, int channels) {
            AVCodec codec = avcodec.avcodec_find_encoder(avcodec.AV_CODEC_ID_AAC);
            context = avcodec.avcodec_alloc_context3(codec);
            context.sample_rate(rate).sample_fmt(avutil.AV_SAMPLE_FMT_FLTP).bit_rate(64_000);
            avutil.av_channel_layout_default(context.ch_layout(), channels);
            if (avcodec.avcodec_open2(context, codec, (AVDictionary) null) < 0) {
                throw new IllegalStateException("no AAC encoder");
            }
            frame = avutil.av_frame_alloc().nb_samples(context.frame_size()).format(avutil.AV_SAMPLE_FMT_FLTP);
            avutil.av_channel_layout_copy(frame.ch_layout(), context.ch_layout());
            avutil.av_frame_get_buffer(frame, 0);
        }

        List<byte[]> encode(ByteBuffer pcm) {
            ShortBuffer samples = pcm.order(ByteOrder.nativeOrder()).asShortBuffer();
            short[] all = Arrays.copyOf(pending, pending.length + samples.remaining());
            samples.get(all, pending.length, samples.remaining());
            int channels = context.ch_layout().nb_channels(), size = context.frame_size(), pos = 0;
            float[] plane = new float[size];
            List<byte[]> frames = new ArrayList<>();
            for (; pos + size * channels <= all.length; pos += size * channels) {
                avutil.av_frame_make_writable(frame);
                for (int c = 0; c < channels; c++) {
                    for (int i = 0; i < size; i++) {
                        plane[i] = all[pos + i * channels + c] / 32768f;
                    }
                    new FloatPointer(frame.data(c)).put(plane);
                }
                avcodec.avcodec_send_frame(context, frame);
                while (avcodec.avcodec_receive_packet(context, packet) == 0) {
                    byte[] data = new byte[packet.size()];
                    packet.data().get(data);
                    frames.add(data);
                    avcodec.av_packet_unref(packet);
                }
            }
            pending = Arrays.copyOfRange(all, pos, all.length);
            return frames;
        }
    }

    /** An AAC encoder's samples: each AAC frame they fill is queued in an input buffer of its own (none: an empty one). */
    @Override
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (aac == null || size == 0 || (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
            return;
        }
        ByteBuffer input = getBuffers(true)[index];
        input.position(offset).limit(offset + size);
        waiting.addAll(aac.encode(input.slice()));
        // frames that find no free input buffer wait for the next samples queued, as a device's encoder keeps them
        int buffer = index;
        do {
            byte[] data = waiting.isEmpty() ? new byte[0] : waiting.poll();
            getBuffers(true)[buffer].clear();
            getBuffers(true)[buffer].put(data);
            super.native_queueInputBuffer(buffer, 0, data.length, presentationTimeUs, flags);
        } while (!waiting.isEmpty() && (buffer = native_dequeueInputBuffer(0)) >= 0);
    }

    @Override
    @Implementation
    protected void native_start() {
        super.native_start();
        if (ReflectionHelpers.getField(this, "fakeCodec") instanceof AacEncoder) {
            MediaFormat format = getInputFormat();
            int rate = Arrays.stream(SAMPLE_RATES).boxed().toList().indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            aac = new AacFrames(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels);
            // AudioSpecificConfig: object type 2 (AAC LC), sample rate index, channel configuration
            byte[] config = {(byte) (2 << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)};
            int index = native_dequeueInputBuffer(0);
            getBuffers(true)[index].put(config);
            native_queueInputBuffer(index, 0, config.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }
    }
}
