package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.EmergencyApplication;
import app.util.PrefUtils;
import com.google.android.gms.wearable.MessageEvent;
import com.lanravex.android.emergency.TestHost;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** B8 the watch bridge: the watch's SOS opens the app's start with the watch's call, its cancel reaches the service; nothing while the watch is off in the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class WatchMessageServiceTest {

    private static MessageEvent fromWatch(String path) {
        return new MessageEvent() {
            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return new byte[0];
            }

            public String getSourceNodeId() {
                return "watch-1";
            }

            public int getRequestId() {
                return 1;
            }
        };
    }

    @Test
    public void watchSosAndCancelReachThePhone() throws Exception {
        TestHost.setUpHost();
        Application app = RuntimeEnvironment.getApplication();
        AtomicBoolean cancelled = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.set(true);
            }
        }, new IntentFilter(PublicBroadcastToaster.getPrivateAction(UserMainService.ACTION_EMERGENCY_CALL_CANCEL)));
        WatchMessageService service = Robolectric.buildService(WatchMessageService.class).create().get();
        service.onMessageReceived(fromWatch("/emergency_call"));
        assertNull(shadowOf(app).getNextStartedActivity());

        PrefUtils.put(app, "watchServiceUse", true); // the settings' watch switch
        service.onMessageReceived(fromWatch("/emergency_call"));
        Intent start = shadowOf(app).getNextStartedActivity();
        assertTrue(start.getBooleanExtra("playCall", false));
        assertEquals("W", start.getStringExtra("callType"));
        service.onMessageReceived(fromWatch("/emergency_cancel"));
        assertTrue(TestHost.waitFor(cancelled::get));
    }
}
