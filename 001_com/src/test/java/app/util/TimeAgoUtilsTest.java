package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "how long ago" label of the emergency history rows, from the app's own strings. */
@RunWith(RobolectricTestRunner.class)
public class TimeAgoUtilsTest {

    @Test
    public void labelsEachAgeBandWithItsCount() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals("방금 전", TimeAgoUtils.getTimeAgo(context, now - 5_000L));
        assertEquals("7분 전", TimeAgoUtils.getTimeAgo(context, now - 7 * 60_000L));
        assertEquals("3시간 전", TimeAgoUtils.getTimeAgo(context, now - 3 * 3_600_000L));
        assertEquals("4일 전", TimeAgoUtils.getTimeAgo(context, (now - 4 * 86_400_000L) / 1000));
        assertEquals("", TimeAgoUtils.getTimeAgo(context, now + 60_000L));
    }
}
