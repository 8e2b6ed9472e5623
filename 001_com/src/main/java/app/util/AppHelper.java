/*
 * Static helpers for an Android app: hiding the soft keyboard, downloading, storing and showing
 * profile images, relative-time and age text, merging share-location states, looking up MediaStore
 * ids and thumbnails, refreshing login tokens, a timed store-rating prompt, and opening a website
 * chosen by locale. Profile images move from requestAndSaveProfileImage through saveProfileImage
 * into the file named by getProfileFile, and setProfileThumbnailImage later reads the thumbnail
 * copy back. Receiver-device images use a separate per-device folder with their own save and read
 * pair. FlagStore keeps one in-memory BitSet shared process-wide, and changes reach preferences
 * only when save() is called.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.FeatureFlags;
import app.config.StringRes;
import com.lanravex.android.emergency.activity.IntroGuideActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.http.HttpRequest;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;

import org.apache.log4j.Logger;

public class AppHelper {

	/**
	 * getProfileFile and getReceiverDeviceProfileFile treat any type other than
	 * PROFILE_TYPE_NORMAL as the thumbnail, so these two names are the only files used.
	 */
	public static final String PROFILE_FILENAME = "profile_image.jpg";
	public static final String PROFILE_THUMBNAIL_FILENAME = "profile_thumbnail_image.jpg";
	public static final int PROFILE_TYPE_NORMAL = 1;
	public static final int PROFILE_TYPE_THUMBNAIL = 2;
	private static final Logger logger =  Logger.getLogger(AppHelper.class);

	/**
	 * 7 days is 604,800,000 ms, the minimum gap between two store-rating prompts in
	 * showStoreRatingDialog.
	 */
	private static final long ratingIntervalMillis = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
	/**
	 * Gives the frame order for getAdDrawable when random is false. Arrays.asList returns a
	 * fixed-size list that is shared, so getAdDrawable shuffles a copy instead.
	 */
	public static final List<Integer> AD_DRAWABLES_RES_ID = Arrays.asList(DrawableRes.img_pointlock_banner_01, DrawableRes.img_wizhelper_mobile_banner_01, DrawableRes.img_wizhelper_pc_banner_01, DrawableRes.img_wizhelperone_banner_01);

	/**
	 * requestRefreshToken calls this before any checks, so it runs even when no request is sent.
	 */
	public interface OnStartListener {
		public void onStart();
	}

	/**
	 * Both fields hold JPEG bytes, and each stays null when its source bitmap cannot be decoded.
	 */
	public static class ProfileImageData {
		public byte[] imageData;
		public byte[] thumbnailImageData;
	}

	public interface PrefKeyProvider {
		public String getPrefKey();
	}

	/**
	 * Uses the decor view's window token, so the dialog must already have a window.
	 */
	public static void hideKeyboard(Dialog dlg) {

		InputMethodManager imm = (InputMethodManager)dlg.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(dlg.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

		View view = activity.getCurrentFocus();
		// With nothing focused, a new View is substituted so there is still a view to read a
		// window token from.
		view = view == null ? new View(activity) : view;

		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void requestAndSaveProfileImage(final Context context, final int type, final String url) {
		requestAndSaveProfileImage(context, type, url, null);
	}


	/**
	 * The download runs off the UI thread. The bytes are written through saveProfileImage, and a
	 * local broadcast then tells in-process receivers to reload. On failure the existing file is
	 * left as it was.
	 */
	public static void requestAndSaveProfileImage(final Context context, final int type, final String url, final String broadcastAction) {

		new HttpRequest()
				.setUrl(url)
				.setMethod(HttpMethod.GET)
				.setResponseBody(ResponseType.BINARY)
				.setUseUiThread(false)
				.setListener(new HttpResponseListener() {
							@Override
							public void onSuccess(HttpRequest request, Object result) {
								// A BINARY response delivers the body as a byte array, as this
								// cast expects.
								byte[] resultBytes = (byte[])result;
								saveProfileImage(context, type, resultBytes);

								if (broadcastAction != null) {
									LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(broadcastAction));
								}
							}

							@Override
							public void onFailure(HttpRequest request) {
								// nothing todo
							}
				})
				.execute(context);
	}


	public static boolean showIntroGuide(Activity activity, int serviceType) {
		return showIntroGuide(activity,serviceType, false);
	}

	/**
	 * Starts the guide while the "showIntroGuide" preference is true, which is the default when
	 * the key is missing. This method only reads the preference and never writes it. A true result
	 * tells the caller the guide activity was launched.
	 */
	public static boolean showIntroGuide(Activity activity, int serviceType, boolean redirectLogin) {
		if (PrefUtils.get(activity).getBoolean("showIntroGuide", true)) {
			Intent intent = new Intent(activity, IntroGuideActivity.class);
			intent.putExtra("serviceType", serviceType);
			intent.putExtra("redirectLogin", redirectLogin);
			activity.startActivity(intent);
			return true;
		}

		return false;
	}

	static Logger getLogger() {
		return logger;
	}

	/**
	 * A null path returns an object whose fields are both null. Otherwise the file is decoded
	 * twice: once for the full image, re-encoded as JPEG at quality 80, and once for a
	 * width×height thumbnail.
	 */
	public static ProfileImageData createProfileImageData(String filePath, int width, int height) {

		ProfileImageData profile = new ProfileImageData();

		if (filePath == null) {
			return profile;
		}


		Bitmap bitmap = BitmapFactory.decodeFile(filePath);

		if (bitmap != null) {
			profile.imageData = BitmapUtil.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 80);
		}

		// extractThumbnail scales and center-crops, so the thumbnail is exactly width×height
		// whatever the source's aspect ratio.
		Bitmap thumb = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filePath), width, height);

		if (thumb != null) {
			profile.thumbnailImageData = BitmapUtil.toByteArray(thumb, Bitmap.CompressFormat.JPEG, 80);
		}

		return profile;
	}

	/**
	 * Every frame lasts durationMillis. The returned drawable is not started here, so the caller
	 * has to start it.
	 */
	public static AnimationDrawable getAdDrawable(Context context, boolean random, int durationMillis) {
		AnimationDrawable animationDrawable = new AnimationDrawable();

		List<Integer> adList;
		if (random) {
			adList = new ArrayList<Integer>(AD_DRAWABLES_RES_ID);
			Collections.shuffle(adList);
		} else {
			adList = AD_DRAWABLES_RES_ID;
		}
		for (Integer resId: adList) {
			animationDrawable.addFrame(ContextCompat.getDrawable(context, resId), durationMillis);
		}
		return animationDrawable;
	}

	/**
	 * Expects a string that begins with yyyyMMdd. A shorter string makes substring throw, and
	 * non-digits make parseInt throw.
	 */
	public static int getAge(String dateString) {


		int year = Integer.parseInt(dateString.substring(0, 4));
		int month = Integer.parseInt(dateString.substring(4, 6));
		int day = Integer .parseInt(dateString.substring(6, 8));

		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - year;

		// Encodes month and day as month*100+day so one comparison works. For a birthday in June
		// 15 (615) checked on March 10 (310), 615 > 310, so the birthday has not happened yet this
		// year and one is subtracted. Calendar.MONTH is zero-based, which is why 1 is added.
		if ((month * 100 + day) > ((today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}

		return age;
	}

	/**
	 * Only index 0 is read, so just the first attribute id counts. It falls back to 0 when the
	 * attribute is not a dimension.
	 */
	public static int getAttrPixelSize(Context context, @NonNull int... resid) {
		TypedValue typedValue = new TypedValue();
		TypedArray a = context.obtainStyledAttributes(typedValue.data, resid);

		int pixelsize = a.getDimensionPixelSize(0, 0);
		// A TypedArray must be recycled after use, which is why the value is copied out first.
		a.recycle();

		return pixelsize;
	}

	/**
	 * Turns the seconds elapsed since a millisecond timestamp into a count plus a unit suffix,
	 * using 30-day months. For example, 7,500 s is at least 3,600 and below 86,400, so it becomes
	 * 7500/3600 = 2 with the hour suffix.
	 */
	public static String getBeforeTime(Context context,  long beforeTimeMillis) {

		long passTime;
		int MINUTE = 60;
		int HOUR = 60 * MINUTE;
		int DAY = 24 * HOUR;
		int MONTH = 30 * DAY;
		int YEAR = 12 * MONTH;
		String data = null;

		try {
			// Loaded first so that the catch block still returns a usable string.
			data = context.getString(StringRes.src_text_frienddata_before_2);

			if ( beforeTimeMillis == 0 ) {
				return context.getString(StringRes.src_text_frienddata_before_2 );
			} else {
				// A timestamp in the future gives a negative value, which falls into the
				// under-a-minute case below.
				passTime = (System.currentTimeMillis() - beforeTimeMillis) / 1000;
			}

			/* 초 처리 */
			if ( passTime < MINUTE )
				return context.getString(StringRes.src_text_frienddata_before_2);

			/* 분처리 */
			if ( passTime < HOUR ) {

				passTime = passTime / MINUTE;

				data = passTime + context.getString(StringRes.src_text_frienddata_before_3);
				return data;
			}

			/* 시간처리 */
			if ( passTime < DAY ) {

				passTime = passTime / HOUR;
				data = passTime +  context.getString(StringRes.src_text_frienddata_before_4);
				return data;
			}

			/* 일처리 */
			if ( passTime < MONTH ) {

				passTime = passTime / DAY;
				data = passTime + context.getString(StringRes.src_text_frienddata_before_5);
				return data;
			}
			/* 달처리 */
			if ( passTime < YEAR ) {

				passTime = passTime / MONTH;
				data = passTime + context.getString(StringRes.src_text_frienddata_before_6);
				return data;
			}
			passTime = passTime / MONTH;
			data = passTime + context.getString(StringRes.src_text_frienddata_before_7);

		} catch (Exception e) {
			logger.error(">>>>>>>>> error " + e);
		}

		return data;
	}

	/**
	 * A singleton that stores boolean flags as bits indexed by enum ordinal. It persists them as
	 * Base64 under the preference key "bitSet".
	 */
	public static class FlagStore implements PrefKeyProvider {

		/** FlagStore 는 각 플래그를 순서(ordinal)로 저장하므로 항목은 끝에만 추가 */
		public enum Flag {
			ReceiverSafeReturnToggleInfoExpand,
			UserMainAlreadyExistsOldReceiverApp,
			UserLoginIntegrationAlert,
			UserSafeReturnBackgroundLocationInfomation,
			UserSecurityFileLockExternalSdCardOpenDocumentGuide,
			UserSecurityCanUserFingerPrint,
			UserSecurityMainRequestAccessbilityService,
			UserSecurityFileLocKInfo
		}

		/**
		 * Bit i belongs to the flag whose ordinal is i.
		 */
		private BitSet flags;
		private final Context context;
		/**
		 * Built on the first getInstance call, which keeps that call's Context. Contexts passed to
		 * later calls are ignored.
		 */
		private static FlagStore instance;

		private FlagStore(Context context) {
			this.context = context;
			loadFlags();
		}

		private void loadFlags() {
			String flagString = PrefUtils.get(context).getString(getPrefKey(), null);

			if (flagString != null) {
				// Reverses save(): Base64 is decoded with the same DEFAULT flag and then turned
				// back into a BitSet.
				flags = BitSetConverter.fromByteArray(Base64.decode(flagString, Base64.DEFAULT));
			} else {
				flags = new BitSet();
			}
		}

		public static FlagStore getInstance(Context context) {
			if (instance == null) {
				instance = new FlagStore(context);
			}
			return instance;
		}

		/**
		 * Only ordinal() is used. Enums of different types that share an ordinal therefore share a
		 * bit.
		 */
		public FlagStore flip(Enum f) {
			flags.flip(f.ordinal());
			return this;
		}

		@Override
		public String getPrefKey() {
			return "bitSet";
		}

		public boolean is(Enum f) {
			return flags.get(f.ordinal());
		}

		/**
		 * Test-and-set: it returns the old value and turns the flag on. The first call returns
		 * false and later calls return true. The change stays in memory until save() is called.
		 */
		public boolean isAndOn(Enum f) {
			boolean isOn = is(f);
			if (!isOn) {
				on(f);
			}
			return isOn;
		}

		public FlagStore off(Enum f) {
			flags.clear(f.ordinal());
			return this;
		}

		public FlagStore on(Enum f) {
			flags.set(f.ordinal());
			return this;
		}

		public FlagStore save() {
			String flagString = Base64.encodeToString(BitSetConverter.toByteArray(flags), Base64.DEFAULT);
			PrefUtils.put(context, getPrefKey(), flagString);
			return this;
		}
	}


	/**
	 * Merges two states where -1 means none. If both are -1 the result is -1. If one is -1 the
	 * other is returned, and equal values return that value. A finished state (3 or 4) wins, with
	 * type1 checked first. The pair 1 and 2 gives 2, and any other pair gives -1. Examples: (1,3)
	 * gives 3, (0,1) gives -1.
	 */
	public static int getLastShareLocationType(int type1, int type2) {

		if (type1 == -1 && type2 == -1) {
			return -1;
		}

		if (type2 == -1) {
			return type1;
		}

		if ((type1) == -1) {
			return (type2);
		}

		if (type1 == type2) {
			return type2;
		}

		if (AppHelper.isShareLocationFinished(type1)) {
			return type1;
		}

		if (AppHelper.isShareLocationFinished(type2)) {
			return type2;
		}

		if ((type1) == 1
				&& (type2) == 2) {
			return type2;
		} else if ((type1) == 2
				&& (type2) == 1) {
			return type1;
		}

		return -1;
	}

	public static File getProfileFile(Context context, int type) {
		// Uses the app-specific external files directory and creates it if it is missing.
		File cacheDir = context.getExternalFilesDir(null);

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		String profileFileName = PROFILE_FILENAME;

		if (type != PROFILE_TYPE_NORMAL) {
			profileFileName = PROFILE_THUMBNAIL_FILENAME;
		}

		return new File(cacheDir, profileFileName);
	}

	public static File getReceiverDeviceProfileFile(Context context, String deviceId, int type) {
		// Uses internal storage. File names are the device id plus a suffix with no extension.
		File cacheDir = new File(context.getFilesDir(), "receiver_device_profile");

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		String profileFileName = deviceId + "_profile";

		if (type != PROFILE_TYPE_NORMAL) {
			profileFileName = deviceId + "_profile_thumbnail";
		}

		return new File(cacheDir, profileFileName);
	}

	/**
	 * Reads both files for the device. A file that is missing or cannot be decoded leaves its
	 * field null. The bytes are re-encoded as JPEG 80, so they differ from the stored bytes.
	 */
	public static ProfileImageData getReceiverDeviceProfileImage(Context context, String deviceId) {

		ProfileImageData profile = new ProfileImageData();

		Bitmap bitmap = BitmapFactory.decodeFile(getReceiverDeviceProfileFile(context, deviceId,
				PROFILE_TYPE_NORMAL).getPath());

		if (bitmap != null) {
			profile.imageData = BitmapUtil.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 80);
		}

		Bitmap thumb = BitmapFactory.decodeFile(getReceiverDeviceProfileFile(context, deviceId,
				PROFILE_TYPE_THUMBNAIL).getPath());

		if (thumb != null) {
			profile.thumbnailImageData = BitmapUtil.toByteArray(thumb, Bitmap.CompressFormat.JPEG, 80);
		}

		return profile;
	}

	/**
	 * Only states 3 and 4 count as finished. getLastShareLocationType lets these states win over
	 * others.
	 */
	public static boolean isShareLocationFinished(int state) {
		return (state == 3
				|| (state) == 4);
	}

	public static class MediaUtils {

		public enum MediaType {
			Video, Audio, Image
		}

		/**
		 * Only mime types starting with "image" or "video" are handled. The result is the
		 * collection URI plus "/" and the row id, or null when no row is found.
		 */
		public static String getMediaContentUriFromFilePath(Context context, String mimeType,
															String filePath) {
			if (mimeType.startsWith("image")) {
				long imageId = getImageIdFromFilePath(context, filePath);

				if (imageId == -1) {
					return null;
				}

				return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + imageId;
			} else if (mimeType.startsWith("video")) {
				long videoId = getVideoIdFromFilePath(context, filePath);

				if (videoId == -1) {
					return null;
				}

				return MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + "/" + videoId;
			}

			return null;
		}

		public static long getVideoIdFromFilePath(Context context, String filePath) {
			long videoId = -1;

			String[] projection = new String[]{MediaStore.Video.VideoColumns._ID};

			Cursor videoCursor = null;
			try {
				// LIKE with the path as the argument and no wildcards added, so it matches the
				// exact path unless the path contains % or _. The first matching row is used. The
				// result stays -1 when nothing matches or the query throws.
				videoCursor = context.getContentResolver()
						.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
								MediaStore.Video.VideoColumns.DATA + " LIKE ?", new String[]{filePath},
								null);
				if (videoCursor.moveToNext()) {
					videoId = videoCursor
							.getLong(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
				}

			} catch (Exception e) {
				logger.error("", e);
			} finally {
				// Closing in finally releases the cursor on both the success path and the
				// exception path.
				if (videoCursor != null) {
					videoCursor.close();
				}
			}

			return videoId;
		}

		public static long getImageIdFromFilePath(Context context, String filePath) {
			long imageId = -1;

			String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};

			Cursor imageCursor = null;
			try {
				imageCursor = context.getContentResolver()
						.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
								MediaStore.Images.ImageColumns.DATA + " LIKE ?", new String[]{filePath},
								null);

				if (imageCursor.moveToNext()) {
					imageId = imageCursor.getLong(
							imageCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				}

			} catch (Exception e) {
				logger.error("", e);
			} finally {
				if (imageCursor != null) {
					imageCursor.close();
				}
			}

			return imageId;
		}

		public static long getAudioIdFromFilePath(Context context, String filePath) {
			long audioId = -1;

			String[] projection = new String[]{MediaStore.Audio.AudioColumns._ID};

			Cursor audioCursor = null;
			try {
				audioCursor = context.getContentResolver()
						.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
								MediaStore.Audio.AudioColumns.DATA + " LIKE ?", new String[]{filePath},
								null);

				if (audioCursor.moveToNext()) {
					audioId = audioCursor
							.getLong(audioCursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
				}
			} catch (Exception e) {
				logger.error("", e);
			} finally {
				if (audioCursor != null) {
					audioCursor.close();
				}
			}

			return audioId;
		}

		public static Bitmap getImageThumbnail(Context context, int kind, long imageId) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 1 means the thumbnail is decoded without downsampling.
			options.inSampleSize = 1;
			return MediaStore.Images.Thumbnails
					.getThumbnail(context.getContentResolver(), imageId, kind, options);
		}

		/**
		 * Audio is not handled and always returns null.
		 */
		public static Bitmap getThumbnail(Context context, MediaType mediaType, int kind, long id) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			Bitmap thumb;

			if (mediaType == MediaType.Video) {
				thumb = MediaStore.Video.Thumbnails
						.getThumbnail(context.getContentResolver(), id, kind, options);
			} else if (mediaType == MediaType.Image) {
				thumb = MediaStore.Images.Thumbnails
						.getThumbnail(context.getContentResolver(), id, kind, options);
			} else {
				thumb = null;
			}

			return thumb;
		}
	}

	/**
	 * Returns true only when the thumbnail file exists and has been cropped to a circle and set on
	 * the view. A missing file or any exception returns false.
	 */
	public static boolean setProfileThumbnailImage(Context context, ImageView imageView) {

		File profileImageFile = getProfileFile(context, PROFILE_TYPE_THUMBNAIL);

		if (profileImageFile.exists()) {
			try {

				Bitmap bmp = BitmapFactory.decodeFile(profileImageFile.getPath());
				bmp = BitmapUtil.getCropCircleImage(context, bmp);
				imageView.setImageBitmap(bmp);

				return true;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Posts the stored token parameters to the user or receiver refresh endpoint with a 10
	 * timeout. The result is parsed as Gson JSON on the UI thread. When the service type is none,
	 * only the listener runs.
	 */
	public static void requestRefreshToken(final Context context, final boolean isReceiver, OnStartListener listener) {

		final EmergencyApplication application = (EmergencyApplication)context.getApplicationContext();
		if (listener != null) {
			listener.onStart();
		}

		if (DeviceSession.isServiceTypeNone(context)) {
			logger.warn("servuce type is none.");
			return;
		}

		String url = null;
		Map<String, String> parameters = null;

		if (!isReceiver) {
			url = application.getConfig().getHttpUrl(context, "/device/user/login/token/refresh.do");
			parameters = DeviceSession.getUserTokenParameterMap(context);
		} else {
			if (DeviceSession.isServiceTypeReceiver(context)) {
				url = application.getConfig().getHttpUrl(context, "/device/receiver/login/token/refresh.do");
				parameters = DeviceSession.getReceiverTokenParameterMap(context);
			}
		}

		new HttpRequest()
				.setUrl(url)
				.setMethod(HttpMethod.POST)
				.addParameterMap(parameters)
				.setConnectTimeout(10)
				.setResponseBody(ResponseType.GSON)
				.setUseUiThread(true)
				.setListener(new HttpResponseListener() {
							@Override
							public void onSuccess(HttpRequest request, Object result) {

								try {
									JsonObject jobj = (JsonObject) result;
									// Expects {"result":"success","extras":{"token":...}}. Any
									// other result, a missing field or an exception goes to
									// onFailure, which does nothing.
									String resultCode = jobj.get("result").getAsString();
									if (resultCode.equals("success")) {
										JsonObject extras = jobj.getAsJsonObject("extras");
										String token = extras.get("token").getAsString();

										// DeviceSession 과 같이 KeyStore 로 암호화하여 저장하고, 앱의 토큰도 갱신한다
										if (!isReceiver) {
											// The token is encrypted under the matching
											// DeviceSession alias before being stored, and the
											// application then reloads its copy.
											PrefUtils.put(context, "userTokenId", KeyStoreCrypto.encrypt(context, DeviceSession.ALIAS_DEVICE_TOKEN, token));
											application.refreshDeviceToken();
										} else {
											PrefUtils.put(context, "receiverTokenId", KeyStoreCrypto.encrypt(context, DeviceSession.ALIAS_RECEIVER_TOKEN, token));
											application.refreshReceiverToken();
										}
										logger.debug("token refresh success.");
									} else {
										onFailure(request);
									}
								} catch (Exception e) {
									logger.error("", e);
									onFailure(request);
								}
							}

							@Override
							public void onFailure(HttpRequest request) {

							}
				})
				.execute(context);
	}

	/**
	 * A null image deletes the existing file, which clears the profile. Otherwise the file is
	 * overwritten. Write errors are printed and swallowed.
	 */
	public static void saveProfileImage(Context context, int type, byte[] image) {
		File file = getProfileFile(context, type);

		if (image == null) {
			if (file.exists()) {
				file.delete();
			}
		} else {
			FileOutputStream fos = null;

			try {
				fos = new FileOutputStream(file);
				fos.write(image);
				fos.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {

					}
				}
			}
		}
	}


	/**
	 * Same as saveProfileImage, but for the given device's file in internal storage.
	 */
	public static void saveReceiverDeviceProfileImage(Context context, String deviceId, int type, byte[] image) {
		File file = getReceiverDeviceProfileFile(context, deviceId, type);

		if (image == null) {
			if (file.exists()) {
				file.delete();
			}
		} else {
			FileOutputStream fos = null;

			try {
				fos = new FileOutputStream(file);
				fos.write(image);
				fos.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {

					}
				}
			}
		}
	}

	/**
	 * Does nothing unless the StoreRatingEnabled feature bit is set. The first eligible call only
	 * records the current time, so no dialog appears on it. Later calls show the dialog once more
	 * than 7 days have passed, and reset the time. Returns the dialog or null.
	 */
	public static AlertDialog showStoreRatingDialog(final Activity activity) {
		long storeRatingTime = PrefUtils.get(activity).getLong("showStoreRatingTime", 0);
		EmergencyApplication app= (EmergencyApplication)activity.getApplication();

		if (BitUtils.bitwise(app.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.StoreRatingEnabled)) {
			if (storeRatingTime == 0) {
				PrefUtils.put(activity, "showStoreRatingTime", System.currentTimeMillis());
			} else if (((System.currentTimeMillis() - storeRatingTime) > ratingIntervalMillis)) {
				PrefUtils.put(activity, "showStoreRatingTime", System.currentTimeMillis());

				DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity);

				LinearLayout starLayout = new LinearLayout(activity);
				starLayout.setOrientation(LinearLayout.HORIZONTAL);
				starLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				starLayout.setGravity(Gravity.CENTER);

				// Five star images placed in one centered row.
				ImageView[] starImages = new ImageView[5];

				for(int i = 0; i < 5; i++) {
					starImages[i] = new ImageView(activity);
					starImages[i].setImageResource(DrawableRes.btn_star_off_normal_holo_light);
					starLayout.addView(starImages[i]);
				}

				builder.layout.addView(starLayout);

				// Not cancelable, so only the cancel button, which has a null listener, or a tap
				// on the star row closes the dialog.
				builder.builder.setCancelable(false)
						.setTitle(StringRes.src_a_um_rating_title)
						.setMessage(activity.getString(StringRes.src_a_um_rating_message,activity.getString(StringRes.app_label)))
						.setView(builder.layout)
						.setPositiveButton(android.R.string.cancel, null)
						.create();

				final AlertDialog dialog = builder.builder.create();
				DialogUtils.show(activity, dialog);

				// The listener is on the row, so a tap anywhere among the stars opens the store
				// page and then dismisses the dialog.
				starLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentLauncher.openGooglePlayAppDetail(activity, activity.getPackageName());

						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});

				return dialog;
			}
		}

		return null;
	}

	/**
	 * 국가에 맞는 회사 웹사이트로 이동합니다.
	 */
	public static boolean startLanravexWeb(Context context) {
		try {
			// Chooses the URL from the default locale's country code, compared case-insensitively
			// with "kr".
			String url = Locale.getDefault().getCountry().equalsIgnoreCase("kr") ? "http://vendor-kr.example" : "http://vendor.example";
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			if (!(context instanceof Activity)) {
				// Starting an activity from a non-Activity context requires
				// FLAG_ACTIVITY_NEW_TASK.
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(browserIntent);
			return true;
		} catch(Exception e) {
			// Any failure to start, such as having no activity that can handle the URL, is logged
			// and returns false.
			logger.error("", e);
		}

		return false;
	}

}
