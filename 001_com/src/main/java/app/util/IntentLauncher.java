package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.log4j.Logger;

import app.config.StringRes;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;

/**
 * 시스템/외부 앱 실행을 위한 {@link Intent} 유틸리티입니다.
 */
public class IntentLauncher {
	private static final Logger log = Logger.getLogger(IntentLauncher.class);

	/**
	 * 지정한 파일을 FileProvider Uri로 변환하여 갤러리 앱으로 보여줍니다.
	 * @param context context
	 * @param file file
	 */
	public static void openGalleryFile(Context context, File file) {
		// The authority is the package name plus ".provider", so the manifest's FileProvider entry
		// must declare exactly that authority.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
		openGalleryFile(context, uri);
	}

	/**
	 * 지정한 {@link Uri}의 이미지를 갤러리 앱으로 보여줍니다.
	 * @param context context
	 * @param uri 파일에 대한 Uri 객체입니다.
	 */
	public static void openGalleryFile(Context context, Uri uri) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "image/*");
			// Lets the viewer app read the content Uri for this launch only; without it another
			// app cannot open a FileProvider Uri.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the DATA column of the picked image. Returns null for a null uri, for no matching
	 * row, or when the query throws; the cursor is closed in every case.
	 */
	public static String getPickImagePath(Context context, Uri uri) {
		if(uri == null) {
			log.error("IntentUtils selected image uri >> is null.");
			return null;
		}
		Cursor cursor = null;
		String path = null;
		String[] columns = new String[] {MediaStore.Images.Media.DATA};
		try {
			cursor = context.getContentResolver().query(uri, columns, null, null, null);
			if(cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex(columns[0]));
			}
		} catch(Exception e) {
			log.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
		}
		return path;
	}

	/**
	 * 인터넷 브라우저를 이용하여 지정한 URL의 페이지를 보여줍니다.
	 * @param context context
	 * @param url URI
	 * @return 성공 여부를 반환합니다.
	 */
	public static boolean goUrlExternalWebBrowser(Context context, String url) {
		try {
			log.debug("intent url >> " + url);
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} catch(Exception e) {
			log.error("", e);
		}
		return false;
	}

	/**
	 * 다른 패키지를 실행합니다.
	 * @param context context
	 * @param packageName 패키지 명을 지정합니다. PackageInfo
	 * @return 성공 여부를 반환합니다.
	 */
	public static boolean launchPackage(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			// A non-Activity context has no task to start into, so the launch needs
			// FLAG_ACTIVITY_NEW_TASK.
			if(!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			log.info("start activity >> " + intent);
			context.startActivity(intent);
			return true;
		}
		return false;
	}

	/**
	 * 미디어 ID에 해당하는 미디어를 갤러리 앱과 연동하여 보여줍니다.
	 * @param context context
	 * @param mediaId 미디어 스토어의 미디어 ID를 입력합니다.
	 */
	public static void openGallery(final Context context, String mediaId) {
		// mediaId becomes the last path segment. For example, "42" gives the images content Uri
		// ending in "/42".
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(mediaId).build();
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * 구글 플레이 앱의 상세 화면을 보여줍니다.
	 * 마켓 앱 실행에 실패하면 웹 페이지로 대신 보여줍니다.
	 * @param context context
	 * @param appId 앱의 패키지 명
	 * @return 마켓 앱 실행 성공 여부를 반환합니다.
	 */
	public static boolean openGooglePlayAppDetail(Context context, String appId) {
		try {
			Uri uri = Uri.parse("market://details?id=" + appId);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			// NO_HISTORY keeps the store screen off the back stack. NEW_DOCUMENT with
			// MULTIPLE_TASK opens it as a separate task.
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivity(goToMarket);
			return true;
		} catch(Exception e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
			} catch(Exception e1) {
				// nothing
			}
		}
		return false;
	}

	/**
	 * toString returns the MIME pattern, so a constant can go straight into setDataAndType.
	 */
	public enum MimeType {
		Text("text/*"),
		Image("image/*"),
		Audio("audio/*"),
		Video("video/*"),
		;
		private final String value;

		MimeType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	public static void startActivityForMimeType(Context context, File path, MimeType mimeType) {
		try {
			Uri uri = Uri.fromFile(path);
			Intent intent;
			String strTitle;
			switch (mimeType) {
				case Text:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "text/plain");
					strTitle = context.getString(StringRes.menu_f_fldft_text);
					break;
				case Image:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, mimeType.toString());
					strTitle = context.getString(StringRes.menu_f_fldft_image);
					break;
				case Audio:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, mimeType.toString());
					strTitle = context.getString(StringRes.menu_f_fldft_audio);
					break;
				case Video:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, mimeType.toString());
					strTitle = context.getString(StringRes.menu_f_fldft_video);
					break;
				default:
					return;
			}
			context.startActivity(Intent.createChooser(intent, strTitle));
		}catch(Exception e){
			log.error("",e);
		}
	}

	public static void startActivityPicImage(Context context, int requestCode) {
		// startActivityForResult exists only on Activity, so any other context silently does
		// nothing.
		if (context instanceof Activity) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			((Activity)context).startActivityForResult(intent, requestCode);
		}
	}
}
