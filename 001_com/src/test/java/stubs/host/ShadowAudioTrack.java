// Stand-in for a device's speaker on the host: Robolectric's ShadowAudioTrack takes bytes only, and 16-bit samples
// written as shorts (AudioTrack.write(short[], ...), as the app's AudioPlayer writes them) went nowhere. Here they go on
// as little-endian bytes, as a device plays them, so its audio data listeners hear them too; the rest is Robolectric's.
// Takes the place of Robolectric's ShadowAudioTrack where registered (robolectric.properties).
package stubs.host;

import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioTrack.class)
public class ShadowAudioTrack extends org.robolectric.shadows.ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int written = native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
