package com.lanravex.android.emergency.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MDM service hands its usage records to the app across IBase's binder (stub on one side, proxy on the other). */
@RunWith(RobolectricTestRunner.class)
public class UsageRecordBinderTest {

    private static UsageRecord record(String workType, long useTime, Date modified) {
        UsageRecord record = new UsageRecord();
        record.setDate("2024. 03. 01");
        record.setDeviceType(2);
        record.setWorkType(workType);
        record.setStartTime("09:00");
        record.setEndTime("18:00");
        record.setAvailableTime(7200);
        record.setUseTime(useTime);
        record.setAdditionalTime(600);
        record.setModified(modified);
        return record;
    }

    @Test
    public void usageRecordsCrossTheBinderWhole() throws RemoteException {
        final UsageRecord[] stats = { record("W", 1800, new Date(1700000000000L)), record("H", 60, null) };
        final IBase.IBaseStub service = new IBase.IBaseStub() {
            public void registerCallback(IBaseCallback callback) {}
            public void unregisterCallback(IBaseCallback callback) {}
            public void lockShutdown() {}
            public boolean isPolicyProcessed() { return true; }
            public long getRemainTime() { return 0; }
            public UsageRecord[] getCurrentUsageStats() { return stats; }
            public UsageRecord getCurrentUsageStat(int position) { return stats[position]; }
        };
        // a binder without the local interface, so asInterface gives the proxy that parcels each call
        IBase remote = IBase.IBaseStub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.onTransact(code, data, reply, flags);
            }
        });

        UsageRecord[] received = remote.getCurrentUsageStats();
        assertEquals(2, received.length);
        assertEquals(stats[0].toString(), received[0].toString());
        UsageRecord second = remote.getCurrentUsageStat(1);
        assertEquals(stats[1].toString(), second.toString());
        assertNull(second.getModified());
    }
}
