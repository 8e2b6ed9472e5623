package app.util;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * TOTP (RFC 6238, HMAC-SHA1, 6자리) 검증. 앞뒤 한 구간까지 허용.
 */
public class OtpVerifier {

    private static final Logger logger = Logger.getLogger(OtpVerifier.class);

    private static final int WINDOW = 1;

    public static boolean verifyCode(String secret, long code, int periodSeconds) {
        return verifyCode(secret, code, periodSeconds, System.currentTimeMillis());
    }

    static boolean verifyCode(String secret, long code, int periodSeconds, long timeMillis) {
        byte[] key = ByteEncoder.decode(secret);
        long counter = timeMillis / 1000 / periodSeconds;
        for (int i = -WINDOW; i <= WINDOW; i++) {
            if (generateCode(key, counter + i) == code) {
                return true;
            }
        }
        return false;
    }

    static int generateCode(byte[] key, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return binary % 1000000;
        } catch (Exception e) {
            logger.error("otp failed", e);
            return -1;
        }
    }
}
