package com.lanravex.android.emergency.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.config.EmergencyApplication;
import app.mqtt.MqttClient;
import com.google.gson.Gson;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** N5 the MQTT outbox: messages left in message_deliver while offline go out once the service is connected (one tried before the connection is retried 10 minutes later). */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class RetryPublisherTest {
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    @Test
    public void offlineMessagesGoOutLater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.signIn("kim", "secret");
        List<String> got = new CopyOnWriteArrayList<>();
        TestHost.broker("guardian-phone").subscribe("/receiver/park_1", 1, (topic, message) -> got.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        // as MqttClient.publish(..., RETRY_DELIVER) left them while offline
        EmergencyDatabaseDao.insertMessageDeliver(app, "/receiver/park_1", 1, false, "{\"cmd\":1,\"n\":1}", 0);
        EmergencyDatabaseDao.insertMessageDeliver(app, "/receiver/park_1", 1, false, "{\"cmd\":1,\"n\":2}", 0);
        TestHost.startUserService();
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertTrue(TestHost.waitFor(() -> got.size() == 2));
        assertEquals("{\"cmd\":1,\"n\":1}", got.get(0));
    }

    @Test
    public void offlineMessageObjectGoesOutAsItselfAfterARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.signIn("kim", "secret");
        List<String> got = new CopyOnWriteArrayList<>();
        TestHost.broker("guardian-phone").subscribe("/receiver/park_1", 1, (topic, message) -> got.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        // a location answer published while offline (MqttClient.publish(..., RETRY_DELIVER), as UserMainService sends it), then the app restarts
        LocationAccessResultMessage answer = new LocationAccessResultMessage(29, "kim-phone");
        answer.setLatitude(37.5666102);
        MqttClient offline = new MqttClient(app, "offline");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // its outbox read at start (the database made), before the answer
        offline.startRetryDeliver();
        ShadowPausedAsyncTask.overrideExecutor(null);
        offline.publish("/receiver/park_1", MqttClient.QOS_1, answer, false, MqttClient.RETRY_DELIVER);
        offline.destroy();
        TestHost.startUserService();
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertTrue(TestHost.waitFor(() -> got.size() == 1));
        assertEquals(new Gson().toJson(answer), got.get(0));
    }
}
