package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import app.config.EmergencyApplication;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.mqtt.message.BroadcastMessage;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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

    @Test
    public void broadcastNotificationTapsToTheBroadcastDialog() throws Exception {
        MqttClient operator = TestHost.broker("operator");
        String notice = "{\"cmd\":13,\"messageId\":\"m-13\",\"message\":\"점검 안내\"}";
        operator.publish("/device/common", notice.getBytes(StandardCharsets.UTF_8), 1, false);
        operator.disconnect();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(TestHost.waitFor(() -> shadowOf(notifications).getNotification(UserNotificationCenter.BROADCAST_NOTIFICATION_ID) != null));
        Notification shown = shadowOf(notifications).getNotification(UserNotificationCenter.BROADCAST_NOTIFICATION_ID);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.lanravex.android.emergency.service.ACTION_SHOW_BROADCAST", tap.getAction());
        assertEquals(ReceiverPublicBroadcastToaster.class.getName(), tap.getComponent().getClassName());
        assertEquals("점검 안내", ((BroadcastMessage) tap.getSerializableExtra("msg")).getMessage());
    }

    @Test
    public void keepAlivePingRunsOnceItsPeriodHasPassed() throws Exception {
        ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
        // the worker sets the ping alarm, 5 s on
        assertTrue(TestHost.waitFor(() -> shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(a -> a.operation != null && UserMainService.ACTION_PING.equals(shadowOf(a.operation).getSavedIntent().getAction()))));
    }
}
