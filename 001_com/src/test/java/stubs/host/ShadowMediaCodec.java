// Stand-in for a device's AAC encoder on the host. Robolectric's ShadowMediaCodec hands each input on as an output with
// the input's flags, so an encoder never gives the codec-specific data a device's encoder gives first, and a stream
// sent to RTMP gets no AAC header. An encoder whose codec is an AacEncoder (TestHost.setUpHost adds it with
// ShadowMediaCodec.addEncoder) gives, once started, its AudioSpecificConfig as the first output, flagged
// BUFFER_FLAG_CODEC_CONFIG, then passes the samples through; the rest is Robolectric's. Takes the place of
// Robolectric's ShadowMediaCodec where registered (robolectric.properties).
package stubs.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowMediaCodec extends org.robolectric.shadows.ShadowMediaCodec {
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** The host's AAC encoder: the samples go through as they are. */
    public static class AacEncoder implements CodecConfig.Codec {
        @Override
        public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
            out.put(in);
        }
    }

    @Override
    @Implementation
    protected void native_start() {
        super.native_start();
        if (ReflectionHelpers.getField(this, "fakeCodec") instanceof AacEncoder) {
            MediaFormat format = getInputFormat();
            int rate = Arrays.stream(SAMPLE_RATES).boxed().toList().indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // AudioSpecificConfig: object type 2 (AAC LC), sample rate index, channel configuration
            byte[] config = {(byte) (2 << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)};
            int index = native_dequeueInputBuffer(0);
            getBuffers(true)[index].put(config);
            native_queueInputBuffer(index, 0, config.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }
    }
}
