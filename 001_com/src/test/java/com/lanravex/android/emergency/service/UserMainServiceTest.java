package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.TextView;
import app.config.EmergencyApplication;
import com.lanravex.android.emergency.TestHost;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** H1 the server's broadcast to every device, N2 the keep-alive ping, with a user signed in and the service started. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class UserMainServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    @Before
    public void setUp() throws Exception {
        TestHost.signIn("kim", "secret");
        TestHost.startUserService();
    }

    /** The operator's message on a phone without a guardian session: its priority-titled dialog on arrival, and again on the notification's tap; its OK takes the notification away. */
    @Test
    public void operatorsMessageShowsItsDialogOnArrivalAndOnTheTap() throws Exception {
        server.api().broadcast(10, "점검 안내");
        assertTrue(TestHost.waitFor(() -> "점검 안내".equals(TestHost.alertShown())));
        Dialog arrived = ShadowDialog.getLatestDialog();
        assertEquals("[중요] 메시지", String.valueOf(((TextView) arrived.findViewById(androidx.appcompat.R.id.alertTitle)).getText()));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getNotification(ReceiverMainService.BROADCAST_NOTIFICATION_ID);
        assertEquals("메시지를 눌러 확인하세요.", shadowOf(shown).getContentTitle());
        shown.contentIntent.send();
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != arrived && "점검 안내".equals(TestHost.alertShown())));
        TestHost.pressAlert(android.R.id.button1);
        assertNull(shadowOf(notifications).getNotification(ReceiverMainService.BROADCAST_NOTIFICATION_ID));
    }

    @Test
    public void keepAlivePingRunsOnceItsPeriodHasPassed() throws Exception {
        ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
        // the worker sets the ping alarm, 5 s on
        assertTrue(TestHost.waitFor(() -> shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(a -> a.operation != null && UserMainService.ACTION_PING.equals(shadowOf(a.operation).getSavedIntent().getAction()))));
    }
}
