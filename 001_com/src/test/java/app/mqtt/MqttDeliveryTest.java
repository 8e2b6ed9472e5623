package app.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.EmergencyApplication;
import com.lanravex.android.emergency.TestHost;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.server.EmergencyServer;

/** A QoS 1 publish of the app's MQTT client reaches the broker and its delivery comes back to the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class MqttDeliveryTest {
    private EmergencyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void publishIsDeliveredAndAcknowledged() throws Exception {
        BlockingQueue<String> got = new ArrayBlockingQueue<>(1);
        MqttAsyncClient peer = new MqttAsyncClient("tcp://127.0.0.1:" + server.getMqttPort(), "peer", new MemoryPersistence());
        peer.connect().waitForCompletion(5000);
        peer.subscribe("/device/test", 1, (topic, m) -> got.add(new String(m.getPayload(), StandardCharsets.UTF_8))).waitForCompletion(5000);

        AtomicBoolean delivered = new AtomicBoolean();
        MqttClient client = new MqttClient(RuntimeEnvironment.getApplication(), "app-client") {
            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                super.deliveryComplete(token);
                delivered.set(true);
            }
        };
        AtomicBoolean connected = new AtomicBoolean();
        client.setStatusListener(new MqttClient.StatusListener() {
            @Override
            public void onConnected() {
                connected.set(true);
            }

            @Override
            public void onDisconnected() {
            }
        });
        client.connect();
        assertTrue(TestHost.waitFor(connected::get));
        client.publish("/device/test", MqttClient.QOS_1, "{\"cmd\":1}");
        // deliveryComplete comes back to the main thread: an exception there fails the test
        assertTrue(TestHost.waitFor(delivered::get));
        assertEquals("{\"cmd\":1}", got.poll(1, TimeUnit.SECONDS));
        client.destroy();
        peer.disconnect();
    }
}
