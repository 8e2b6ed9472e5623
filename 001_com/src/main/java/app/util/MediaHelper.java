/*
 * Wraps Android media services. It adds a file to the media store through MediaScannerConnection
 * and tells whether a file's MIME type is image, audio or video. It also reads duration and
 * embedded artwork with MediaMetadataRetriever, resolves a MIME type from a file extension, and
 * opens a file or URI in an outside viewer. For scanning, MediaScanner connects in its
 * constructor. The connected callback asks for the scan, and the completion callback disconnects
 * and then notifies the optional listener.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class MediaHelper {
	public static final int MEDIA_TYPE_VIDEO = 1;
	public static final int MEDIA_TYPE_AUDIO = 2;

	private static final Logger logger = Logger.getLogger(MediaHelper.class);

	public static class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection connection;
		private final File file;
		private final ScanCompleteListener listener;

		public MediaScanner(Context context, File file, ScanCompleteListener listener) {
			this.file = file;
			this.listener = listener;
			try {
				// If creating or connecting throws, the error is only logged and the connection
				// stays null.
				this.connection = new MediaScannerConnection(context, this);
				this.connection.connect();
			}
			catch (Throwable e) {
				logger.error("", e);
			}
		}

		public MediaScannerConnection getConnection() {
			return connection;
		}

		@Override
		public void onMediaScannerConnected() {
			// A null MIME type lets the scanner infer the type from the file extension.
			connection.scanFile(file.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String s, Uri uri) {
			// Disconnects before the callback, so the listener runs after this connection has been
			// released.
			this.connection.disconnect();
			if (listener != null) {
				listener.onScanCompleted(s, uri);
			}
		}
	}

	public interface ScanCompleteListener {
		void onScanCompleted(String s, Uri uri);
	}


	/**
	 * 미디어 스캔 경로인지 여부
	 * @param file
	 * @return
	 */
	public static boolean isMediaScanFile(File file) {
		if (file == null) {
			return false;
		}
		// An unknown extension gives a null MIME type from the platform map, which the string
		// overload turns into false.
		String fileExtension = FileUtils.getFilenameExtension(file.getName());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
		return isMediaScanFile(mimeType);
	}

	/**
	 * 미디어 스캔 경로인지 여부
	 * @param mimeType
	 * @return
	 */
	public static boolean isMediaScanFile(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		// Matches the MIME type prefix only: "image/png" gives true, "application/pdf" gives
		// false.
		if (mimeType.startsWith("video") || mimeType.startsWith("audio") || mimeType.startsWith("image")) {
			return true;
		}
		return false;
	}

	/**
	 * 미디어 스캔 처리
	 * @param context
	 * @param file
	 */
	public static void scanFile(Context context, File file) {
		MediaScanner mediaScanner = new MediaScanner(context, file, null);
		mediaScanner.getConnection().connect();
	}

	/**
	 * 미디어 스캔 처리
	 * @param context
	 * @param file
	 * @param listener
	 */
	public static void scanFile(Context context, File file, ScanCompleteListener listener) {
		MediaScanner mediaScanner = new MediaScanner(context, file, listener);
		mediaScanner.getConnection().connect();
	}

	/**
	 * 미디어 파일의 Duration을 구한다.
	 * 
	 * @param context
	 * @param file
	 * @return 없으면 0
	 */
	public static long getMediaFileDuration(Context context, File file) {
		// Stays 0 if any step throws. For example, with no duration metadata parseLong receives
		// null and throws NumberFormatException, which is caught.
		long duration = 0L;
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();

			Uri uri = Uri.fromFile(file);
			retriever.setDataSource(context, uri);
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			duration = Long.parseLong(time);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			// Release runs in finally so the native retriever is freed on both success and
			// failure.
			try {
				if (retriever != null) {
					retriever.release();
					retriever = null;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return duration;
	}

	public static Bitmap getMediaMetadataPicture(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			byte[] picture = retriever.getEmbeddedPicture();
			// Null when the file has no embedded picture, and also when reading fails.
			if (picture != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
				return bitmap;
			}
		}
		catch (Exception e) {
			logger.error("", e);
		}
		finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 파일의 MIME Type을 반환한다.
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getMimeType(String fileName) {
		String extension = FileUtils.getFilenameExtension(fileName);
		logger.debug("fileName=" + fileName + " ext=" + extension);

		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		if (type == null) {

			// workaround for flv and mp4
			if (extension.equals("flv")) {
				type = "video/*";
			}
			else if (extension.equals("mp4")) {
				type = "video/*";
			}
		}

		logger.debug("type=" + type);
		return type;
	}

	/**
	 * @param context
	 * @param remoteFile
	 * @return true: 열기 성공, false: 열기 실패
	 */
	public static boolean openMediaFile(Context context, File remoteFile) {
		return openMediaUri(context, FileUtils.getFileToUri(context, remoteFile), getMimeType(remoteFile.getName()));
	}

	/**
	 * @param context
	 * @param mediaPathUri
	 * @return true: 열기 성공, false: 열기 실패
	 */
	public static boolean openMediaUri(Context context, Uri mediaPathUri, String mimeType) {
		Intent photoIntent = new Intent(Intent.ACTION_VIEW);
		// Lets the receiving app read the URI, which a content URI needs. If no app can take the
		// intent, startActivity throws, and the method returns false.
		photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		photoIntent.setDataAndType(mediaPathUri, mimeType);
		try {
			context.startActivity(photoIntent);
			return true;
		}
		catch (Exception e) {
			logger.error("", e);
			return false;
		}
	}
}
