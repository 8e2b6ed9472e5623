// Stand-in for a device's speaker on the host: Robolectric's ShadowAudioTrack takes bytes only, and 16-bit samples
// written as shorts (AudioTrack.write(short[], ...), as the app's AudioPlayer writes them) went nowhere. Here they go on
// as little-endian bytes, as a device plays them, so its audio data listeners hear them too; a blocking write returns
// when its samples have played (the track plays in real time, as a device's does); the rest is Robolectric's.
// Takes the place of Robolectric's ShadowAudioTrack where registered (robolectric.properties).
package stubs.host;

import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioTrack.class)
public class ShadowAudioTrack extends org.robolectric.shadows.ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playedUntil; // System.nanoTime() when the samples written so far have played

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int written = native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking);
        return written < 0 ? written : written / 2;
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        if (written > 0 && isBlocking) {
            // the samples play after those written before (or now, if the track ran dry)
            long now = System.nanoTime();
            playedUntil = Math.max(playedUntil, now) + written * 1_000_000_000L / track.getFormat().getFrameSizeInBytes() / track.getSampleRate();
            try {
                Thread.sleep((playedUntil - now) / 1_000_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return written;
    }
}
