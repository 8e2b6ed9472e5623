package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Where the app finds its server and broker: this machine by default, elsewhere by the emergency.* settings. */
public class FeatureFlagsTest {

    @After
    public void clearSettings() {
        System.clearProperty("emergency.httpUrl");
        System.clearProperty("emergency.mqttUrl");
    }

    @Test
    public void serverAndBrokerDefaultToThisMachineAndFollowTheSettings() {
        FeatureFlags config = new FeatureFlags(null, null);
        assertEquals("http://127.0.0.1:8080/device/getAppInfo.do", config.getHttpUrl(null, "/device/getAppInfo.do"));
        assertEquals("127.0.0.1", config.getMqttHost(null));
        assertEquals(1883, config.getMqttPort(null));
        assertFalse(config.isMqttUseSsl());

        System.setProperty("emergency.httpUrl", "http://localhost:18080");
        System.setProperty("emergency.mqttUrl", "ssl://localhost:18883");
        assertEquals("http://localhost:18080/device/user/login.do", config.getHttpUrl(null, "/device/user/login.do"));
        assertEquals("localhost", config.getMqttHost(null));
        assertEquals(18883, config.getMqttPort(null));
        assertTrue(config.isMqttUseSsl());
    }
}
