package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * AES-256/CBC/PKCS5 암복호화. 키는 앞 32바이트(모자라면 0 채움), 결과는 IV(16바이트) + 암호문.
 * encrypt 는 Base64, encryptToken 은 Hex 문자열을 돌려줌.
 */
public class CryptoHelper {

    private static final Logger logger = Logger.getLogger(CryptoHelper.class);

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_SIZE = 32;
    private static final int IV_SIZE = 16;

    private static final CryptoHelper instance = new CryptoHelper();

    /** 결과 형식 표시용 */
    public static final class Algorithm {}
    public static final class TokenFormat {}

    public enum EncodingType { Base64, Hex }

    public static class CryptoResult {
        private final String value;

        CryptoResult(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static CryptoHelper getInstance() {
        return instance;
    }

    public CryptoResult encrypt(byte[] data, byte[] key, Class<?> type) {
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, data, key);
        return new CryptoResult(enc == null ? null : Base64.encodeToString(enc, Base64.NO_WRAP));
    }

    public CryptoResult encrypt(String data, String key, Class<?> type) {
        return encrypt(data.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8), type);
    }

    public CryptoResult encryptToken(byte[] data, byte[] key, Class<?> type) {
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, data, key);
        return new CryptoResult(enc == null ? null : toHex(enc));
    }

    /** type: String.class 또는 byte[].class */
    @SuppressWarnings("unchecked")
    public <T> T decrypt(byte[] enc, byte[] key, Class<T> type) {
        byte[] plain = cipher(Cipher.DECRYPT_MODE, enc, key);
        if (plain == null) return null;
        return type == String.class ? (T) new String(plain, StandardCharsets.UTF_8) : (T) plain;
    }

    public <T> T decrypt(String enc, String key, EncodingType encoding, Class<T> type) {
        if (enc == null) return null;
        byte[] bytes = encoding == EncodingType.Hex ? ConversionUtils.hexToBytes(enc) : Base64.decode(enc, Base64.DEFAULT);
        return decrypt(bytes, key.getBytes(StandardCharsets.UTF_8), type);
    }

    private static byte[] cipher(int mode, byte[] data, byte[] key) {
        if (data == null || key == null) return null;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(key, KEY_SIZE), "AES");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[IV_SIZE];
                new SecureRandom().nextBytes(iv);
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
                byte[] enc = cipher.doFinal(data);
                byte[] out = Arrays.copyOf(iv, IV_SIZE + enc.length);
                System.arraycopy(enc, 0, out, IV_SIZE, enc.length);
                return out;
            }
            cipher.init(mode, keySpec, new IvParameterSpec(data, 0, IV_SIZE));
            return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
        } catch (Exception e) {
            logger.error("crypto failed (mode=" + mode + ")", e);
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
