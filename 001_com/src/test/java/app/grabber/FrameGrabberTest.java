package app.grabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.nio.ShortBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import app.media.Frame;

/** The player's grabber: it opens the stream, reports what it holds and hands out decoded frames until the end. */
@RunWith(RobolectricTestRunner.class)
public class FrameGrabberTest {

    @After
    public void reset() {
        ShadowMediaExtractor.reset();
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void anAudioStreamComesAsPcmFramesThenNull() throws Exception {
        String url = "/sdcard/receiver_record_file/a.mp4";
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 1);
        byte[] pcm = new byte[4096];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i] = 7; // short 7 (little endian)
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), format, pcm);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));

        FrameGrabber grabber = new FrameGrabber(url);
        start(grabber);
        assertTrue(grabber.hasAudio());
        assertFalse(grabber.hasVideo());
        assertEquals(44100, grabber.getSampleRate());
        assertEquals(1, grabber.getAudioChannels());

        int samples = 0;
        for (Frame frame = grabber.grabFrame(); frame != null; frame = grabber.grabFrame()) {
            assertNull(frame.image);
            ShortBuffer buffer = (ShortBuffer) frame.samples[0];
            for (int i = 0; i < buffer.capacity(); i++) {
                assertEquals(7, buffer.get(i));
            }
            samples += buffer.capacity();
        }
        assertEquals(pcm.length / 2, samples);
    }

    @Test
    public void aStreamThatCannotBeOpenedFailsTheStart() throws Exception {
        FrameGrabber grabber = new FrameGrabber("rtmp://localhost:1935/live/nothing");
        Throwable failure = start(grabber);
        assertTrue(String.valueOf(failure), failure != null);
        assertFalse(grabber.hasVideo() || grabber.hasAudio());
    }

    private static Throwable start(FrameGrabber grabber) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        grabber.startAsync(new FrameGrabber.GrabberCallback() {
            @Override
            public void onSuccess() {
                done.countDown();
            }

            @Override
            public void onFailed(Throwable e) {
                failure.set(e);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return failure.get();
    }
}
