/*
 * Part of the server stand-in (see EmergencyServer): each user's file-lock key, kept by the server and handed to
 * the app encrypted with the session token, as SecurityLauncher decrypts it (CryptoHelper, hex encoding).
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;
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
            byte[] key = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
            return HexFormat.of().formatHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
