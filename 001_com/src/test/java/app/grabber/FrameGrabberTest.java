package app.grabber;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's grabber: a stream that can't be opened fails its start. */
@RunWith(RobolectricTestRunner.class)
public class FrameGrabberTest {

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
