package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.util.DeviceSession;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.StartUpActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverControlEmergencyCallActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverEmergencyCallMessageDialogActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.EmergencyServer;

/** A8, C1: with only a guardian signed in, the service still listens on the guardian's topic and the SOS alarm reaches the guardian; N4 the guardian service; C3 control. */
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

        TestHost.startUserService();
        assertTrue(UserMainService.getMqttClient().isConnected());
        // the user service starts the guardian service it relays to
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null && !started.getComponent().getClassName().equals(ReceiverMainService.class.getName())) {
            // the services the sign-in and the start asked for before
        }
        assertNotNull(started);
        Robolectric.buildService(ReceiverMainService.class, started).create().startCommand(0, 1);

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

    /** N4: the started guardian service runs in the foreground and has its first ping alarm set. */
    @Test
    public void guardianServiceRunsInTheForegroundWithItsPing() {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.signInGuardian("lee", "secret");
        ReceiverMainService service = Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        boolean ping = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            ping |= ReceiverMainService.ACTION_PING.equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(ping);
    }

    /** C3: a guardian signed in alone takes control of a friend's SOS; the control screen connects beside the user service. */
    @Test
    public void guardianOnlySessionTakesControl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.getApi().addUser("kim", "secret", "김민지");
        server.getApi().grantLicense("kim", "p1", "1년 이용권", 3, 1 << 20, 30);
        String kimToken = TestHost.extras(TestHost.call(server, "/device/user/login.do", "linkType", "Z", "id", "kim", "password", "secret",
                "deviceId", "kim-phone", "model", "Pixel", "os", "Android")).get("token").getAsString();
        TestHost.signInGuardian("lee", "secret");
        TestHost.linkGuardian(server, "kim-phone", kimToken, "lee", DeviceSession.getReceiverToken(app));
        // the start syncs lee's friends and starts the user service
        Robolectric.buildActivity(StartUpActivity.class).setup();
        assertTrue(TestHost.waitFor(() -> EmergencyDatabaseDao.getReceiverDevice(app, "kim-phone") != null));
        Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1);
        TestHost.startUserService();
        // kim's phone is asked the control's status question
        MqttClient kim = TestHost.broker("kim-phone");
        AtomicReference<JsonObject> asked = new AtomicReference<>();
        kim.subscribe("/device/p/inbound/kim-phone", 1, (topic, m) -> {
            JsonObject question = JsonParser.parseString(new String(m.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (question.get("cmd").getAsInt() == 16) {
                asked.set(question);
            }
        });
        String uid = TestHost.extras(TestHost.call(server, "/device/emergency/call.do", "deviceId", "kim-phone", "token", kimToken, "callType", "P")).get("uid").getAsString();
        ReceiverControlEmergencyCallActivity control = Robolectric.buildActivity(ReceiverControlEmergencyCallActivity.class,
                new Intent().putExtra("uid", uid).putExtra("deviceId", "kim-phone").putExtra("autoStartConnect", true)).setup().get();
        // and answers (idle) once the guardian's screen waits for the answer, as a phone's answer comes after the server's reply
        assertTrue(TestHost.waitFor(() -> asked.get() != null && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        asked.get().addProperty("cmd", 17);
        asked.get().addProperty("status", 0);
        publish(kim, "/receiver/" + asked.get().get("clientId").getAsString(), asked.get().toString());
        String controlMode = app.getString(StringRes.src_a_rcec_control_mode);
        assertTrue(TestHost.waitFor(() -> controlMode.equals(String.valueOf(control.getSupportActionBar().getSubtitle()))));
        assertTrue(UserMainService.getMqttClient().isConnected());
    }

    private static void publish(MqttClient client, String topic, String json) {
        try {
            client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
