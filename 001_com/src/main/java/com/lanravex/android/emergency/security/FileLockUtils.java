/*
 * Decrypts locked files and their JSON metadata with AES, finds the hidden lock directories, sorts
 * MIME types into viewer categories and reads lock settings from preferences. The file key is kept
 * in preferences, wrapped by KeyStoreCrypto under the "AliasDeviceToken" alias, and each decrypt
 * method fetches it itself before building a cipher from it and the per-file IV held in the
 * metadata. Metadata is read in stages (file to string to fields), and the name, alias and
 * thumbnail can be read only when a key is supplied. Errors are logged and come back as null,
 * false or a metadata object flagged bad; they are not thrown.
 */
package com.lanravex.android.emergency.security;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import app.util.KeyStoreCrypto;
import app.util.PrefUtils;
import app.util.PreferenceUtils;
import app.util.StorageUtils;
import app.util.CryptoHelper;

public class FileLockUtils {
	private static final Logger logger = Logger.getLogger(FileLockUtils.class);

	/**
	 * The leading dot hides the directory, and the .nomedia file that both directory getters
	 * create tells the Android media scanner to skip it.
	 */
	public static final String FILE_LOCK_ROOT_DIRECTORY_NAME = ".sosea_filelock";

	public static final int FILE_BUFFER_SIZE = 8 * 1024; // 8k
	public static final String AES_ALGORITHM = "AES";

    /**
     * CTR needs no padding, so the plaintext is exactly as long as the ciphertext; toDecryptFile
     * uses it only when the type check yields "audio/flac".
     */
    public static final String AES_MEDIA_TRANSFORMATION = "AES/CTR/NoPadding";
    /**
     * PKCS5 padding rounds the ciphertext up to the next 16-byte multiple and always adds 1 to 16
     * bytes, so 20 plaintext bytes become 32.
     */
    public static final String AES_NORMAL_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * The decoded stored key is cut or zero-padded to this length, which gives AES-256.
     */
    public static final int AES_KEY_SIZE = 32;
	public static final int AES_IV_SIZE = 16;

	/**
	 * isCancelled is polled once per 8 KB read chunk; onCancelled and onFailed each end the
	 * operation, and total and max are byte counts.
	 */
	public interface CryptoCallback {
		void onProgress(final ProgressState state, final long total, final long max);

		void onFailed(final Exception e);

		boolean isCancelled();

		void onCancelled();
	}

	public enum ProgressState {
		Start, StartFile, Running, End, Cancel
	}

