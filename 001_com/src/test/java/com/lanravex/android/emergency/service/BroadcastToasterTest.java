package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import app.config.EmergencyApplication;
import com.lanravex.android.emergency.TestHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import stubs.server.EmergencyServer;

/** N3 notification actions through the user's toaster, N4 the guardian's ping through the guardian's toaster. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class BroadcastToasterTest {
    private EmergencyServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        server.getApi().addUser("kim", "secret", "김민지");
        TestHost.signIn("kim", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As a notification's or an alarm's PendingIntent delivers it. */
    private void send(Class<?> toaster, String action) {
        app.sendBroadcast(new Intent(app, toaster).setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationActionReachesTheUserServiceAfterTheGuardianToaster() throws Exception {
        Robolectric.buildService(UserMainService.class).create().startCommand(0, 1);
        send(ReceiverPublicBroadcastToaster.class, ReceiverMainService.ACTION_PING);
        send(PublicBroadcastToaster.class, UserNotificationCenter.ACTION_NOTIFICATION_SHOW_HIDE_EMERGENCY);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(UserNotificationCenter.EMERGENCY_SECOND_NOTIFICATION_ID));
    }

    @Test
    public void guardianPingArmsTheNextPing() throws Exception {
        Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1);
        send(ReceiverPublicBroadcastToaster.class, ReceiverMainService.ACTION_PING);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull(next);
        Intent ping = shadowOf(next.operation).getSavedIntent();
        assertEquals(ReceiverMainService.ACTION_PING, ping.getAction());
        assertTrue(ping.getComponent().getClassName().endsWith("ReceiverPublicBroadcastToaster"));
    }
}
