package app.util;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

/**
 * 안드로이드 KeyStore에 보관된 비밀키를 사용하여 문자열을 암호화/복호화하는 유틸리티입니다.
 */
public class KeyStoreCrypto {
    private static final Logger log = Logger.getLogger(KeyStoreCrypto.class);

    public static final String PREF_KEYSTORE = "keystoreUtils_KeyStore_";
    public static final String PROVIDER_API_18 = "AndroidOpenSSL";
    public static final String TRANSFORMATION_API_18 = "RSA/ECB/PKCS1Padding";
    public static final String TRANSFORMATION_API_23 = "AES/CBC/PKCS7Padding";
    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * 지정된 alias로 AES-256 비밀키를 로드하거나, 없으면 새로 생성합니다.
     *
     * @param context
     *     컨텍스트.
     * @param keyStorePref
     *     KeyStore alias (Preference 키 이름).
     * @return
     *     로드된 {@link KeyStore}.
     */
    private static KeyStore getOrCreateKey(Context context, String keyStorePref) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        // An existing key under this alias is reused, so repeated calls keep decrypting earlier
        // data.
        KeyStore mKeyStore = loadKeyStore();
        if (mKeyStore.containsAlias(keyStorePref)) {
            return mKeyStore;
        }

        // The block mode and padding must match TRANSFORMATION_API_23. AndroidKeyStore rejects a
        // cipher whose mode or padding was not declared for the key.
        KeyGenParameterSpec.Builder keyGeneratorSpec = new KeyGenParameterSpec.Builder(keyStorePref, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("CBC")
                .setEncryptionPaddings("PKCS7Padding")
                .setKeySize(256);


        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(keyGeneratorSpec.build());
        // The key is stored in AndroidKeyStore under the alias, so the KeyStore returned below
        // finds it through getEntry.
        keyGenerator.generateKey();

        return mKeyStore;
    }

