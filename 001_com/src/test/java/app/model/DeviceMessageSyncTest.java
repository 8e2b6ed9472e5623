package app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The "new message" badge: a device/type pair is synced only when the last read id is the last stored id. */
public class DeviceMessageSyncTest {

    private static DeviceMessageSync sync(String read, String stored) {
        DeviceMessageSync sync = new DeviceMessageSync();
        sync.setSyncMessageId(read);
        sync.setDbSyncMessageId(stored);
        return sync;
    }

    @Test
    public void syncedOnlyWhenLastReadIsLastStored() {
        assertTrue(sync("3_17", "3_17").isSync());
        assertFalse(sync("-", "3_18").isSync());
        assertFalse(sync("3_17", "3_18").isSync());
    }
}