	public static FileLockMetadata jsonToFileLockMetadata(final File metafile) {
        return jsonToFileLockMetadata(metafile, null);
    }
	/**
	 * Returns null for a missing file, an oversized file or a read error; without a key, the
	 * parsed result is always flagged bad.
	 */
	public static FileLockMetadata jsonToFileLockMetadata(final File metafile, final byte[] key) {
		FileLockMetadata metadata = null;
		if (metafile == null || !metafile.exists()) {
			return null;
		}
		BufferedReader reader = null;
		try {
		    // The size is checked before anything is read, so a huge file is never loaded into
		    // memory.
		    if(metafile.length() > 10485760){ //maximum meta file size. 10mb
		        logger.warn("meta file is abnormally large. please check the file.");
                return null;
            }

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(metafile)));
			final StringBuffer stringBuffer = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so lines are joined with no separator; JSON strings
				// cannot hold raw newlines, so parsing is unaffected.
				stringBuffer.append(line);
			}

			metadata = jsonToFileLockMetadata(stringBuffer.toString(), key);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignore.
				}
			}
		}
		return metadata;
	}

    public static FileLockMetadata jsonToFileLockMetadata(final String json) {
        return jsonToFileLockMetadata(json, null);
    }
    public static FileLockMetadata jsonToFileLockMetadata(final String json, final byte[] key) {
        if (json == null) {
            return null;
        }

        String uid = null;
        String type = null;
        String name = null;
        String alias = null;
        byte[] iv = null;
        byte[] encThumbnail = null;

        try {
            final JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);

            type = jsonObject.has("type") ? jsonObject.get("type").getAsString() : null;
            // iv is parsed before uid, so a missing or bad "iv" throws before uid is set and the
            // result is flagged bad.
            iv = Base64.decode(jsonObject.get("iv").getAsString(), Base64.DEFAULT);
            uid = jsonObject.get("uid").getAsString();
            final String encName = jsonObject.get("name").getAsString();

            // With a null key, name stays null, so bad is always true; callers that need only uid,
            // iv or type can still pass null.
            if(key != null){
                name =  CryptoHelper.getInstance().decrypt(Base64.decode(encName, Base64.DEFAULT), key, String.class);

                alias = jsonObject.has("alias") ?  CryptoHelper.getInstance().decrypt(Base64.decode(jsonObject.get("alias").getAsString(), Base64.DEFAULT), key, String.class) : null;

                if(jsonObject.has("thumbnail")) {
                    final byte[] encrypted = Base64.decode(jsonObject.get("thumbnail").getAsString(), Base64.DEFAULT);
                    encThumbnail = CryptoHelper.getInstance().decrypt(encrypted, key, byte[].class);
                }
            }
        } catch (Exception e) {
            logger.error("failed to metadata.", e);
        }

        // An object is built even after an exception, keeping whatever fields were parsed before
        // the failure.
        return FileLockMetadata.builder()
                .uid(uid)
                .type(type)
                .name(name)
                .alias(alias)
                .iv(iv)
                .thumbnail(encThumbnail)
                .bad(uid == null || name == null)
                .build();
    }

	public static boolean toDecryptFile(Context context, final FileLockMetadata metadata, final File encryptedFile, final File decryptedFile) {
        return toDecryptFile(context, metadata, encryptedFile, decryptedFile, null);
    }
	/**
	 * Writes the plaintext to decryptedFile and returns true only when the whole stream was
	 * copied; the callback is optional.
	 */
	public static boolean toDecryptFile(Context context, final FileLockMetadata metadata, final File encryptedFile, final File decryptedFile, final CryptoCallback callback) {
		CipherInputStream cipherInputStream = null;
		FileOutputStream fileOutputStream = null;

		byte[] buffer = null;
		int length = 0;
		try {
            final byte[] key = getFileLockKey(context);
            final SecretKeySpec keySpec = new SecretKeySpec(key, FileLockUtils.AES_ALGORITHM);
            final IvParameterSpec ivSpec = new IvParameterSpec(metadata.getIv());

            Cipher cipher;
            // The cipher must match the one used to encrypt the file: the CTR branch is taken only
            // when this lookup returns exactly "audio/flac", and everything else is read as CBC.
            final String encryptionType = PreferenceUtils.getString(metadata.getType(), "");
            if(encryptionType.equals("audio/flac")){
                cipher = Cipher.getInstance(FileLockUtils.AES_MEDIA_TRANSFORMATION);
            }else {
                cipher = Cipher.getInstance(FileLockUtils.AES_NORMAL_TRANSFORMATION);
            }

            logger.debug("cipher >> "+ cipher.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

			cipherInputStream = new CipherInputStream(new FileInputStream(encryptedFile), cipher);
			fileOutputStream = new FileOutputStream(decryptedFile);

			// max is the encrypted size, so with CBC the final total falls short by the padding; a
			// 32-byte file ends with total 20 if the plaintext was 20 bytes.
			final long max = encryptedFile.length();
			buffer = new byte[FILE_BUFFER_SIZE];
			long total = 0;

            if(callback != null)
                callback.onProgress(ProgressState.Start, total, max);
			// Starting at 0 makes the first chunk report Running at once; after that, progress is
			// sent at most once per second.
			long progressCheckTs = 0;
			while ((length = cipherInputStream.read(buffer)) != -1) {
				total += length;

				if(callback != null) {
                    if (callback.isCancelled()) {
                        logger.debug("cancelled.");
                        // The partial output is deleted before the caller is told about the
                        // cancel.
                        decryptedFile.delete();
                        callback.onCancelled();
						return false;
                    } else if (System.currentTimeMillis() - progressCheckTs > 1000) {
                        callback.onProgress(ProgressState.Running, total, max);
						progressCheckTs = System.currentTimeMillis();
                    }
				}
				fileOutputStream.write(buffer, 0, length);
			}
            if(callback != null)
                callback.onProgress(ProgressState.End, total, max);
			// Success returns here, before the delete at the end of the method.
			return true;
		} catch (Exception e) {
			logger.error("", e);
            if(callback != null)
                callback.onFailed(e);
		} finally {
			if (cipherInputStream != null) {
				try {
					cipherInputStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		// This is reached only after an exception; finally has already closed both streams, so the
		// partial output file is removed.
		decryptedFile.delete();
		return false;
	}

	/**
	 * Keeps the whole plaintext in memory and always uses CBC, whatever the metadata type says;
	 * returns null on any failure.
	 */
	public static byte[] toDecryptFileByteArray(Context context, final FileLockMetadata metadata, final File encryptedFile) {
		CipherInputStream cipherInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;

		byte[] buffer = null;
		int length = 0;
		try {
            final byte[] key = getFileLockKey(context);
            final SecretKeySpec keySpec = new SecretKeySpec(key, FileLockUtils.AES_ALGORITHM);
            final IvParameterSpec ivSpec = new IvParameterSpec(metadata.getIv());
            final Cipher cipher = Cipher.getInstance(FileLockUtils.AES_NORMAL_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

			cipherInputStream = new CipherInputStream(new FileInputStream(encryptedFile), cipher);
			byteArrayOutputStream = new ByteArrayOutputStream();
			buffer = new byte[FILE_BUFFER_SIZE];

			while ((length = cipherInputStream.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, length);
			}
			return byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (cipherInputStream != null) {
				try {
					cipherInputStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (byteArrayOutputStream != null) {
				try {
					byteArrayOutputStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return null;
	}
	/**
	 * Tests only the first directory that StorageUtils reports; getting the root also creates it
	 * and its .nomedia file.
	 */
	public static boolean isGrantedExternalSdCardPermission(Context context){
        String[] files = StorageUtils.getExternalStorageDirectories(context);
        return isGrantedExternalSdCardPermission(context, files == null ? null : getExternalFileLockRootDirectory(files[0]));
    }
	public static boolean isGrantedExternalSdCardPermission(Context context, File directory){
		if(directory == null)
			return false;

		if(!directory.exists() && !StorageUtils.mkdirs(context, directory)){
			logger.error("failed sdcard mkdirs >> "+directory.getAbsolutePath());
			return false;
		}else{
			// Write access is proved by creating and then deleting a timestamped child directory
			// through StorageUtils.mkdirs, not by checking a permission flag.
			File test = new File(directory, ".t_"+System.currentTimeMillis());
			if(StorageUtils.mkdirs(context, test)){
				test.delete();
				return true;
			}

            logger.error("failed sdcard mkdirs >> "+test.getAbsolutePath());
		}
		return false;
	}
	/**
	 * Every call may create the directory and its .nomedia marker; failures are ignored, so the
	 * returned directory might not exist.
	 */
	public static File getExternalFileLockRootDirectory(String externalStoragePath) {
		File directory = new File(externalStoragePath, FILE_LOCK_ROOT_DIRECTORY_NAME);
		if (!directory.exists()) {
			directory.mkdirs();
		}

		File noMediaFile = new File(directory, ".nomedia");
		if(!noMediaFile.exists()){
			try{
				noMediaFile.createNewFile();
			}catch (final Exception e){
				// ignore
			}
		}

		return directory;
	}
	/**
	 * Works the same way as the external variant, but under the primary shared storage root.
	 */
	public static File getInternalFileLockRootDirectory() {
		File directory = new File(Environment.getExternalStorageDirectory(), FILE_LOCK_ROOT_DIRECTORY_NAME);
		if (!directory.exists()) {
			directory.mkdirs();
		}

		File noMediaFile = new File(directory, ".nomedia");
		if(!noMediaFile.exists()){
			try{
				noMediaFile.createNewFile();
			}catch (final Exception e){
				// ignore
			}
		}

		return directory;
	}

    /**
     * A plain prefix test against the absolute path; calling it may also create the root
     * directory.
     */
    public static boolean isWithInternalFileLockDirectory(final String path) {
        return path.startsWith(getInternalFileLockRootDirectory().getAbsolutePath());
    }

	/**
	 * Prefix checks run before the exact matches: "text/plain" gives Text, the spreadsheetml type
	 * gives DocumentExcel, and null or unknown types give Etc.
	 */
	public static FileType getFileType(final String mimeType) {
		if (mimeType == null) {
			return FileType.Etc;
		} else if (mimeType.startsWith("text")) {
			return FileType.Text;
		} else if (mimeType.startsWith("video")) {
			return FileType.Video;
		} else if (mimeType.startsWith("audio")) {
			return FileType.Audio;
		} else if (mimeType.startsWith("image")) {
			return FileType.Image;
		}else if (mimeType.equals("application/pdf")) {
			return FileType.DocumentPdf;
		}else if (mimeType.equals("application/msword")) {
			return FileType.DocumentWord;
		}else if (mimeType.equals("application/vnd.ms-excel") || mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
			return FileType.DocumentExcel;
		}else if (mimeType.equals("application/vnd.ms-powerpoint")) {
			return FileType.DocumentPowerPorint;
		}
		return FileType.Etc;
	}

	/**
	 * Matches case-insensitively and maps the OOXML spreadsheet type to the legacy Excel type;
	 * every other value, null included, is returned unchanged.
	 */
	public static String replaceForceMimeType(final String mimeType){
        if("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equalsIgnoreCase(mimeType))
            return "application/vnd.ms-excel";

        return mimeType;
    }

    /**
     * Defaults to true, so app lock counts as on until it is explicitly stored as false.
     */
    public static boolean isAppProtectorEnabled(Context context) {
        return PrefUtils.get(context).getBoolean("securityAppLockEnabled", true);
    }
    public static void setAppProtectorEnabled(Context context, boolean set) {
        PrefUtils.put(context, "securityAppLockEnabled", set);
    }
    /**
     * Defaults to false, so file lock is on only once this flag has been stored as true.
     */
    public static boolean isFileLockEnabled(Context context) {
        return PrefUtils.get(context).getBoolean("securityMainFileLockTermsOfService", false);
    }
    /**
     * The PIN is stored encrypted under the same keystore alias as the file key.
     */
    public static String getPin(Context context) {
        return KeyStoreCrypto.decrypt(context, "AliasDeviceToken", PrefUtils.get(context).getString("securityPasswordPin", null));
    }
    /**
     * Reads from the PrefUtils.def preferences and not the context's own; the default is Pin, and
     * valueOf throws IllegalArgumentException for an unknown stored name.
     */
    public static PasswordType getCurrentPasswordType(Context context) {
        return PasswordType.valueOf(PrefUtils.get(PrefUtils.def(context)).getString("securityPasswordType", PasswordType.Pin.toString()));
    }

    /**
     * A null key is rejected; the key is encrypted before it is stored, and it is read back by
     * getFileLockKey.
     */
    public static boolean setFileLockKey(Context context, final String key) {
		if (key == null) {
			return false;
		}

		try {
			PrefUtils.put(context, "securityFileLockKey", KeyStoreCrypto.encrypt(context, "AliasDeviceToken", key));
			return true;
		} catch (Exception e) {
			logger.error("", e);
		}
		return false;
	}


	/**
	 * Returns null if no key is stored. Otherwise the Base64-decoded bytes are sized to 32: 16
	 * decoded bytes get 16 zero bytes appended, and 48 keep only the first 32.
	 */
	public static byte[] getFileLockKey(Context context) {
		final String key = PrefUtils.get(context).getString("securityFileLockKey", null);
		if(key == null){
			return null;
		}

		final String userKey = KeyStoreCrypto.decrypt(context, "AliasDeviceToken", key);
		return Arrays.copyOf(Base64.decode(userKey.getBytes(), Base64.DEFAULT), AES_KEY_SIZE);
	}

	/**
	 * "video/mp4", "audio/mpeg" and "image/png" give true; "audio/flac", other types and null give
	 * false.
	 */
	public static boolean isInternalViewer(final String type) {
		if (type != null) {
		    logger.debug("meta type >> " +type);
			if (type.startsWith("video") || type.startsWith("audio")) {
			    if(type.equals("audio/flac")){
			        return false;
                }else{
                    return true;
                }
            } else if (type.startsWith("image")) {
				return true;
			}
		}
		return false;
	}

    /**
     * sendBroadcastSync runs the matching local receivers before it returns, so the pause has
     * taken effect by the time the caller goes on.
     */
    public static void protectDetectorPause(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("com.lanravex.android.emergency.service.ACTION_APP_LOCK_PROTECT_DETECTOR_PAUSE"));
    }
    public static void protectDetectorResume(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("com.lanravex.android.emergency.service.ACTION_APP_LOCK_PROTECT_DETECTOR_RESUME"));
    }

	public enum PasswordMode {
		Verify,
		Register
	}

	public enum FileType {
        Text("text/*"),
        Video("video/*"),
        Audio("audio/*"),
        Image("image/*"),
        DocumentPdf("application/pdf"),
        DocumentExcel("application/vnd.ms-excel"),
        DocumentWord("application/msword"),
        DocumentPowerPorint("application/vnd.ms-powerpoint"),
        Etc("*/*");

        private final String mimeType;

        FileType(String mimeType) {
            this.mimeType = mimeType;
        }

        @Override
        public String toString() {
            return mimeType;
        }
    }

    public enum PasswordType{
	    Pin, Pattern, FingerPrint, BioMetric
    }
}