    /**
     * 안드로이드 키스토어(AndroidKeyStore)를 로드합니다.
     *
     * @return 로드된 {@link KeyStore}.
     */
    private static KeyStore loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore mKeyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // AndroidKeyStore reads no stream; load(null) only initializes access to it.
        mKeyStore.load(null);
        return mKeyStore;
    }

    /**
     * 바이트 배열의 모든 원소를 간단히 XOR 연산으로 변환합니다.
     * <p>
     * 암호화가 아닌 단순 변환이며, 입력/출력 길이는 동일합니다.
     * </p>
     *
     * @param bytes
     *     변환할 바이트 배열.
     */
    public static void bitshiftEntire(byte[] bytes){
        // XOR with 6 is its own inverse, so a second call restores the bytes, e.g. 0x41 -> 0x47 ->
        // 0x41. The array is changed in place.
        byte key = 0b110;
        for (int i = 0; i < bytes.length; i++){
            int b = bytes[i];
            b ^= key;
            bytes[i] = (byte) b;
        }
    }

    /**
     * 문자열의 각 문자를 +6 만큼 밀어서(문자 코드 증가) 변환합니다.
     * <p>
     * 암호화가 아닌 단순 변환이며, 입력/출력 길이는 동일합니다.
     * </p>
     *
     * @param input
     *     변환할 문자열.
     * @return
     *     변환된 문자열.
     */
    public static String bitshiftEntireString(String input){
        StringBuilder builder = new StringBuilder(input);
        for (int i = 0; i < builder.length(); i++) {
            char ch = builder.charAt(i);
            builder.setCharAt(i, (char) (ch + 6));
        }
        return builder.toString();
    }

    /**
     * privatePref에 해당하는 AES 비밀키(없으면 생성)와 저장된 암호문을 사용하여 문자열을 복호화합니다.
     * <p>
     * 입력 값은 Base64 문자열이며, 처음 16바이트가 IV, 이후가 CBC 암호문입니다.
     * </p>
     *
     * @param context
     *     컨텍스트.
     * @param privatePref
     *     privatePref alias(Preference 키 이름).
     * @param encryptedBase64
     *     IV+암호문이 결합된 Base64 문자열.
     * @return
     *     복호화된 평문 문자열. 실패 시 null.
     */
    public static String decrypt(Context context, String privatePref, String encryptedBase64) {
        String encrypted = null;
        try {
           // Layout is a 16-byte IV, which is the AES block size, followed by the ciphertext.
           // Input shorter than 16 bytes makes arraycopy throw, so null is returned.
           byte[] bits = Base64.decode(encryptedBase64, Base64.DEFAULT);
            byte[] iv = new byte[16];
            System.arraycopy(bits, 0 , iv, 0, iv.length);
            Cipher cipher = getCipher(context, privatePref, Cipher.DECRYPT_MODE, new IvParameterSpec(iv));
            if(cipher == null) {
                log.error("cipher is null.");
                return null;
            }
            byte[] secured = new byte[bits.length - 16];
            System.arraycopy(bits, 16, secured, 0, secured.length);
            byte[] bytes = cipher.doFinal(secured);
            // Bytes are decoded with the platform default charset, matching getBytes() in encrypt.
            encrypted = new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * privatePref에 해당하는 AES 비밀키(없으면 생성)를 사용하여 문자열을 암호화합니다.
     * <p>
     * 출력은 IV+암호문을 결합한 뒤 Base64 문자열(DEFAULT)로 반환합니다.
     * </p>
     *
     * @param context
     *     컨텍스트.
     * @param privatePref
     *     privatePref alias(Preference 키 이름).
     * @param plainText
     *     암호화할 평문 문자열.
     * @return
     *     IV+암호문이 결합된 Base64 문자열. 실패 시 null.
     */
    public static String encrypt(Context context, String privatePref, String plainText) {
        String result = null;
        try {
            Cipher cipher = getCipher(context, privatePref, Cipher.ENCRYPT_MODE);
            if(cipher == null) {
                log.error("cipher is null.");
                return null;
            }
            byte[] encrypted = cipher.doFinal(plainText.getBytes());
            // With no IV supplied, the cipher generates a random 16-byte IV. It must be stored
            // with the ciphertext because decrypt reads it back from the first 16 bytes.
            byte[] iv = cipher.getIV();
            byte[] data = new byte[iv.length + encrypted.length];

            // add Initialization Vector
            System.arraycopy(iv, 0, data, 0, iv.length);
            // add encrypted content
            System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);

            // DEFAULT inserts line breaks every 76 characters; decrypt also decodes with DEFAULT,
            // which accepts them.
            result = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 지정한 privatePref alias의 AES 비밀키(없으면 생성)를 로드하고 {@link Cipher}를 초기화합니다.
     *
     * @param context
     *     컨텍스트.
     * @param privatePref
     *     privatePref alias(Preference 키 이름).
     * @param encryptMode
     *     {@link Cipher#ENCRYPT_MODE} 또는 {@link Cipher#DECRYPT_MODE}.
     * @param spec
     *     복호화 모드일 때 사용할 IV 등의 파라미터. (가변 인자)
     * @return
     *     초기화된 {@link Cipher}. 실패 시 null.
     */
    public static Cipher getCipher(Context context, String privatePref, int encryptMode, AlgorithmParameterSpec... spec) {
        Cipher c = null;
        try{
            KeyStore ks = getOrCreateKey(context, privatePref);
            c = Cipher.getInstance(TRANSFORMATION_API_23);
            // In encrypt mode no parameter spec is passed, so each call gets a fresh IV. In
            // decrypt mode, the IV is applied only from an IvParameterSpec in the first vararg
            // slot.
            if (encryptMode == Cipher.ENCRYPT_MODE) {
                KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(privatePref, null);
                c.init(encryptMode, entry.getSecretKey());
            } else if (encryptMode == Cipher.DECRYPT_MODE) {
                KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(privatePref, null);
                SecretKey key = entry.getSecretKey();
                if(spec.length > 0) {
                    AlgorithmParameterSpec param = spec[0];
                    if(param instanceof IvParameterSpec) {
                        c.init(encryptMode, key, param);
                    }
                }
            }
        }catch(Exception e){
            log.error("", e);
        }
        return c;
    }

    /**
     * 해당 alias의 키를 KeyStore에서 제거합니다.
     *
     * @param privatePref
     *     privatePref alias(Preference 키 이름).
     */
    public static void remove(String privatePref){
        try{
            KeyStore ks = loadKeyStore();
            if(ks == null){
                return;
            }
            // After deletion, data encrypted under this alias can no longer be decrypted. The next
            // encrypt or decrypt creates a new key.
            ks.deleteEntry(privatePref);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
