package app.velveto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import app.media.Frame;

/** The s/w recorder that FramePlayer uses while a stream plays: frames wait in a bounded queue for the encoder. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareRecorderTest {
    private static final int FRAME_BYTES = 2048;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void reset() {
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void onlyFramesBetweenStartAndStopThatFitTheQueueAreRecorded() throws Exception {
        CountDownLatch encoding = new CountDownLatch(1);
        CountDownLatch busy = new CountDownLatch(1);
        // the encoder passes its input through, but holds the first frame until it is let go
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> {
            encoding.countDown();
            try {
                busy.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            out.put(in);
        }));
        File file = new File(folder.getRoot(), "receiver_record_file/a.mp4");
        SoftwareRecorder recorder = new SoftwareRecorder(RuntimeEnvironment.getApplication());
        recorder.prepare(file.getPath(), false, true, 0, 0, 0, 0, 44100, 64000, 1);

        recorder.writeAudioFrame(pcm(), 0);
        recorder.start();
        recorder.writeAudioFrame(pcm(), 1000);
        assertTrue(encoding.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < SoftwareRecorder.MAX_QUEUED_FRAMES + 5; i++) {
            recorder.writeAudioFrame(pcm(), 2000 + i * 1000);
        }
        busy.countDown();
        recorder.stop();
        recorder.writeAudioFrame(pcm(), 99000);
        awaitEnd();

        assertEquals((1 + SoftwareRecorder.MAX_QUEUED_FRAMES) * FRAME_BYTES, file.length());
    }

    @Test
    public void videoFramesOfThePreparedSizeGoFromRgbaToNv12() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        File file = new File(folder.getRoot(), "b.mp4");
        SoftwareRecorder recorder = new SoftwareRecorder(RuntimeEnvironment.getApplication());
        recorder.prepare(file.getPath(), true, false, 2, 2, 30, 1000000, 0, 0, 0);
        recorder.start();
        recorder.writeVideoFrame(red(2, 2), 0);
        recorder.writeVideoFrame(red(4, 4), 33000);
        recorder.stop();
        awaitEnd();

        // red: Y 82 for each of the 4 pixels, then one U (90) V (240) pair
        assertArrayEquals(new byte[]{82, 82, 82, 82, 90, (byte) 240}, Files.readAllBytes(file.toPath()));
    }

    private static Frame pcm() {
        Frame frame = new Frame();
        frame.samples = new ShortBuffer[]{ShortBuffer.allocate(FRAME_BYTES / 2)};
        return frame;
    }

    private static Frame red(int width, int height) {
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
        for (int i = 0; i < width * height; i++) {
            rgba.put(new byte[]{(byte) 255, 0, 0, (byte) 255});
        }
        Frame frame = new Frame();
        frame.imageWidth = width;
        frame.imageHeight = height;
        frame.image = new ByteBuffer[]{rgba};
        return frame;
    }

    private static void awaitEnd() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("software-recorder")) {
                thread.join(10000);
            }
        }
    }
}
