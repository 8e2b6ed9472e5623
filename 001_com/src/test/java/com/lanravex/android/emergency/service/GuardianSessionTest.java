package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.EditText;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverEmergencyCallMessageDialogActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverLoginActivity;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.server.EmergencyServer;

/** A8, C1: with only a guardian signed in, the service still listens on the guardian's topic and the SOS alarm reaches the guardian. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class GuardianSessionTest {
    private EmergencyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        // the guardian's sign-up, as its screen posts it
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + "/device/receiver/register.do").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("id=lee&password=secret&name=lee&linkType=Z".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void guardianOnlySessionGetsTheSosAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the exemption the login asks for, granted as a person does
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ReceiverLoginActivity login = Robolectric.buildActivity(ReceiverLoginActivity.class).setup().get();
        ((EditText) login.findViewById(ViewIds.idEdit)).setText("lee");
        ((EditText) login.findViewById(ViewIds.passwordEdit)).setText("secret");
        login.findViewById(ViewIds.loginBtn).performClick();
        assertTrue(TestHost.waitFor(() -> DeviceSession.getReceiverToken(app) != null));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the start the login hands on to
        }

        Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1);
        TestHost.startUserService();
        assertTrue(UserMainService.getMqttClient().isConnected());

        // the server's SOS alarm (21002) on the guardian's topic
        MqttAsyncClient peer = new MqttAsyncClient("tcp://127.0.0.1:" + server.getMqttPort(), "server", new MemoryPersistence());
        peer.connect().waitForCompletion(5000);
        String alarm = "{\"cmd\":21002,\"deviceId\":\"dev-kim\",\"messageId\":\"m-1\",\"timestamp\":" + System.currentTimeMillis()
                + ",\"uid\":\"call-1\",\"callType\":\"P\"}";
        peer.publish("/receiver/lee_" + DeviceSession.getReceiverPublishId(app), alarm.getBytes(StandardCharsets.UTF_8), 1, false).waitForCompletion(5000);
        peer.disconnect();

        AtomicReference<Intent> shown = new AtomicReference<>();
        assertTrue(TestHost.waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && ReceiverEmergencyCallMessageDialogActivity.class.getName().equals(i.getComponent().getClassName())) {
                shown.set(i);
            }
            return shown.get() != null;
        }));
        assertEquals("call-1", ((ReceiverMessage.EmergencyCallMessage) shown.get().getSerializableExtra("message")).getUid());
    }
}
