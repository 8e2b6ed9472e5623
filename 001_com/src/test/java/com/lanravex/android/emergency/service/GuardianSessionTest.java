package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import app.config.EmergencyApplication;
import app.util.DeviceSession;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverEmergencyCallMessageDialogActivity;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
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
        TestHost.call(server, "/device/receiver/register.do", "id", "lee", "password", "secret", "name", "lee", "linkType", "Z");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void guardianOnlySessionGetsTheSosAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.signInGuardian("lee", "secret");
        assertTrue(DeviceSession.getReceiverToken(app) != null);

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
        assertTrue(TestHost.waitFor(() -> shown.updateAndGet(i -> i != null ? i : TestHost.nextStarted(ReceiverEmergencyCallMessageDialogActivity.class)) != null));
        assertEquals("call-1", ((ReceiverMessage.EmergencyCallMessage) shown.get().getSerializableExtra("message")).getUid());
    }
}
