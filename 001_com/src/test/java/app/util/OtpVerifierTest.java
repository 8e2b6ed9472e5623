package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The guardian unlock code of the MDM lock screen: FrameViewer checks it as a 60 s TOTP over ByteEncoder's secret. */
public class OtpVerifierTest {

    // RFC 6238 SHA-1 vector: key "12345678901234567890", counter 1 -> 94287082 (6 digits: 287082)
    private final String secret = ByteEncoder.encode("12345678901234567890".getBytes(StandardCharsets.US_ASCII));

    @Test
    public void secretIsBase32() {
        assertEquals("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", secret);
    }

    @Test
    public void currentCodeIsAcceptedAndNeighbourStepsToo() {
        assertTrue(OtpVerifier.verifyCode(secret, 287082, 60, 90_000L));
        assertTrue(OtpVerifier.verifyCode(secret, 287082, 60, 150_000L));
    }

    @Test
    public void staleOrWrongCodeIsRefused() {
        assertFalse(OtpVerifier.verifyCode(secret, 287082, 60, 10 * 60_000L));
        assertFalse(OtpVerifier.verifyCode(secret, 287083, 60, 90_000L));
    }
}
