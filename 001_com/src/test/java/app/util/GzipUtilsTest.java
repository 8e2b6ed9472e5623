package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gzip batch of MQTT location messages: OrderedJsonMessageIntegrator compresses, MqttHandler decompresses. */
@RunWith(RobolectricTestRunner.class)
public class GzipUtilsTest {

    @Test
    public void compressedJsonComesBackWholeOnOneLine() {
        String json = "[{\"type\":\"normal\",\"message\":\"안심귀가 시작\"},\n{\"seq\":2}]";
        byte[] packed = GzipUtils.compress(json);
        assertEquals("[{\"type\":\"normal\",\"message\":\"안심귀가 시작\"},{\"seq\":2}]", GzipUtils.decompress(packed));
    }

    @Test
    public void plainBytesAreNotDecompressed() {
        assertNull(GzipUtils.decompress("{\"seq\":1}".getBytes(StandardCharsets.UTF_8)));
    }
}
