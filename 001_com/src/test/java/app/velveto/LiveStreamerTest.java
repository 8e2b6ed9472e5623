package app.velveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Looper;

import com.lanravex.android.emergency.mqtt.message.BeginLiveStreamingMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/** The guardian's talk-back: the microphone goes to the stream `{parent}-2` as the control screens configure it. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamerTest {

    @After
    public void reset() {
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void theMicrophoneIsPublishedToTheTalkBackStreamUntilStopped() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // as ReceiverControlEmergencyCallActivity.startLocalMicrophone builds it
        String parent = "talk" + System.nanoTime();
        BeginLiveStreamingMessage message = new BeginLiveStreamingMessage();
        message.setProvider("n");
        message.setCommand("/live");
        message.setServerUri("rtmp://localhost:1935");
        message.setStreamId(parent + "-2");
        message.setCpsStreamId(parent);
        message.setCpsReceiverId("r1");
        message.setCpsTokenId("t1");
        message.setStreamUri(message.getServerUri() + message.getCommand() + "/" + message.getStreamId());
        message.setVideo(false);
        message.setAudio(true);
        message.setStartAudioPaused(true);
        RecorderConfig.AudioFormat format = RecorderConfig.DEFAULT_AUDIO_FORMAT;
        message.setAudioSampleRateHz(format.sampleRate);
        message.setAudioChannel(format.channels);
        message.setAudioEncoding(AudioFormat.ENCODING_PCM_16BIT);
        message.setAudioBitRate(format.bitRate);

        List<LiveStreamer.LiveState> states = new ArrayList<>();
        LiveStreamer streamer = new LiveStreamer(RuntimeEnvironment.getApplication(), message, states::add);
        streamer.onAudioPause();
        streamer.liveStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(streamer.isAudioPaused());
        assertEquals(Arrays.asList(LiveStreamer.LiveState.Connecting, LiveStreamer.LiveState.Streaming), states);

        // the stand-in muxer keeps the published stream in a local file named by host, port, app (with the cps) and stream
        File[] published = new File(System.getProperty("java.io.tmpdir"), "rtmp")
                .listFiles((dir, name) -> name.startsWith("localhost_1935_live_cps") && name.contains("publish")
                        && name.contains(parent) && name.endsWith("_" + parent + "-2.flv"));
        assertEquals(1, published.length);

        streamer.liveStop();
        for (int i = 0; i < 1000 && !states.contains(LiveStreamer.LiveState.Finalize); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(LiveStreamer.LiveState.Finalize, states.get(states.size() - 1));
    }
}
