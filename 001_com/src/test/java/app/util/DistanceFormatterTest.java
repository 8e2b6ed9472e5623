package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Distances and sizes shown in the safe-return, share-location and record screens. */
@RunWith(RobolectricTestRunner.class)
public class DistanceFormatterTest {

    @Test
    public void metresBelowOneKilometreKilometresAbove() {
        assertEquals("850m", DistanceFormatter.formatDistance(849.6f));
        assertEquals("999m", DistanceFormatter.formatDistance(999.4));
        assertEquals("1.0km", DistanceFormatter.formatDistance(1000));
        assertEquals("12.3km", DistanceFormatter.formatDistance(12_345.0));
    }

    @Test
    public void fileSizeUsesUnits() {
        assertEquals("1.50 MB", DistanceFormatter.formatFileSize(RuntimeEnvironment.getApplication(), 1_500_000L));
    }
}
