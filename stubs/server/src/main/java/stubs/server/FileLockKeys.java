/*
 * Part of the server stand-in (see EmergencyServer): each user's file-lock key, kept by the server and handed to
 * the app encrypted with the session token, as SecurityLauncher decrypts it (app.util.CryptoHelper: AES-256/CBC/PKCS5,
 * the token's bytes zero-padded to 32 as the key, the 16-byte IV before the ciphertext, lowercase hex). The same
 * cipher, undone, reads the q parameter of the edit-my-info page.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class FileLockKeys {
    private static final Map<String, String> KEYS = new HashMap<>();

    private FileLockKeys() {
    }

    static synchronized String keyOf(String userId) {
        return KEYS.computeIfAbsent(userId, id -> UUID.randomUUID().toString().replace("-", ""));
    }

    static String encrypt(String plain, String token) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(token.getBytes(StandardCharsets.UTF_8), 32), "AES"),
                    new IvParameterSpec(iv));
            return HexFormat.of().formatHex(iv) + HexFormat.of().formatHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The other way, for what the app encrypts so (the q of /device/user/info.do). */
    static String decrypt(String hex, String key) {
        try {
            byte[] data = HexFormat.of().parseHex(hex);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 32), "AES"),
                    new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
