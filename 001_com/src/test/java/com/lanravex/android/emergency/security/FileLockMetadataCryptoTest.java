package com.lanravex.android.emergency.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;
import app.util.CryptoHelper;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A locked file's metadata: written encrypted as SecurityService does, read back by FileLockUtils. */
@RunWith(RobolectricTestRunner.class)
public class FileLockMetadataCryptoTest {

    private final byte[] key = Arrays.copyOf("file-lock-key".getBytes(StandardCharsets.UTF_8), FileLockUtils.AES_KEY_SIZE);

    private String metadata(byte[] withKey) {
        JsonObject object = new JsonObject();
        object.addProperty("uid", "u-1");
        object.addProperty("name", CryptoHelper.getInstance().encrypt("사진 01.jpg".getBytes(StandardCharsets.UTF_8), withKey, CryptoHelper.Algorithm.class).getValue());
        object.addProperty("iv", Base64.encodeToString(new byte[16], Base64.DEFAULT));
        object.addProperty("thumbnail", CryptoHelper.getInstance().encrypt(new byte[]{1, 2, 3}, withKey, CryptoHelper.Algorithm.class).getValue());
        return object.toString();
    }

    @Test
    public void nameAndThumbnailComeBackWithTheKey() {
        FileLockMetadata meta = FileLockUtils.jsonToFileLockMetadata(metadata(key), key);
        assertEquals("사진 01.jpg", meta.getName());
        assertArrayEquals(new byte[]{1, 2, 3}, meta.getThumbnail());
    }

    @Test
    public void anotherKeyGivesNoName() {
        byte[] other = Arrays.copyOf("other".getBytes(StandardCharsets.UTF_8), FileLockUtils.AES_KEY_SIZE);
        FileLockMetadata meta = FileLockUtils.jsonToFileLockMetadata(metadata(other), key);
        // a bad padding (null, a bad entry) or, once in 256 random IVs, a garbled name: never the file's name
        assertNotEquals("사진 01.jpg", meta.getName());
    }

    @Test
    public void serverTextDecryptsWithTheToken() {
        String token = "device-token-1";
        String enc = CryptoHelper.getInstance().encryptToken("secret-file-key".getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8), CryptoHelper.TokenFormat.class).getValue();
        assertEquals("secret-file-key", CryptoHelper.getInstance().decrypt(enc, token, CryptoHelper.EncodingType.Hex, String.class));
    }
}
