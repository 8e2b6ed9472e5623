/*
 * Static data-access layer over the app's SQLite store. It covers watched receiver devices and
 * their safe-return, share-location and emergency-call messages, plus recorded media files, safe
 * areas, destinations, control logs, processed-message bookkeeping, location alarms, and app and
 * file locks. Most methods open their own writable handle through getWritableDatabase, run one
 * statement or a short sequence, and close the handle in a finally block, so no connection is kept
 * between calls. Failures are logged and turned into sentinels: -1 for counts and row ids, and
 * null or an empty collection for lookups. The three message insert methods feed
 * inserOrUpdateReceiverDeviceMessageSync with ids of the form deviceId_type_seq, and
 * getLastMessageSyncId rebuilds the same form from the newest stored row.
 */
package com.lanravex.android.emergency.http.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.safearea.SafeAreaMapActivity;
import com.lanravex.android.emergency.activity.user.UserReceiverManageFragment;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverDeviceLocationAlarmActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.security.AppLockManager;
import com.lanravex.android.emergency.security.FileLockMetadata;
import com.lanravex.android.emergency.vo.SafeAreaListItemVo;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import app.model.FriendInfo;

import app.model.DeviceMessageSync;
import app.model.ReceiverDevice;
import app.model.ReceiverRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import app.util.AnnotatedFieldExclusion;
import app.util.MapHelper;
import app.util.PreferenceUtils;

/**
 * Holds no instance state: every member is static, and the only shared field is the logger, so
 * calls from any thread build their own database handle.
 */
public class EmergencyDatabaseDao {
	/**
	 * Errors from every query are logged here and swallowed, which is why callers see sentinel
	 * values instead of exceptions.
	 */
	private static final Logger logger = Logger.getLogger(EmergencyDatabaseDao.class);

	/**
	 * Gives the export dialog's click listener and deleteMQTTQueueTable access to the class
	 * logger.
	 */
	static Logger getLogger() {
		return logger;
	}

	/**
	 * 수신자 기기의 마지막 메시지 시퀀스로 동기화 정보 갱신.
	 */
	public static boolean updateReceiverDeviceMessageLastSync(Context context, String deviceId, int type) {
		// getLastMessageSyncId returns null only for a type other than 1, 2 or 3. When the table
		// has no row for the device, or the query throws, it returns the empty string, which
		// passes this check and is then written as the sync id.
		String syncMessageId = EmergencyDatabaseDao.getLastMessageSyncId(context, deviceId, type);

		if (syncMessageId == null) {
			return false;
		}

		// The server-side and local sync ids get the same value and sync_focus is cleared, so the
		// pair reads as caught up. Example: device D1, type 2, newest share-location seq 17 writes
		// D1_2_17 into both columns.
		long result = EmergencyDatabaseDao.inserOrUpdateReceiverDeviceMessageSync(context, deviceId, type, syncMessageId, syncMessageId, false);
		// The merge returns a changed-row count on update and a new row id on insert; both are
		// positive on success, so either branch maps to true and -1 maps to false.
		return result > 0;
	}

	/**
	 * 수신 녹화 파일 정보 등록.
	 */
	public static long insertReceiverRecordFile(Context context, String deviceId, String streamId, long mediaSeq,
			String mediaUri, String realPath, long regDate, String uid, int type) {

		// The finally block below closes the database and then broadcasts MEDIA_FILEDOWN_END
		// whether the insert succeeded, returned -1 or threw. Listeners must not treat the
		// broadcast as proof that a row was stored.
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("device_id", deviceId);
			values.put("stream_id", streamId);
			values.put("media_seq", mediaSeq);
			values.put("media_uri", mediaUri);
			values.put("real_path", realPath);
			values.put("reg_date", regDate);
			values.put("uid", uid);
			values.put("type", type);
			// insert returns the new row id, or -1 when SQLite rejects the row; the broadcast
			// still fires after either result.
			return db.insert("receiver_record_file", null, values);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);

			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent("com.lanravex.android.emergency.service.receiver.MEDIA_FILEDOWN_END"));
		}
		return -1;
	}

	/**
	 * 수신 녹화 파일 정보 등록 (bundle 전달)
	 */
	public static long insertReceiverRecordFile(Context context, Bundle bundle) {

		SQLiteDatabase db = getWritableDatabase(context);
		try {
			bundle.getLong("media_seq");
			String mediaUri = null;

			if (bundle.containsKey("media_uri")) {
				mediaUri = bundle.getString("media_uri");
			} else {
				mediaUri = "content://";
			}

			ContentValues values = new ContentValues();
			// The bundle keys mix styles: deviceId, streamId and regDate are camelCase, while
			// media_seq, media_uri and real_path use underscores. An absent key reads as null from
			// getString and as 0 from getLong and getInt.
			values.put("device_id", bundle.getString("deviceId"));
			values.put("stream_id", bundle.getString("streamId"));
			values.put("media_seq", bundle.getLong("media_seq"));
			values.put("media_uri", mediaUri);
			values.put("real_path", bundle.getString("real_path"));
			values.put("reg_date", bundle.getLong("regDate"));
			values.put("uid", bundle.getString("uid"));
			values.put("type", bundle.getInt("type"));
			logger.debug(">>>>>>>>>>>>> bundle insertReceiverRecordFile value " + values);
			return db.insert("receiver_record_file", null, values);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);

			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent("com.lanravex.android.emergency.service.receiver.MEDIA_FILEDOWN_END"));
		}
		return -1;
	}

	/*** 수신자 기기 관련 Tables ***/

	/**
	 * 사용자 보호대상자 할당 상태값 업데이트
	 */
	public static int setDBFriendState(Context context, String deviceId, int state) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("friend_state", state);
			// Returns the number of rows with this device_id that were changed: 0 when none match
			// and -1 when the update throws.
			return db.update("receiver_device", values, "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	/**
	 * Resets friend_state to 0 for every row carrying this name. Names are not used as a unique
	 * key anywhere in these filters, so several rows may change at once.
	 */
	public static int setDBFriendStateforName(Context context, String deviceName) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("friend_state", 0);
			// String.valueOf turns a null name into the text null, so the match is then against
			// that literal and not against NULL.
			return db.update("receiver_device", values, "name=?", new String[] { String.valueOf(deviceName) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int setDBFriendThumbImage(Context context, FriendInfo friendInfo) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues valuse = new ContentValues();
			// The image paths are only overwritten when supplied, so a null value leaves the
			// stored path in place.
			if (friendInfo.getProfileImagePath() != null) {
				valuse.put("profile_image_path", friendInfo.getProfileImagePath());
			}
			if (friendInfo.getProfileThumbnailImagePath() != null) {
				valuse.put("profile_thumbnail_image_path", friendInfo.getProfileThumbnailImagePath());
			}
			// receiver_id is always written, including a null value, before the branch below picks
			// the row filter.
			valuse.put("receiver_id", friendInfo.getReceiverId());

			// The filter depends on which identifier is present. A receiver id matches name OR
			// receiver_id and can touch several rows. Without one, a device id requires both name
			// and device_id. With neither, name and model must both match.
			if (friendInfo.getReceiverId() != null) {
				return db.update("receiver_device", valuse, "name = ? or receiver_id =?", new String[] {
						friendInfo.getName(), friendInfo.getReceiverId() });
			} else if (friendInfo.getDeviceId() != null) {
				return db.update("receiver_device", valuse, "name = ? and device_id = ?", new String[] {
						friendInfo.getName(), friendInfo.getDeviceId() });
			} else {
				return db.update("receiver_device", valuse, "name = ? and model =?", new String[] {
						friendInfo.getName(), friendInfo.getModel() });
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	/**
	 * My Device Table update
	 * 
	 * @return
	 *          -1: DB or values error
	 */
	public static int setupFriendList(Context context, String deviceid, String name, String nickname, String model,
			String url, String thumName, int type) {
		// All six columns are overwritten as given, so a null argument clears its stored value.
		// The result is the count of rows with this device_id.
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("nickname", nickname);
			values.put("model", model);
			values.put("profile_image_path", url);
			values.put("profile_thumbnail_image_path", thumName);
			values.put("type", type);
			return db.update("receiver_device", values, "device_id =?", new String[] { deviceid });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	/**
	 * Walks every receiver_device row only to populate and log a FriendInfo; nothing is returned
	 * or stored.
	 */
	public static void getDBShareLocationList(Context context) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from receiver_device", null);

			while (cursor.moveToNext()) {
				FriendInfo friendinfo = new FriendInfo();
				friendinfo = populateFriendDevice(friendinfo, cursor);
				logger.error(">>>>>>>>>>>>>>>>>>>>>>>> getDBUReceiverDeviceAllData result = " + friendinfo);
			}

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}
	}

	public static ArrayList<FriendInfo> getAllFriendList(Context context) {
		SQLiteDatabase db = getWritableDatabase(context);
		ArrayList<FriendInfo> friendInfos = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Ascending sort_order gives the display order that updateFriendListOrder writes. An
			// empty table returns the empty list early, and the finally block still closes the
			// cursor and the database.
			cursor = db.rawQuery("select * from receiver_device ORDER BY sort_order ASC ", new String[] {});
			if (cursor.getCount() == 0) {
				return friendInfos;
			}

			while (cursor.moveToNext()) {
				friendInfos.add(populateFriendDevice(new FriendInfo(), cursor));
			}

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return friendInfos;
	}

	public static ArrayList<FriendInfo> getAllFriendList(Context context, int friendState) {
		SQLiteDatabase db = getWritableDatabase(context);
		ArrayList<FriendInfo> friendInfos = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Same ordering as the unfiltered overload, restricted to one friend_state value that
			// is bound as its decimal text.
			cursor = db.rawQuery("select * from receiver_device where friend_state = ? ORDER BY sort_order ASC ",
					new String[] { String.valueOf(friendState) });
			if (cursor.getCount() == 0) {
				return friendInfos;
			}

			while (cursor.moveToNext()) {
				friendInfos.add(populateFriendDevice(new FriendInfo(), cursor));
			}

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return friendInfos;
	}

	public static int setDBFriendItemData(Context context, FriendInfo _friendinfo) {
		FriendInfo friendInfo = _friendinfo;
		// A null argument returns -1 before any database is opened.
		if (friendInfo == null) {
			return -1;
		}

		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			// All four columns are written as given, so null image paths overwrite stored ones.
			// setDBFriendThumbImage instead skips null paths.
			values.put("receiver_id", friendInfo.getReceiverId());
			values.put("friend_state", friendInfo.getFriendState());
			values.put("profile_image_path", friendInfo.getProfileImagePath());
			values.put("profile_thumbnail_image_path", friendInfo.getProfileThumbnailImagePath());

			// The device id check runs after the database is opened; the finally block still
			// closes the handle when -1 is returned here.
			if (friendInfo.getDeviceId() == null) {
				return -1;
			}
			return db.update("receiver_device", values, "device_id = ?", new String[] { friendInfo.getDeviceId() });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int setDBFriendStateNormal(Context context, FriendInfo friendinfo) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("friend_state", 0);
			// Only rows that currently have friend_state 2 and this receiver id move to 0; rows in
			// any other state are left alone. The result is the number of rows moved.
			return db.update("receiver_device", values, "receiver_id =? AND friend_state = ?", new String[] {
					friendinfo.getReceiverId(), String.valueOf(2) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int updateFriendStateNormal(Context context, String name) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("friend_state", 0);
			// Same 2-to-0 transition as setDBFriendStateNormal, but matched by name instead of
			// receiver id.
			return db.update("receiver_device", values, "name  =? AND friend_state = ?",
					new String[] { name, String.valueOf(2) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static ReceiverDevice getReceiverDevice(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from receiver_device where device_id = ?", new String[] { deviceId });
			// Only the first matching row is read. Nullable text columns and del_date are checked
			// with isNull, so a missing value becomes null rather than empty text or 0.
			if (cursor.moveToFirst()) {
				ReceiverDevice receiverDevice = new ReceiverDevice();
				receiverDevice.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
				receiverDevice.setNickname(cursor.isNull(cursor.getColumnIndex("nickname")) ? null : cursor
						.getString(cursor.getColumnIndex("nickname")));
				receiverDevice.setName(cursor.getString(cursor.getColumnIndex("name")));
				receiverDevice.setModel(cursor.getString(cursor.getColumnIndex("model")));
				receiverDevice.setProfileImagePath(cursor.isNull(cursor.getColumnIndex("profile_image_path")) ? null
						: cursor.getString(cursor.getColumnIndex("profile_image_path")));
				receiverDevice.setProfileThumbnailImagePath(cursor.isNull(cursor
						.getColumnIndex("profile_thumbnail_image_path")) ? null : cursor
						.getString(cursor.getColumnIndex("profile_thumbnail_image_path")));
				receiverDevice.setRegDate(cursor.getLong(cursor.getColumnIndex("reg_date")));
				// del_date is the soft-delete stamp written by deleteFlagReceiverDevice; a null
				// Long means the device is not flagged.
				receiverDevice.setDelDate(cursor.isNull(cursor.getColumnIndex("del_date")) ? null : cursor.getLong(cursor
						.getColumnIndex("del_date")));
				receiverDevice.setSubProductId(cursor.isNull(cursor.getColumnIndex("sub_product_id")) ? null : cursor
						.getString(cursor.getColumnIndex("sub_product_id")));

				return receiverDevice;
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}
		return null;
	}

	public static List<ReceiverDevice> getReceiverDeviceList(Context context) {
		List<ReceiverDevice> receiverDeviceList = new ArrayList<ReceiverDevice>();

		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Builds lightweight entries with only device id, nickname, reg_date and del_date;
			// every other ReceiverDevice field keeps its default.
			cursor = db.rawQuery("select * from receiver_device", null);
			while (cursor.moveToNext()) {
				ReceiverDevice receiverDevice = new ReceiverDevice();
				receiverDevice.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
				receiverDevice.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
				receiverDevice.setRegDate(cursor.getLong(cursor.getColumnIndex("reg_date")));
				receiverDevice
						.setDelDate(cursor.isNull(cursor.getColumnIndex("del_date")) ? null : cursor.getLong(cursor.getColumnIndex("del_date")));

				receiverDeviceList.add(receiverDevice);
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return receiverDeviceList;
	}

	public static int getReceiverDeviceCount(Context context) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// count(*) always yields exactly one row, so moveToFirst followed by getInt(0) is the
			// count. -1 means the query threw.
			cursor = db.rawQuery("select count(*) from receiver_device", null);
			cursor.moveToFirst();
			return cursor.getInt(0);

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int getReceiverDeviceCount(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Serves as an existence check: 0 means no row has this device_id.
			cursor = db.rawQuery("select count(*) from receiver_device where device_id = ?", new String[] { deviceId });
			cursor.moveToFirst();
			return cursor.getInt(0);

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	@SuppressLint("Range")
	public static String getReceiverDeviceThumbNail(Context context, String name, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		if (deviceId == null) {
			cursor = db.rawQuery("select * from receiver_device where name = ?", new String[] { name });
		} else {
			cursor = db.rawQuery("select * from receiver_device where name = ? or device_id = ?", new String[] { name,
					deviceId });
		}

		if (cursor.getCount() == 0) {
			return null;
		}

		String profileImgPath = null;
		String profileThumbImgPath = null;

		if (cursor.moveToFirst()) {
			profileImgPath = cursor.getString(cursor.getColumnIndex("profile_image_path"));
			profileThumbImgPath = cursor.getString(cursor.getColumnIndex("profile_thumbnail_image_path"));
		}
		cursor.close();

		if (profileThumbImgPath != null) {
			return profileThumbImgPath;
		}

		return profileImgPath;
	}

	/**
	 * Share Tracking Table update
	 * 
	 * @return 업데이트된 행 수, 오류 시 -1
	 */
	public static int updateTrackingShareDevice(Context context, String deviceId, boolean shareTrack) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			// Stored as 1 or 0. getTrackingShareDevice later selects the 0 rows, and
			// populateFriendDevice reads 1 as true.
			values.put("share_tracking", shareTrack ? 1 : 0);

			return db.update("receiver_device", values, "device_id = ?", new String[] { deviceId });

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	/**
	 * share_tracking 값이 0인 기기 아이디 목록 조회.
	 */
	public static String[] getTrackingShareDevice(Context context) {
		List<String> deviceIds = new ArrayList<>();
		SQLiteDatabase db = getWritableDatabase(context);
		int count = 0;
		try {
			// Collects the ids of devices whose share_tracking is 0, which are the ones last set
			// with shareTrack false.
			Cursor cursor = db.rawQuery("select device_id from receiver_device where share_tracking = ? ",
					new String[] { "0" });
			count = cursor.getCount();
			while (cursor.moveToNext()) {
				deviceIds.add(cursor.getString(0));
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		// The array is sized from the cursor count and filled by toArray. If an exception occurs
		// before the count is read, count stays 0 and an empty array comes back.
		String[] returnStr = new String[count];
		String[] rv = deviceIds.toArray(returnStr);
		return rv;
	}

	/**
	 * 피보호자 위치정보 업데이트
	 */
	public static int setDBFriendLocation(Context context, FriendInfo friends, LocationAccessResultMessage arm) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("addr", arm.getAddr());
			values.put("latitude", arm.getLatitude());
			values.put("longitude", arm.getLongitude());
			// The address and coordinates come from the access-result message, but
			// location_update_date comes from the FriendInfo's time.
			values.put("location_update_date", friends.getTime());

			// Matches name OR device_id, so every row sharing the name receives the same position.
			return db.update("receiver_device", values, " name = ? or device_id = ? ",
					new String[] { friends.getName(), friends.getDeviceId() });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	/**
	 * 마커 색상 설정
	 */
	public static int setDBMarkerColor(Context context, int color, String mName, String mDeviceId) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("markerColor", color);

			// Same name OR device_id filter as setDBFriendLocation, so devices sharing a name get
			// the same colour.
			return db.update("receiver_device", values, " name = ? or device_id =?", new String[] { mName, mDeviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int getDBMarkerColor(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select markerColor from receiver_device where device_id = ?",
					new String[] { deviceId });
			// A missing row and an error both give 0, so callers cannot tell an unset colour from
			// a stored 0.
			if (cursor.getCount() == 0) {
				return 0;
			}

			if (cursor.moveToFirst()) {
				int color = cursor.getInt(cursor.getColumnIndex("markerColor"));
				return color;
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}
		return 0;
	}

	/**
	 * 지도에서 사용자 경로 보여주기에 관한 DB 처리.
	 */
	public static void updatePathShare(Context context, String deviceId, boolean pathShare) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			// Stored as 1 or 0, and read back as pathShare by populateFriendDevice.
			values.put("path_share", pathShare ? 1 : 0);
			db.update("receiver_device", values, "device_id = ? ", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
	}

	/**
	 * 마커 표시 여부
	 */
	public static void updateShowInMap(Context context, String deviceId, boolean showInMap) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			ContentValues values = new ContentValues();
			// Stored as 1 or 0, and read back as showInMap by populateFriendDevice.
			values.put("show_in_map", showInMap ? 1 : 0);
			db.update("receiver_device", values, "device_id = ? ", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
	}

	public static void updateFriendeviceStatusCode(Context context, String deviceId, int _statusCode) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			// Written as given and read back unchanged by populateFriendDevice.
			values.put("status_code", _statusCode);
			db.update("receiver_device", values, "device_id = ? ", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
	}

	/**
	 * 리스트 표시 순서 업데이트
	 */
	public static void updateFriendListOrder(Context context, ArrayList<FriendInfo> friendList) {
		FriendInfo friendDevice = null;

		SQLiteDatabase db = getWritableDatabase(context);
		try {
			// An empty list does nothing. Otherwise each device gets sort_order equal to its
			// 1-based list position inside one transaction, so the new order is committed
			// together. Example: [X, Y, Z] stores X=1, Y=2, Z=3, and getAllFriendList then returns
			// them in that order.
			if (!friendList.isEmpty()) {
				db.beginTransaction();
				for (int i = 0; i < friendList.size(); i++) {
					friendDevice = friendList.get(i);

					ContentValues values = new ContentValues();
					values.put("sort_order", (i + 1));
					// A device that is absent from the list keeps its old sort_order and can tie
					// with a newly assigned position.
					db.update("receiver_device", values, "device_id = ? ", new String[] { friendDevice.getDeviceId() });
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
	}

	/**
	 * 사용자 기기 별명 변경
	 */
	public static int updateReceiverDeviceNickname(Context context, String deviceId, String nickname) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("nickname", nickname);
			return db.update("receiver_device", values, "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int updateSafeAreaConnect(Context context, String deviceId, boolean bCheck) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			// Stored as 1 or 0; populateFriendDevice passes the raw integer on to
			// setSafeAreaConnect.
			values.put("safe_area_connect", bCheck ? 1 : 0);
			return db.update("receiver_device", values, "device_id =?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int updateReceiverDeviceSubProductId(Context context, String deviceId, String subProductId) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			// A null id clears sub_product_id, so getReceiverDevice then reports none for this
			// device.
			if (subProductId == null) {
				values.putNull("sub_product_id");
			} else {
				values.put("sub_product_id", subProductId);
			}

			return db.update("receiver_device", values, "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int updateReceiverProfileImagePath(Context context, String deviceId, int imageType,
			String imagePath) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			// imageType 1 selects the full image column and 2 the thumbnail. Any other value
			// leaves values empty, which SQLiteDatabase.update rejects with an
			// IllegalArgumentException; that is logged here and the method returns -1.
			if (imageType == 1) {
				values.put("profile_image_path", imagePath);
			} else if (imageType == 2) {
				values.put("profile_thumbnail_image_path", imagePath);
			}
			return db.update("receiver_device", values, "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	/**
	 * 사용자 위치공유 여부 상태값 업데이트 (0:위치공유안함, 1:위치공유함)
	 */
	public static int updateMyLocationShare(Context context, String deviceId, boolean share) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			// Read back as myLocationShare by populateFriendDevice, where only 1 counts as true.
			values.put("location_share", share ? 1 : 0);
			return db.update("receiver_device", values, "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static FriendInfo getDBUserDeviceId(Context context, FriendInfo friendInfo) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Lookup priority: a device id matches name OR device_id; otherwise a receiver id
			// matches name OR receiver_id; otherwise name alone is used. The first returned row is
			// copied into the same FriendInfo, and with no match the argument comes back
			// unchanged.
			if (friendInfo.getDeviceId() != null) {
				cursor = db.rawQuery("select * from receiver_device where name = ? or device_id = ?", new String[] {
						friendInfo.getName(), friendInfo.getDeviceId() });
				logger.debug(">>>>>>>>>> getDBUserDeviceId 2 " + friendInfo);
			} else if (friendInfo.getReceiverId() != null) {
				cursor = db.rawQuery("select * from receiver_device where name =? or receiver_id = ?", new String[] {
						friendInfo.getName(), friendInfo.getReceiverId() });
				logger.debug(">>>>>>>>>> getDBUserDeviceId 1 " + friendInfo);
			} else {
				cursor = db.rawQuery("select * from receiver_device where name = ?  ",
						new String[] { friendInfo.getName() });
				logger.debug(">>>>>>>>>> getDBUserDeviceId 3 " + friendInfo);
			}
			if (cursor.getCount() == 0) {

				return friendInfo;
			}
			if (cursor.moveToFirst()) {
				friendInfo = populateFriendDevice(friendInfo, cursor);
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return friendInfo;
	}

	public static int findLogoutUserForName(Context context, String name) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Counts the rows for this name that have friend_state 2. The zero branch and the
			// fallback after an error both yield 0.
			cursor = db.rawQuery("select * from receiver_device where name =? and  friend_state = ?", new String[] {
					name, String.valueOf(2) });
			if (cursor.getCount() == 0) {
				return 0;
			} else {
				return cursor.getCount();
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return 0;
	}

	public static int getDBLogoutAndDeleteUser(Context context) {
		SQLiteDatabase db = getWritableDatabase(context);
		ArrayList<FriendInfo> friendInfo = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Selects receiver_device rows whose friend_state is 0 and reports how many there are.
			cursor = db.rawQuery("select * from receiver_device where  friend_state == ? ",
					new String[] { String.valueOf(0) });

			if (cursor.getCount() == 0) {
				return 0;
			} else if (cursor.getCount() == 1) {
				cursor.moveToFirst();

				if (cursor.getInt(cursor.getColumnIndex("friend_state")) == 0) {
					return cursor.getCount();
				} else {
					return 0;
				}
			} else {
				return cursor.getCount();
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}
		return cursor.getCount();
	}

	public static int getDBDenyUser(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// The device only matches when its friend_state is any value other than 0.
			cursor = db.rawQuery("select * from receiver_device where device_id =? and friend_state != ? ",
					new String[] { deviceId, String.valueOf(0) });

			cursor.moveToFirst();
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}
		return cursor.getCount();
	}

	@SuppressLint("Range")
	public static String getDBUserRegDataByDeviceId(Context context, String receiverId) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		String regDate = "";
		try {
			// The parameter is compared with receiver_id. reg_date comes back as its decimal text,
			// for example 12345 becomes "12345". The empty string means no row was found.
			if (!TextUtils.isEmpty(receiverId)) {
				cursor = db.rawQuery("select * from receiver_device where receiver_id = ? ", new String[] { receiverId });
			}
			if (cursor.getCount() == 0) {
				return regDate;
			}

			if (cursor.moveToFirst()) {
				long date = cursor.getLong(cursor.getColumnIndex("reg_date"));
				regDate = String.valueOf(date);
				return regDate;
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return regDate;
	}

	public static ArrayList<FriendInfo> getDBLogoutUser(Context context) {
		SQLiteDatabase db = getWritableDatabase(context);
		ArrayList<FriendInfo> friendInfo = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Rows with friend_state 2 in display order, each fully populated through
			// populateFriendDevice.
			cursor = db.rawQuery("select * from receiver_device where friend_state = ? ORDER BY sort_order ASC",
					new String[] { String.valueOf(2) });
			if (cursor.getCount() == 0) {
				return friendInfo;
			}

			while (cursor.moveToNext()) {
				friendInfo.add(populateFriendDevice(new FriendInfo(), cursor));
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}
		return friendInfo;
	}

	/**
	 * Wraps a bare device id in a new FriendInfo so that both overloads share one lookup path.
	 */
	public static FriendInfo getDBUserDeviceIdByIphone(Context context, String device_id) {
		FriendInfo friendinfo = new FriendInfo();
		friendinfo.setDeviceId(device_id);
		return getDBUserDeviceIdByIphone(context, friendinfo);
	}

	public static FriendInfo getDBUserDeviceIdByIphone(Context context, FriendInfo friendinfo) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;

		try {
			// Without a device id no query runs, cursor stays null, and the argument is returned
			// as is.
			if (friendinfo.getDeviceId() != null) {
				cursor = db.rawQuery("select * from receiver_device where device_id = ? ORDER BY sort_order ASC",
						new String[] { friendinfo.getDeviceId() });
			}

			if (cursor == null || cursor.getCount() == 0) {
				return friendinfo;
			}

			// The loop body runs at most once because of the break, so only the first row by
			// sort_order is copied.
			while (cursor.moveToFirst()) {
				friendinfo = populateFriendDevice(friendinfo, cursor);

				break;
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return friendinfo;
	}

	public static FriendInfo getUserDataFromName(Context context, String name) {

		SQLiteDatabase db = getWritableDatabase(context);
		FriendInfo result = new FriendInfo();

		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from receiver_device where name =?", new String[] { name });
			// No matching row returns null, but an exception returns the fresh, unpopulated
			// FriendInfo, so the two cases look different to callers.
			if (cursor.getCount() == 0) {
				return null;
			}

			if (cursor.moveToFirst()) {
				result = populateFriendDevice(result, cursor);
			}

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}
		return result;
	}

	/**
	 * 기기 아이디로 사용자 표시 이름 조회 (별명이 없으면 이름).
	 */
	public static String getUserNameFromDeviceId(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);
		String userName = null;
		try {
			Cursor cursor = db.rawQuery("select * from receiver_device where device_id =?", new String[] { deviceId });
			if (cursor.getCount() == 0) {
				return null;
			}

			if (cursor.moveToFirst()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
				// A null or empty nickname falls back to the name. The result is null when no row
				// matches or when the query throws before a row is read.
				userName = TextUtils.isEmpty(nickname) ? name : nickname;
			}
			return userName;
		} catch (Exception e) {
			logger.error("", e);
			return userName;
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
	}

	public static int deleteUserDataFromName(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			logger.debug(">>>>>>>>>>>>> deleteUserDataFromName " + deviceId);
			// The argument is compared with the name column, so every device row sharing that name
			// is deleted.
			return db.delete("receiver_device", "name = ?", new String[] { deviceId });

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	public static long updateReceiverDeviceMessageSyncFocus(Context context, String deviceId, int type, boolean syncFocus) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();

			// reg_date is refreshed on every focus change, as the merge method also does.
			values.put("reg_date", System.currentTimeMillis());
			values.put("sync_focus", syncFocus);

			// Only an existing (device, type) row is changed. Unlike
			// inserOrUpdateReceiverDeviceMessageSync this never inserts, so 0 means no sync row
			// exists yet.
			return db.update("receiver_device_message_sync", values, "device_id = ? and type = ?", new String[] {
					deviceId, String.valueOf(type) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	public static int deleteReceiverDevice(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			logger.debug(">>>>>>>>>>> deleteReceiverDevice " + deviceId);
			// Removes the row outright, unlike deleteFlagReceiverDevice, which only stamps
			// del_date.
			return db.delete("receiver_device", "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	public static int deleteFlagReceiverDevice(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			ContentValues values = new ContentValues();

			values.put("del_date", System.currentTimeMillis());

			// A null device id leaves the where clause null, which makes update stamp every
			// receiver_device row. The no-argument overload relies on this to flag all devices.
			String whereClause = null;
			String[] whereArgs = null;

			if (deviceId != null) {
				whereClause = "device_id = ?";
				whereArgs = new String[] { deviceId };
			}

			return (int) db.update("receiver_device", values, whereClause, whereArgs);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	public static int deleteFlagReceiverDevice(Context context) {
		return deleteFlagReceiverDevice(context, null);
	}

	public static int deleteFlagRemoveReceiverDevice(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			ContentValues values = new ContentValues();
			// Clearing del_date undoes the soft delete, and getReceiverDevice then reports a null
			// delDate.
			values.putNull("del_date");
			return (int) db.update("receiver_device", values, "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	/*** 사용자 정보 관련 Tables ***/

	public static long insertUserControlLog(Context context, String procUserId, long startData) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("proc_user_id", procUserId);
			values.put("start_date", startData);

			// The returned row id is -1 when the insert fails; the other two log methods find the
			// entry by its seq column.
			return db.insert("user_control_log", null, values);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static long finishUserControlLog(Context context, long seq, long endData) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("end_date", endData);

			// Sets only end_date on the entry whose seq matches and returns the number of rows
			// changed.
			return db.update("user_control_log", values, "seq = ?", new String[] { String.valueOf(seq) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static long updateUserControlLog(Context context, long seq, boolean video, boolean audio) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			// The video and audio flags are stored as 1 or 0 on the entry whose seq matches.
			values.put("video", (video ? 1 : 0));
			values.put("audio", (audio ? 1 : 0));

			return db.update("user_control_log", values, "seq = ?", new String[] { String.valueOf(seq) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	/*** 사용자 위치 관련 Tables ***/

	public static int getUserDestinationCount(Context context) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select count(*) from user_destination", null);
			cursor.moveToFirst();
			return cursor.getInt(0);

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int getUserDestinationCount(Context context, double latitude, double longitude) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Compares the text form of each double, so a coordinate only counts when it equals
			// the stored value exactly. For instance, 37.5 and 37.50001 are different places here.
			cursor = db.rawQuery("select count(*) from user_destination where latitude = ? and longitude = ?",
					new String[] { String.valueOf(latitude), String.valueOf(longitude) });
			cursor.moveToFirst();
			return cursor.getInt(0);

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static long insertUserDestination(Context context, String alias, String address, double latitude,
			double longitude) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("alias", alias);
			values.put("address", address);
			values.put("latitude", latitude);
			values.put("longitude", longitude);

			// No duplicate check is made; the coordinate-count overload of getUserDestinationCount
			// can be used first to detect an existing entry.
			return db.insert("user_destination", null, values);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	/**
	 * 사용자 목적지 제거.
	 */
	public static boolean deleteUserDestination(Context context, long seq) {
		boolean ret = false;
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			// True only when at least one row with this seq was removed; an exception leaves the
			// result false.
			ret = db.delete("user_destination", "seq = ?", new String[] { String.valueOf(seq) }) > 0;
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return ret;
	}

	public static ArrayList<SafeAreaListItemVo> getAllUserSafeArea(Context context) {
		ArrayList<SafeAreaListItemVo> safeAreaItems = new ArrayList<SafeAreaListItemVo>();

		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from safe_area", null);

			if (cursor.getCount() == 0) {
				return safeAreaItems;
			}

			// One Gson instance is reused by toSafeAreaItem for every row in this pass.
			Gson gson = new Gson();

			while (cursor.moveToNext()) {
				safeAreaItems.add(toSafeAreaItem(cursor, gson));
			}

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return safeAreaItems;
	}

	public static ArrayList<SafeAreaListItemVo> getUserSafeArea(Context context, String deviceId) {
		ArrayList<SafeAreaListItemVo> safeAreaItems = new ArrayList<SafeAreaListItemVo>();
		// An empty or null device id returns an empty list without opening the database.
		if (TextUtils.isEmpty(deviceId)) {
			return safeAreaItems;
		}
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from safe_area where deviceId = ? ", new String[] { deviceId });
			logger.debug(">>>>>>>>>>>>> getUserSafeArea " + cursor.getCount());
			if (cursor.getCount() == 0) {
				return safeAreaItems;
			}

			Gson gson = new Gson();

			while (cursor.moveToNext()) {
				safeAreaItems.add(toSafeAreaItem(cursor, gson));
			}

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return safeAreaItems;
	}

	/**
	 * 사용자에게 할당된 세이프 존별 사용 여부 조회.
	 */

	public static HashMap<String, Boolean> checkUserSafeArea(Context context, String deviceId) {
		// LinkedHashMap keeps the cursor's row order. A repeated area_id keeps its first position
		// but takes the later row's flag.
		HashMap<String, Boolean> hashList = new LinkedHashMap<>();
		if (TextUtils.isEmpty(deviceId)) {
			return hashList;
		}

		SQLiteDatabase db = getWritableDatabase(context);

		Cursor cursor = null;

		try {
			cursor = db.rawQuery("select * from safe_area where deviceId = ? ", new String[] { deviceId });

			if (cursor.getCount() == 0) {
				return hashList;
			}

			while (cursor.moveToNext()) {

				String deviceid = cursor.getString(cursor.getColumnIndex("deviceId"));
				String areaId = cursor.getString(cursor.getColumnIndex("area_id"));

				int useyn = cursor.getInt(cursor.getColumnIndex("selected"));

				// Only selected == 1 counts as in use. Any other number, or NULL read as 0,
				// becomes false.
				if (useyn == 1) {
					hashList.put(areaId, true);
				} else {
					hashList.put(areaId, false);
				}

			}

			logger.debug(">>>>>>>>>>>>> checkUserSafeArea hashmap size : " + hashList.size() + ", deviceId: " + deviceId);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return hashList;

	}

	/**
	 * Converts one safe_area row into a SafeAreaListItemVo; callers must have the cursor on a
	 * valid row.
	 */
	private static SafeAreaListItemVo toSafeAreaItem(Cursor cursor, Gson gson) {
		SafeAreaListItemVo vo = new SafeAreaListItemVo();

		String deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String uid = cursor.getString(cursor.getColumnIndex("uid"));
		String areaId = cursor.getString(cursor.getColumnIndex("area_id"));
		String areaName = cursor.getString(cursor.getColumnIndex("area_name"));
		int areaRadius = cursor.getInt(cursor.getColumnIndex("area_radius"));
		String areaAddr = cursor.getString(cursor.getColumnIndex("area_addr"));
		String coordinates = cursor.getString(cursor.getColumnIndex("coordinates"));
		int useYn = cursor.getInt(cursor.getColumnIndex("selected"));
		String addType = cursor.getString(cursor.getColumnIndex("add_type"));
		String centerLat = cursor.getString(cursor.getColumnIndex("center_lat"));
		String centerLon = cursor.getString(cursor.getColumnIndex("center_lon"));
		long regDate = cursor.getLong(cursor.getColumnIndex("reg_date"));

		vo.setAreaUse(useYn == 1 ? true : false);
		vo.setAreaID(areaId);
		vo.setAreaName(areaName);
		vo.setAreaRadius(areaRadius);
		vo.setAreaAddr(areaAddr);

		// Coordinates are parsed with Gson as a JSON array of Coordinate only when the text is
		// present and contains neither lat=0.0 nor []. Those cases map to an empty list. Example:
		// a stored [] gives an empty list without calling Gson.
		if (coordinates != null && !coordinates.contains("lat=0.0") && !coordinates.contains("[]")) {
			SafeAreaListItemVo.Coordinate[] coordinateList = gson.fromJson(coordinates,
					SafeAreaListItemVo.Coordinate[].class);
			vo.setCoordinates(Arrays.asList(coordinateList));
		} else {
			ArrayList<SafeAreaListItemVo.Coordinate> coordinateList = new ArrayList<>();
			vo.setCoordinates(coordinateList);
		}

		// center_lat and center_lon are parsed back from text with Double.parseDouble. add_type
		// must be the name of an AreaType constant, or valueOf throws and the calling method's
		// catch ends the loop.
		vo.setCenterLon(Double.parseDouble(centerLon));
		vo.setCenterLat(Double.parseDouble(centerLat));
		vo.setAreaType(SafeAreaMapActivity.AreaType.valueOf(addType));
		vo.setRegDate(String.valueOf(regDate));
		return vo;
	}

	public static long insertUserSafeArea(Context context, String deviceId, SafeAreaListItemVo safeRawArea) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			ContentValues values = new ContentValues();
			values.put("deviceId", deviceId);
			values.put("name", "");
			// uid joins the device id and the area id with an underscore, for example device D1
			// and area 7 give D1_7.
			values.put("uid", deviceId + "_" + safeRawArea.getAreaID());
			values.put("area_id", safeRawArea.getAreaID());
			values.put("area_name", safeRawArea.getAreaName());
			values.put("area_radius", safeRawArea.getAreaRadius());
			values.put("area_addr", safeRawArea.getAreaAddr() == null ? "" : safeRawArea.getAreaAddr());
			// The list is written with its toString text, and toSafeAreaItem later parses that
			// text with Gson. When the list is null the column is left unset.
			if (safeRawArea.getCoordinates() != null) {
				values.put("coordinates", safeRawArea.getCoordinates().toString());
			}
			// selected holds the area-use flag that checkUserSafeArea and toSafeAreaItem read
			// back, where 1 means in use.
			values.put("selected", safeRawArea.getAreaUse());
			values.put("add_type", safeRawArea.getAreaTypeToString());
			values.put("center_lat", safeRawArea.getCenterLat());
			values.put("center_lon", safeRawArea.getCenterLon());
			values.put("reg_date", safeRawArea.getRegDate());
			return db.insert("safe_area", null, values);

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int updateSafeAreaForUser(Context context, String deviceId, SafeAreaListItemVo safeRawArea) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			ContentValues values = new ContentValues();

			// Only the name and radius change; coordinates, centre, type and selection stay as
			// they were inserted.
			values.put("area_name", safeRawArea.getAreaName());
			values.put("area_radius", safeRawArea.getAreaRadius());

			return db.update("safe_area", values, "deviceId = ? and area_id =?", new String[] { deviceId,
					safeRawArea.getAreaID() });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int deleteSafeAreaForUserAll(Context context, String deviceId) {
		// Passing a null area id makes deleteSafeAreaForUser drop every area of the device.
		return deleteSafeAreaForUser(context, deviceId, null);
	}

	public static int deleteSafeAreaForUser(Context context, String deviceId, String id) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			// An empty or null id deletes all safe areas of the device; otherwise only the row
			// with that area_id is deleted.
			if (TextUtils.isEmpty(id)) {
				return db.delete("safe_area", "deviceId = ? ", new String[] { deviceId });
			} else {

				return db.delete("safe_area", "deviceId = ? and area_id = ? ", new String[] { deviceId, id });
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static void clear(Context context) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {

			// Ten tables are emptied one statement at a time without a transaction, so an
			// exception stops the remaining deletes and leaves the earlier ones applied. app_lock,
			// file_lock_meta, receiver_record_file and user_device_location_alarm are not touched.
			db.execSQL("delete from user_destination");
			db.execSQL("delete from user_control_log");
			db.execSQL("delete from receiver_device");
			db.execSQL("delete from receiver_device_message_sync");
			db.execSQL("delete from receiver_safe_return_message");
			db.execSQL("delete from receiver_share_location_message");
			db.execSQL("delete from receiver_emergency_call_message");
			db.execSQL("delete from message_store");
			db.execSQL("delete from message_deliver");
			db.execSQL("delete from safe_area");

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 사용자 목적지가 장소닉네임 변경.
	 */
	public static int updateUserDestinationAlias(Context context, long seq, String alias) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("alias", alias);

			return db.update("user_destination", values, "seq = ?", new String[] { String.valueOf(seq) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	/*** 수신자 긴급 메시지 처리 Tables ***/

	/**
	 * 수신자 등록 기기에 전달된 긴급 메시지정보 처리.
	 */

	public static long insertReceiverEmergencyCallMessage(Context context, ReceiverMessage.EmergencyCallMessage message) {
		SQLiteDatabase db = getWritableDatabase(context);

		long insertResult = -1;
		String syncMessageId = null;

		try {
			ContentValues values = new ContentValues();

			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = null;
			Class<? extends ReceiverMessage.EmergencyCallMessage> clazz = null;

			// toJson serializes using the type it is given, so the concrete subclass is picked to
			// keep its own fields in the stored JSON. A message of any other class returns -1
			// without inserting, although the finally block still broadcasts EMERGENCY_LOG_UPDATE.
			if (message instanceof ReceiverMessage.EmergencyCallAlarmMessage) {
				clazz = ReceiverMessage.EmergencyCallAlarmMessage.class;
			} else if (message instanceof ReceiverMessage.EmergencyCallBeginMessage) {
				clazz = ReceiverMessage.EmergencyCallBeginMessage.class;
			} else if (message instanceof ReceiverMessage.EmergencyCallEndMessage) {
				clazz = ReceiverMessage.EmergencyCallEndMessage.class;
			} else if (message instanceof ReceiverMessage.EmergencyCallStreamingMessage) {
				clazz = ReceiverMessage.EmergencyCallStreamingMessage.class;
			} else if (message instanceof ReceiverMessage.EmergencyCallLocationMessage) {
				clazz = ReceiverMessage.EmergencyCallLocationMessage.class;
			} else if (message instanceof ReceiverMessage.EmergencyCallAutoRecordMessage) {
				clazz = ReceiverMessage.EmergencyCallAutoRecordMessage.class;
			} else if (message instanceof ReceiverMessage.EmergencyCallCanCelMessage) {
				clazz = ReceiverMessage.EmergencyCallCanCelMessage.class;
			}

			if (clazz == null) {
				logger.error("message convert failed. " + message);

				return insertResult;
			}

			gson = gsonBuilder.create();
			String data = gson.toJson(message, clazz);

			values.put("device_id", message.getDeviceId());
			values.put("uid", message.getUid());
			values.put("cmd", message.getCmd());
			values.put("data", data);

			insertResult = db.insert("receiver_emergency_call_message", null, values);
			// The sync id uses type 3 and the new row id, for example D1_3_42. After a failed
			// insert, insertResult is -1 and the sync step below is skipped.
			syncMessageId = message.getDeviceId() + "_3_" + insertResult;
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);

			// Listeners are told that the emergency log changed even when nothing was stored.
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent("com.lanravex.android.emergency.service.receiver.EMERGENCY_LOG_UPDATE"));
		}

		// The merge runs after this method's handle is closed and opens its own. It writes "-" as
		// sync_message_id, the new id as db_sync_message_id, and sync_focus true. For a (device,
		// type) pair seen for the first time, all three values are inserted.
		if (insertResult != -1) {
			EmergencyDatabaseDao.inserOrUpdateReceiverDeviceMessageSync(context, message.getDeviceId(),
					3, "-", syncMessageId, true);
		}

		return insertResult;
	}

	public static int updateReceiverEmergencyCallLocationMessage(Context context,
			ReceiverMessage.EmergencyCallLocationMessage message, long seq) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();

			// getClass gives the runtime class, so subclass fields are serialized without the
			// explicit type mapping used on insert.
			String data = gson.toJson(message, message.getClass());

			ContentValues values = new ContentValues();
			values.put("data", data);

			// Replaces the whole JSON data of the row with this seq; device_id, uid and cmd keep
			// their stored values.
			return db.update("receiver_emergency_call_message", values, "seq = ?", new String[] { String.valueOf(seq) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;

	}

	public static int updateReceiverEmergencyCallAutoRecordMessage(Context context,
			ReceiverMessage.EmergencyCallAutoRecordMessage message, long seq) {

		SQLiteDatabase db = getWritableDatabase(context);

		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			// AnnotatedFieldExclusion is registered as the exclusion strategy, so fields it
			// rejects are left out of the stored JSON, which the location update does not do.
			Gson gson = gsonBuilder.setExclusionStrategies(new AnnotatedFieldExclusion()).create();

			String data = gson.toJson(message, message.getClass());

			ContentValues values = new ContentValues();
			values.put("data", data);

			return db.update("receiver_emergency_call_message", values, "seq = ?", new String[] { String.valueOf(seq) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;

	}

	public static int deleteReceiverEmergencyCallMessage(Context context, String[] seqs) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			// The placeholder list is built from seqs.length and seqs is bound directly, so the
			// helper must yield exactly one placeholder per element. The delete count is
			// discarded, and the method returns -1 in every case.
			db.delete("receiver_emergency_call_message",
					"seq in (" + PreferenceUtils.getInClauseAndPlaceholders(seqs.length) + ")", seqs);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;

	}

	/**
	 * 긴급 메시지 중복 수신 시 가장 마지막 항목을 삭제하고 그 seq 값을 반환.
	 */
	@SuppressLint("Range")
	public static int getReceiverEmergencyCallMessageDuplication(Context context, String deviceId, String uid) {
		SQLiteDatabase db = getWritableDatabase(context);
		int deleteCount = -1;
		Cursor cursor = null;

		try {
			cursor = db
					.rawQuery(
							"select * from receiver_emergency_call_message where device_id = ? and uid = ? and cmd =?",
							new String[] { deviceId, uid, String.valueOf(21004) });

			// A row is removed only when more than one row has this device, this uid and cmd
			// 21004. The removed row is the last one the cursor returns, and its seq is the
			// result. Example: rows with seq 5 and 9, in that order, delete seq 9 and return 9. A
			// single row returns -1 and nothing is deleted.
			if (cursor.getCount() > 1) {
				// 가장 마지막 seq값 얻기.
				cursor.moveToLast();
				deleteCount = cursor.getInt(cursor.getColumnIndex("seq"));

				if (deleteCount != -1) {
					db.delete("receiver_emergency_call_message", "seq = ?", new String[] { String.valueOf(deleteCount) });
				}
			}
		} catch (Exception e) {
			logger.error("", e);
			return -1;
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return deleteCount;
	}

	public static int deleteAllReceiverEmergencyCallMessage(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			// Removes every emergency-call row of one device and returns the count removed.
			return db.delete("receiver_emergency_call_message", "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int deleteAllReceiverEmergencyCallMessage(Context context) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			// A null where clause deletes every emergency-call row for all devices.
			return db.delete("receiver_emergency_call_message", null, null);

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	/**
	 * 수신자 등록 기기에 전달된 안전복귀 메시지정보 처리
	 */
	public static long insertReceiverSafeReturnMessage(Context context, ReceiverMessage.SafeReturnMessage message) {
		logger.debug(">>>>>>>>>>>>>>  insertReceiverSafeReturnMessage msg :" + message);

		SQLiteDatabase db = getWritableDatabase(context);

		long insertResult = -1;
		String syncMessageId = null;

		try {
			ContentValues values = new ContentValues();
			values.put("device_id", message.getDeviceId());
			values.put("type", message.getType());
			values.put("provider", message.getProvider());
			values.put("session_id", message.getSessionId());
			values.put("identity", message.getIdentity());

			// Each location group is written only when present. Absent groups stay NULL, which
			// toSafeReturnEvent reads back as latitude 0 and then leaves that location unset.
			if (message.getStartLocation() != null) {
				values.put("start_loc_latitude", message.getStartLocation().getLatitude());
				values.put("start_loc_longitude", message.getStartLocation().getLongitude());
				values.put("start_loc_address", message.getStartLocation().getAddress());
				values.put("start_loc_accuracy", message.getStartLocation().getAccuracy());
			}

			if (message.getCurrentLocation() != null) {
				values.put("current_loc_latitude", message.getCurrentLocation().getLatitude());
				values.put("current_loc_longitude", message.getCurrentLocation().getLongitude());
				values.put("current_loc_address", message.getCurrentLocation().getAddress());
				values.put("current_loc_accuracy", message.getCurrentLocation().getAccuracy());
			}

			if (message.getDestLocation() != null) {
				values.put("dest_loc_latitude", message.getDestLocation().getLatitude());
				values.put("dest_loc_longitude", message.getDestLocation().getLongitude());
				values.put("dest_loc_address", message.getDestLocation().getAddress());
				values.put("dest_loc_accuracy", message.getDestLocation().getAccuracy());
			}

			values.put("start_timestamp", message.getStartTimestamp());
			values.put("duration", message.getDuration());

			insertResult = db.insert("receiver_safe_return_message", null, values);
			// The sync id uses type 1, for example D1_1_8 for row 8 of device D1.
			syncMessageId = message.getDeviceId() + "_1_" + insertResult;
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}

		// Same sync merge as the emergency path, with type 1: "-" as sync id, the new id as the
		// local one, and focus true.
		if (insertResult != -1) {
			EmergencyDatabaseDao.inserOrUpdateReceiverDeviceMessageSync(context, message.getDeviceId(),
					1, "-", syncMessageId, true);
		}

		return insertResult;
	}

	public static int updateReceiverSafeReturnMessageCurrentLocationAddress(Context context, String address,
			long safeReturnMessageId) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("current_loc_address", address);

			// Updates only the current address of the row whose seq matches and returns the number
			// changed.
			return db.update("receiver_safe_return_message", values, "seq = ?",
					new String[] { String.valueOf(safeReturnMessageId) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return -1;
	}

	public static String getSafeReturnMessageCurrentLocationAddress(Context context, long safeReturnMessageId) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select current_loc_address from receiver_safe_return_message where seq = ?",
					new String[] { String.valueOf(safeReturnMessageId) });

			// Returns the address of the first row; no row or an error yields null.
			while (cursor.moveToNext()) {
				return cursor.getString(cursor.getColumnIndex("current_loc_address"));
			}

		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return null;
	}

	public static int updateReceiverSafeRetuenMessageShow(Context context, String deviceId, boolean show) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("show", show ? 1 : 0);

			// Sets show on every safe-return row of the device, not only on the newest one.
			return db.update("receiver_safe_return_message", values, "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return -1;
	}

	public static int deleteReceiverSafeReturnMessageWithDeviceId(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {

			return db.delete("receiver_safe_return_message", "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return -1;
	}

	public static boolean getReceiverSafeReturnShow(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		// With no rows for the device, show stays true.
		boolean show = true;
		try {
			cursor = db.rawQuery("select * from receiver_safe_return_message where device_id = ? order by seq ",
					new String[] { deviceId });

			if (cursor.getCount() > 0) {
				// Rows are ordered by seq, so the last one is the newest insert and alone decides
				// the result. show is true only when its stored value is 1.
				if (cursor.moveToLast()) {
					int intShow = cursor.getInt(cursor.getColumnIndex("show"));
					show = intShow == 1;

					int seq = cursor.getInt(cursor.getColumnIndex("seq"));
					logger.debug(">>>>>>>>>>>>>>>>>> getReceiverSafeReturnShow " + show + ", seq: " + seq + ", pos "
							+ cursor.getPosition() + ", count " + cursor.getCount());
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (db != null) {
				db.close();
			}
			SmartCityDatabaseHelper.close(cursor);
		}
		return show;
	}

	/**
	 * 수신자 등록 기기에 전달된 안전복귀 메시지정보 처리
	 */
	public static int deleteReceiverSafeReturnMessageWithSessionId(Context context, String sessionId) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			// Removes every row of one session; device_id is not part of this filter.
			return db.delete("receiver_safe_return_message", "session_id = ?", new String[] { sessionId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return -1;
	}

	/**
	 * 수신자 등록 기기에 전달된 위치공유 메시지정보 처리
	 */
	public static long insertReceiverShareLocationMessage(Context context, ReceiverMessage.ShareLocationMessage message) {
		logger.debug(">>>>>>>>>>>>>> insertReceiverShareLocationMessage msg : " + message);
		SQLiteDatabase db = getWritableDatabase(context);

		long insertResult = -1;
		String syncMessageId = null;

		try {
			ContentValues values = new ContentValues();
			values.put("device_id", message.getDeviceId());
			values.put("type", message.getType());
			values.put("provider", message.getProvider());
			values.put("session_id", message.getSessionId());
			values.put("identity", message.getIdentity());

			if (message.getStartLocation() != null) {
				values.put("start_loc_latitude", message.getStartLocation().getLatitude());
				values.put("start_loc_longitude", message.getStartLocation().getLongitude());
				values.put("start_loc_address", message.getStartLocation().getAddress());
				values.put("start_loc_accuracy", message.getStartLocation().getAccuracy());
			}

			if (message.getCurrentLocation() != null) {
				values.put("current_loc_latitude", message.getCurrentLocation().getLatitude());
				values.put("current_loc_longitude", message.getCurrentLocation().getLongitude());
				values.put("current_loc_address", message.getCurrentLocation().getAddress());
				values.put("current_loc_accuracy", message.getCurrentLocation().getAccuracy());
			}

			values.put("start_timestamp", message.getStartTimestamp());
			values.put("duration", message.getDuration());

			insertResult = db.insert("receiver_share_location_message", null, values);
			// The sync id uses type 2, for example D1_2_17.
			syncMessageId = message.getDeviceId() + "_2_" + insertResult;
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}

		// Same merge as the other message inserts, here with type 2.
		if (insertResult != -1) {
			EmergencyDatabaseDao.inserOrUpdateReceiverDeviceMessageSync(context, message.getDeviceId(),
					2, "-", syncMessageId, true);
		}

		return insertResult;
	}

	public static int updateReceiverShareLocationMessageCurrentLocationAddress(Context context, String address,
			long shareLocationMessageId) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("current_loc_address", address);

			return db.update("receiver_share_location_message", values, "seq = ?",
					new String[] { String.valueOf(shareLocationMessageId) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return -1;
	}

	public static int updateReceiverShareLocationMessageShow(Context context, String deviceId, boolean show) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("show", show ? 1 : 0);

			// Sets show on every share-location row of the device at once.
			return db.update("receiver_share_location_message", values, "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return -1;
	}

	public static int deleteReceiverShareLocationMessageWithDeviceId(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			return db.delete("receiver_share_location_message", "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return -1;
	}

	public static boolean getReceiverShareLocationShow(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		// Same rule as getReceiverSafeReturnShow: the default is true, otherwise the newest row's
		// show flag decides. An exception returns the value held so far.
		boolean show = true;
		try {
			cursor = db.rawQuery("select * from receiver_share_location_message where device_id =?  Order by seq",
					new String[] { deviceId });

			if (cursor.getCount() > 0) {
				if (cursor.moveToLast()) {
					int intShow = cursor.getInt(cursor.getColumnIndex("show"));
					show = intShow == 1;

					int seq = cursor.getInt(cursor.getColumnIndex("seq"));
					logger.debug(">>>>>>>>>>>>>>>>>> getReceiverShareLocationShow " + show + ", seq: " + seq + ", pos "
							+ cursor.getPosition() + ", count " + cursor.getCount());
				}

			}
		} catch (Exception e) {
			logger.error("", e);
			return show;
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}
		return show;
	}

	public static int deleteReceiverShareLocationMessageWithSessionId(Context context, String sessionId) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			// Removes a whole share-location session; device_id is not part of this filter.
			return db.delete("receiver_share_location_message", "session_id = ?", new String[] { sessionId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	/**
	 * 안전복귀와 위치공유 중 가장 최근에 시작된 표시 중인 세션 정보 조회.
	 * 두 시작 시각이 같으면 null.
	 */
	public static HashMap<String, String> getReceiverLastTrackingMessage(Context context, String deviceId) {
		HashMap<String, String> lastMessage = new HashMap<>();
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"select start_timestamp, session_id, show from receiver_safe_return_message where device_id =?   ORDER by start_timestamp asc",
					new String[] { deviceId });

			long safeReturnTimestamp = 0L;
			String safeReturnSessionId = null;
			// moveToLast on an empty cursor returns false, so with no rows, or with a hidden
			// newest session, the timestamp stays 0. Only the newest row by start_timestamp is
			// considered, and only when its show is positive.
			if (cursor.moveToLast() && cursor.getCount() > 0 && cursor.getInt(cursor.getColumnIndex("show")) > 0) {
				safeReturnTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
				safeReturnSessionId = cursor.getString(cursor.getColumnIndex("session_id"));
			}

			cursor = db.rawQuery(
					"select start_timestamp,session_id, show from receiver_share_location_message where device_id =? ORDER by start_timestamp asc",
					new String[] { deviceId });

			long shareLocationTimestamp = 0L;
			String shareLocationSessionId = null;
			if (cursor.moveToLast() && cursor.getCount() > 0 && cursor.getInt(cursor.getColumnIndex("show")) > 0) {
				shareLocationTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
				shareLocationSessionId = cursor.getString(cursor.getColumnIndex("session_id"));
			}

			// Equal timestamps return null, which includes the case where neither table has a
			// visible session (0 and 0). Example: safe 1000 and share 2000 return time 2000, table
			// share and that session id. An exception returns the empty map.
			if (safeReturnTimestamp == shareLocationTimestamp) {
				return null;
			}

			if (safeReturnTimestamp > shareLocationTimestamp) {
				lastMessage.put("time", String.valueOf(safeReturnTimestamp));
				lastMessage.put("table", "safe");
				lastMessage.put("session_id", safeReturnSessionId);
			} else if (safeReturnTimestamp < shareLocationTimestamp) {
				lastMessage.put("time", String.valueOf(shareLocationTimestamp));
				lastMessage.put("table", "share");
				lastMessage.put("session_id", shareLocationSessionId);
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}

		return lastMessage;
	}

	public static List<ReceiverRecord> getReceiverRecordFileByStreamId(Context context, String streamId) {
		List<ReceiverRecord> receiverRecordList = new ArrayList<>();
		// A null stream id returns an empty list without opening the database.
		if (streamId == null) {
			logger.warn("stream id is null.");

			return receiverRecordList;
		}

		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Ordered by seq, which is insert order, so segments come back in the order they were
			// stored.
			cursor = db.rawQuery("select * from receiver_record_file where stream_id = ? order by seq asc",
					new String[] { streamId });

			while (cursor.moveToNext()) {
				ReceiverRecord receiverRecord = new ReceiverRecord();
				receiverRecord.setSeq(cursor.getLong(cursor.getColumnIndex("seq")));
				receiverRecord.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
				receiverRecord.setStreamId(cursor.getString(cursor.getColumnIndex("stream_id")));
				receiverRecord.setMediaSeq(cursor.getLong(cursor.getColumnIndex("media_seq")));
				receiverRecord.setMediaUri(cursor.getString(cursor.getColumnIndex("media_uri")));
				receiverRecord.setRealPath(cursor.getString(cursor.getColumnIndex("real_path")));
				// reg_date is stored as epoch milliseconds and wrapped in a Date.
				receiverRecord.setRegDate(new Date(cursor.getLong(cursor.getColumnIndex("reg_date"))));

				receiverRecordList.add(receiverRecord);
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return receiverRecordList;
	}

	public static int updateReceiverRecordFile(Context context, String deviceId, String streamId, long mediaSeq,
			String mediaUri, String realPath, long regDate, String uid, int type) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();

			// Empty strings and zero numbers count as not supplied and leave their stored column
			// unchanged. type has no such check and is always overwritten.
			if (!TextUtils.isEmpty(deviceId))
				values.put("device_id", deviceId);
			if (!TextUtils.isEmpty(streamId))
				values.put("stream_id", streamId);
			if (mediaSeq != 0)
				values.put("media_seq", mediaSeq);
			if (!TextUtils.isEmpty(mediaUri))
				values.put("media_uri", mediaUri);
			if (!TextUtils.isEmpty(realPath))
				values.put("real_path", realPath);
			if (regDate != 0)
				values.put("reg_date", regDate);
			if (!TextUtils.isEmpty(uid))
				values.put("uid", uid);
			values.put("type", type);

			logger.debug(">>>>>>>>>>>>>  updateReceiverRecordFile value " + values);

			// Rows are found by real_path and stream_id together. String.valueOf turns a null
			// realPath into the text null, which then only matches a row storing that text.
			return db.update("receiver_record_file", values, "real_path=? and stream_id=?", new String[] {
					String.valueOf(realPath), streamId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	public static int deleteReceiverRecordFile(Context context, long seq) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			return db.delete("receiver_record_file", "seq = ?", new String[] { String.valueOf(seq) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int getReceiverRecordFileCount(Context context, String streamId) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from receiver_record_file where stream_id = ? ", new String[] { streamId });
			// Counts by loading the matching rows; 0 also covers an error.
			return cursor.getCount();
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return 0;
	}

	/**
	 * Converts one share-location row into a ShareLocationData owned by the given device id; the
	 * cursor must sit on a valid row.
	 */
	private static ReceiverMainFragment.ShareLocationData toShareLocationEvent(String deviceId, Cursor cursor) {
		long seq = cursor.getLong(cursor.getColumnIndex("seq"));
		String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		int provider = cursor.getInt(cursor.getColumnIndex("provider"));
		int identity = cursor.getInt(cursor.getColumnIndex("identity"));

		// NULL numeric columns become 0, and a NULL address stays null.
		double startLatitude = cursor.isNull(cursor.getColumnIndex("start_loc_latitude")) ? 0 : cursor
				.getDouble(cursor.getColumnIndex("start_loc_latitude"));
		double startLongitude = cursor.isNull(cursor.getColumnIndex("start_loc_longitude")) ? 0 : cursor
				.getDouble(cursor.getColumnIndex("start_loc_longitude"));
		String startAddress = cursor.isNull(cursor.getColumnIndex("start_loc_address")) ? null : cursor
				.getString(cursor.getColumnIndex("start_loc_address"));
		float startAccuracy = cursor.isNull(cursor.getColumnIndex("start_loc_accuracy")) ? 0 : cursor
				.getFloat(cursor.getColumnIndex("start_loc_accuracy"));

		double currentLatitude = cursor.isNull(cursor.getColumnIndex("current_loc_latitude")) ? 0 : cursor
				.getDouble(cursor.getColumnIndex("current_loc_latitude"));
		double currentLongitude = cursor.isNull(cursor.getColumnIndex("current_loc_longitude")) ? 0 : cursor
				.getDouble(cursor.getColumnIndex("current_loc_longitude"));
		String currentAddress = cursor.isNull(cursor.getColumnIndex("current_loc_address")) ? null : cursor
				.getString(cursor.getColumnIndex("current_loc_address"));
		float currentAccuracy = cursor.isNull(cursor.getColumnIndex("current_loc_accuracy")) ? 0 : cursor
				.getFloat(cursor.getColumnIndex("current_loc_accuracy"));

		long startTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
		long duration = cursor.getLong(cursor.getColumnIndex("duration"));

		boolean show = cursor.getInt(cursor.getColumnIndex("show")) == 1;

		ReceiverMainFragment.ShareLocationData tempEvent = new ReceiverMainFragment.ShareLocationData(deviceId);
		tempEvent.setSeq(seq);
		tempEvent.setSessionId(sessionId);
		tempEvent.setType(type);
		tempEvent.setProvider(provider);
		tempEvent.setIdentity(identity);
		tempEvent.setShow(show);

		// A location is attached only when its latitude is non-zero, so a stored latitude of
		// exactly 0 is treated as no location. Addresses pass through
		// MapHelper.getLocaleSimpleAddress before being set.
		if (startLatitude != 0) {
			ReceiverMessage.LocationInfo info = new ReceiverMessage.LocationInfo();
			info.setLatitude(startLatitude);
			info.setLongitude(startLongitude);
			info.setAddress(MapHelper.getLocaleSimpleAddress(startAddress));
			info.setAccuracy(startAccuracy);

			tempEvent.setStartLocation(info);
		}

		if (currentLatitude != 0) {
			ReceiverMessage.LocationInfo info = new ReceiverMessage.LocationInfo();
			info.setLatitude(currentLatitude);
			info.setLongitude(currentLongitude);
			info.setAddress(MapHelper.getLocaleSimpleAddress(currentAddress));
			info.setAccuracy(currentAccuracy);

			tempEvent.setCurrentLocation(info);
		}

		tempEvent.setStartTimestamp(startTimestamp);
		tempEvent.setDuration(duration);

		return tempEvent;
	}

	public static List<ReceiverMainFragment.ShareLocationData> getReceiverShareLocation(Context context, String deviceId,
			String sessionId) {
		List<ReceiverMainFragment.ShareLocationData> tempEvents = new ArrayList<>();

		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Ordered by identity descending, so the highest identity comes first. An exception
			// returns null, while no rows gives an empty list.
			cursor = db.rawQuery(
					"select * from receiver_share_location_message where device_id = ? and session_id =? order by  identity desc",
					new String[] { deviceId, sessionId });

			while (cursor.moveToNext()) {
				tempEvents.add(toShareLocationEvent(deviceId, cursor));
			}
		} catch (Exception e) {
			logger.error("", e);
			return null;
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return tempEvents;
	}

	private static ReceiverMainFragment.ShareLocationData toSafeReturnEvent(String deviceId, Cursor cursor) {
		long seq = cursor.getLong(cursor.getColumnIndex("seq"));
		String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		int provider = cursor.getInt(cursor.getColumnIndex("provider"));
		int identity = cursor.getInt(cursor.getColumnIndex("identity"));

		// Same NULL-to-0 conversion as toShareLocationEvent, with the destination group added.
		double startLatitude = cursor.isNull(cursor.getColumnIndex("start_loc_latitude")) ? 0 : cursor
				.getDouble(cursor.getColumnIndex("start_loc_latitude"));
		double startLongitude = cursor.isNull(cursor.getColumnIndex("start_loc_longitude")) ? 0 : cursor
				.getDouble(cursor.getColumnIndex("start_loc_longitude"));
		String startAddress = cursor.isNull(cursor.getColumnIndex("start_loc_address")) ? null : cursor
				.getString(cursor.getColumnIndex("start_loc_address"));
		float startAccuracy = cursor.isNull(cursor.getColumnIndex("start_loc_accuracy")) ? 0 : cursor
				.getFloat(cursor.getColumnIndex("start_loc_accuracy"));

		double currentLatitude = cursor.isNull(cursor.getColumnIndex("current_loc_latitude")) ? 0 : cursor
				.getDouble(cursor.getColumnIndex("current_loc_latitude"));
		double currentLongitude = cursor.isNull(cursor.getColumnIndex("current_loc_longitude")) ? 0 : cursor
				.getDouble(cursor.getColumnIndex("current_loc_longitude"));
		String currentAddress = cursor.isNull(cursor.getColumnIndex("current_loc_address")) ? null : cursor
				.getString(cursor.getColumnIndex("current_loc_address"));
		float currentAccuracy = cursor.isNull(cursor.getColumnIndex("current_loc_accuracy")) ? 0 : cursor
				.getFloat(cursor.getColumnIndex("current_loc_accuracy"));

		double destLatitude = cursor.isNull(cursor.getColumnIndex("dest_loc_latitude")) ? 0 : cursor
				.getDouble(cursor.getColumnIndex("dest_loc_latitude"));
		double destLongittude = cursor.isNull(cursor.getColumnIndex("dest_loc_longitude")) ? 0 : cursor
				.getDouble(cursor.getColumnIndex("dest_loc_longitude"));
		String destLocAddress = cursor.isNull(cursor.getColumnIndex("dest_loc_address")) ? null : cursor
				.getString(cursor.getColumnIndex("dest_loc_address"));
		float destAccuracy = cursor.isNull(cursor.getColumnIndex("dest_loc_accuracy")) ? 0 : cursor
				.getFloat(cursor.getColumnIndex("dest_loc_accuracy"));

		long startTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
		long duration = cursor.getLong(cursor.getColumnIndex("duration"));

		boolean show = cursor.getInt(cursor.getColumnIndex("show")) == 1;

		// Built as SafeReturnData and returned through the ShareLocationData type, so rows from
		// both tables can fill one list type.
		ReceiverMainFragment.SafeReturnData tempEvent = new ReceiverMainFragment.SafeReturnData(deviceId);
		tempEvent.setSeq(seq);
		tempEvent.setSessionId(sessionId);
		tempEvent.setType(type);
		tempEvent.setProvider(provider);
		tempEvent.setIdentity(identity);
		tempEvent.setShow(show);

		if (startLatitude != 0) {
			ReceiverMessage.LocationInfo info = new ReceiverMessage.LocationInfo();
			info.setLatitude(startLatitude);
			info.setLongitude(startLongitude);
			info.setAddress(MapHelper.getLocaleSimpleAddress(startAddress));
			info.setAccuracy(startAccuracy);

			tempEvent.setStartLocation(info);
		}

		// The destination, like the start and current locations, is attached only for a non-zero
		// latitude.
		if (destLatitude != 0) {
			ReceiverMessage.LocationInfo destInfo = new ReceiverMessage.LocationInfo();
			destInfo.setLatitude(destLatitude);
			destInfo.setLongitude(destLongittude);
			destInfo.setAddress(MapHelper.getLocaleSimpleAddress(destLocAddress));
			destInfo.setAccuracy(destAccuracy);

			tempEvent.setDestLocation(destInfo);
		}

		if (currentLatitude != 0) {
			ReceiverMessage.LocationInfo info = new ReceiverMessage.LocationInfo();
			info.setLatitude(currentLatitude);
			info.setLongitude(currentLongitude);
			info.setAddress(MapHelper.getLocaleSimpleAddress(currentAddress));
			info.setAccuracy(currentAccuracy);

			tempEvent.setCurrentLocation(info);
		}

		tempEvent.setStartTimestamp(startTimestamp);
		tempEvent.setDuration(duration);

		return tempEvent;
	}

	public static List<ReceiverMainFragment.ShareLocationData> getReceiverSafeReturn(Context context, String deviceId,
			String sessionId) {
		List<ReceiverMainFragment.ShareLocationData> tempEvents = new ArrayList<>();

		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Same identity-descending order as getReceiverShareLocation. An exception returns
			// null, while no rows gives an empty list.
			cursor = db.rawQuery(
					"select * from receiver_safe_return_message where device_id = ? and session_id =? order by  identity desc",
					new String[] { deviceId, sessionId });

			while (cursor.moveToNext()) {
				tempEvents.add(toSafeReturnEvent(deviceId, cursor));
			}
		} catch (Exception e) {
			logger.error("", e);
			return null;
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}

		return tempEvents;
	}

	/**
	 * 수신자 등록 기기에 전달된 긴급메시지 동기화 정보 처리.
	 */
	public static DeviceMessageSync getReceiverDeviceMessageSync(Context context, String deviceId, int messageType) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"select * from receiver_device_message_sync where device_id = ? and type = ?",
					new String[] { deviceId, String.valueOf(messageType) });

			// Only the first row for the device and type is read; null means no sync state yet or
			// an error.
			if (cursor.moveToFirst()) {
				DeviceMessageSync vo = new DeviceMessageSync();
				vo.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
				vo.setType(cursor.getInt(cursor.getColumnIndex("type")));
				vo.setSyncMessageId(cursor.getString(cursor.getColumnIndex("sync_message_id")));
				vo.setDbSyncMessageId(cursor.getString(cursor.getColumnIndex("db_sync_message_id")));
				vo.setSyncFocus(cursor.getInt(cursor.getColumnIndex("sync_focus")) == 1);
				vo.setRegDate(cursor.getLong(cursor.getColumnIndex("reg_date")));

				return vo;
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}
		return null;
	}

	public static int getReceiverDeviceMessageSyncCount(Context context) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = db.rawQuery("select * from receiver_device_message_sync", null);

			while (cursor.moveToNext()) {
				DeviceMessageSync vo = new DeviceMessageSync();
				vo.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
				vo.setType(cursor.getInt(cursor.getColumnIndex("type")));
				vo.setSyncMessageId(cursor.getString(cursor.getColumnIndex("sync_message_id")));
				vo.setDbSyncMessageId(cursor.getString(cursor.getColumnIndex("db_sync_message_id")));
				vo.setSyncFocus(cursor.getInt(cursor.getColumnIndex("sync_focus")) == 1 ? true : false);
				vo.setRegDate(cursor.getLong(cursor.getColumnIndex("reg_date")));

				logger.debug("vo >> " + vo);
				// A row counts when isSync reports false or sync_focus is set. The objects are
				// built only for this test and are then dropped.
				if (vo.isSync() == false || vo.isSyncFocus() == true) {
					count++;
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
			SmartCityDatabaseHelper.close(cursor);
		}
		return count;
	}

	public static int deleteReceiverDeviceMessageSync(Context context, String deviceId) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			// Removes the sync rows of every type for the device.
			return db.delete("receiver_device_message_sync", "device_id = ?", new String[] { deviceId });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	/**
	 * 수신자 등록 기기에 전달된 긴급메시지 동기화 INSERT / UPDATE (MERGE) 처리.
	 */
	public static long inserOrUpdateReceiverDeviceMessageSync(Context context, String deviceId, int type,
			String syncMessageId, String dbSyncMessageId, Boolean syncFocus) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"select count(*) from receiver_device_message_sync where device_id = ? and type = ?",
					new String[] { deviceId, String.valueOf(type) });
			cursor.moveToFirst();
			// Whether a (device, type) row exists decides between update and insert, which makes
			// this a merge keyed on that pair.
			boolean tableExist = cursor.getInt(0) > 0;

			ContentValues values = new ContentValues();
			values.put("reg_date", System.currentTimeMillis());

			// On update, null arguments leave their columns unchanged, while reg_date is always
			// refreshed. Example: (null, D1_2_5, true) keeps sync_message_id and sets the local id
			// and the focus.
			if (tableExist) {
				if (syncMessageId != null) {
					values.put("sync_message_id", syncMessageId);
				}
				if (dbSyncMessageId != null) {
					values.put("db_sync_message_id", dbSyncMessageId);
				}
				if (syncFocus != null) {
					values.put("sync_focus", syncFocus);
				}

				return db.update("receiver_device_message_sync", values, "device_id = ? and type = ?", new String[] {
						deviceId, String.valueOf(type) });
			} else {
				// On insert every column is written, so null arguments become NULL.
				values.put("type", type);
				values.put("device_id", deviceId);
				values.put("sync_message_id", syncMessageId);
				values.put("db_sync_message_id", dbSyncMessageId);
				values.put("sync_focus", syncFocus);

				// The result is the changed-row count for an update or the new row id for an
				// insert; both are positive on success, and -1 means failure.
				return db.insert("receiver_device_message_sync", null, values);
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	/**
	 * 수신자 등록 기기에 전달된 메시지 중 최근 동기화 시퀀스 아이디 구하기.
	 */
	public static String getLastMessageSyncId(Context context, String deviceId, int messageType) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		String tableName;
		try {
			// Type 1 maps to safe-return messages, 2 to share-location and 3 to emergency calls,
			// the same numbers the insert methods put into their sync ids. Any other type returns
			// null.
			switch (messageType) {
			case 1:
				tableName = "receiver_safe_return_message";
				break;

			case 2:
				tableName = "receiver_share_location_message";
				break;

			case 3:
				tableName = "receiver_emergency_call_message";
				break;

			default:
				logger.error("unknown message sync type.");
				return null;
			}

			// The newest row by seq gives the id. Example: device D1, type 3, seq 42 gives
			// D1_3_42.
			cursor = db.rawQuery("select seq from " + tableName + " where device_id = ? order by seq desc limit 1",
					new String[] { deviceId });

			if (cursor.moveToFirst()) {
				long seq = cursor.getLong(cursor.getColumnIndex("seq"));
				return deviceId + "_" + messageType + "_" + seq;
			}

			// No row for the device gives the empty string, which differs from the null returned
			// for an unknown type. Errors also give the empty string.
			return "";
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}

		return "";
	}

	/*** MQTT QOS 메시지 처리.***/

	public static long insertMessageDeliver(Context context, String topic, int qos, boolean retained, String message,
			int commandValue) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			ContentValues values = new ContentValues();
			// commandValue is stored in the type column, and reg_date is the insert time.
			values.put("type", commandValue);
			values.put("topic", topic);
			values.put("qos", qos);
			values.put("message", message);
			values.put("reg_date", System.currentTimeMillis());

			return db.insert("message_deliver", null, values);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int deleteMessageDeliver(Context context, long deliverSeq) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			// Removes one queued entry by seq and returns the number of rows removed.
			return db.delete("message_deliver", "seq = ?", new String[] { String.valueOf(deliverSeq) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int UpdataOldDeviceIdToNewdwviceId(Context context, String tempDeviceId, String _newDeviceId) {

		int count = 0;

		SQLiteDatabase db = getWritableDatabase(context);
		try {

			// Two value sets are needed because safe_area names its column deviceId, while the
			// message and record tables use device_id.
			ContentValues valuse = new ContentValues();
			valuse.put("device_id", _newDeviceId);

			ContentValues valuse_sinario = new ContentValues();
			valuse_sinario.put("deviceId", _newDeviceId);

			// Each table is updated separately without a transaction, so an exception returns -1
			// while earlier updates stay applied. receiver_device and receiver_device_message_sync
			// are not rewritten here.
			int result_emergency_call_message = db.update("receiver_emergency_call_message", valuse, " device_id =?",
					new String[] { tempDeviceId });
			int result_record_file = db.update("receiver_record_file", valuse, " device_id =?",
					new String[] { tempDeviceId });
			int result_safe_return_message = db.update("receiver_safe_return_message", valuse, " device_id =?",
					new String[] { tempDeviceId });
			int result_share_location_message = db.update("receiver_share_location_message", valuse, " device_id =?",
					new String[] { tempDeviceId });

			int result_safe_area = db.update("safe_area", valuse_sinario, " deviceId =?",
					new String[] { tempDeviceId });

			// Returns the total number of rows moved; for example 2 emergency, 0 record, 1
			// safe-return, 0 share and 3 safe-area rows give 6.
			count = result_emergency_call_message + result_record_file + result_safe_return_message
					+ result_share_location_message + result_safe_area;

		} catch (Exception e) {
			logger.error("", e);
			return -1;
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return count;

	}

	public static void updateReceviceDeviceLineNumber(Context context, FriendInfo friendInfo, String lineNumber) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("lineNumber", lineNumber);
			// Keyed by the FriendInfo's device id; the value is read back by populateFriendDevice.
			db.update("receiver_device", values, "device_id = ? ", new String[] { friendInfo.getDeviceId() });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
	}

	public static SQLiteDatabase getReadableDatabase(Context context) {
		// Each call builds a new SmartCityDatabaseHelper. The caller owns the returned handle and
		// must close it.
		return new SmartCityDatabaseHelper(context).getReadableDatabase();
	}

	public static SQLiteDatabase getWritableDatabase(Context context) {
		// Used by every query in this class, including the read-only ones.
		return new SmartCityDatabaseHelper(context).getWritableDatabase();
	}

	public static void exportDatabaseWithSelection(Context context) {
		// List of all database filenames
		// 내부 보안 저장소 / 핸드폰 본인 안드로이드 데이타 디렉토리 /databases/smartcity.db
		final String[] allDatabaseNames = { "smartcity.db", "messageMQ" };

		// Show AlertDialog to let user choose the database
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Both entries are database file names that the listener resolves with getDatabasePath
		// when one is tapped.
		builder.setTitle("Select Database to Backup");
		builder.setItems(allDatabaseNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String selectedDatabaseName = allDatabaseNames[which];

				try {
					// Get database file location and check existence
					File dbFile = context.getDatabasePath(selectedDatabaseName);
					// A missing file only shows a toast; nothing is written.
					if (!dbFile.exists() || !dbFile.isFile()) {
						getLogger().debug(">>>>> Database file does not exist: " + selectedDatabaseName);
						Toast.makeText(context, "Database file not found: " + selectedDatabaseName, Toast.LENGTH_LONG)
								.show();
						return;
					}

					// Setup backup directory path, creating it if necessary
					File backupDir = context.getExternalFilesDir("backup");
					// getExternalFilesDir returns null when shared storage is unavailable, and a
					// failed mkdirs also stops the export.
					if (backupDir == null || (!backupDir.exists() && !backupDir.mkdirs())) {
						getLogger().debug(">>>>> Failed to create backup directory");
						Toast.makeText(context, "Failed to create backup directory", Toast.LENGTH_LONG).show();
						return;
					}

					// Create backup file name with timestamp
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
					// Names follow <db>_<yyyyMMdd_HHmmss>_backup.db in the default locale, so a
					// second export of the same database within one second reuses and overwrites
					// that file.
					File backupFile = new File(backupDir, selectedDatabaseName + "_" + timeStamp + "_backup." + "db");

					// Perform the file copy operation
					try (FileChannel src = new FileInputStream(dbFile).getChannel();
							FileChannel dst = new FileOutputStream(backupFile).getChannel()) {
						// try-with-resources closes both channels even when the copy throws;
						// transferFrom copies from position 0 up to the source size.
						dst.transferFrom(src, 0, src.size());
					}

					getLogger().debug(">>>>> " + selectedDatabaseName + " DB exported to " + backupFile.getPath());
					Toast.makeText(context, "DB exported to " + backupFile.getPath(), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
					getLogger().error(">>>>> " + selectedDatabaseName + " Export failed: " + e.getMessage());
					Toast.makeText(context, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		// The dialog needs a Context that can host an AppCompat dialog, and the copy runs on the
		// main thread when an item is tapped.
		builder.create().show();

	}

	public static void deleteMQTTQueueTable(Context context) { // MQTT messageMQ DB 삭제
		SQLiteDatabase mDatabase = getWritableDatabase(context);
		try {
			// The MQTT queue lives in a separate database file named messageMQ. It is opened by
			// path with read-write access, and all MqMessageEntity rows are deleted. A missing
			// file is only logged.
			File mqttDatabase = context.getApplicationContext().getDatabasePath("messageMQ");
			if (mqttDatabase.exists()) {
				String path = mqttDatabase.getPath();
				mDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
				mDatabase.execSQL("DELETE FROM MqMessageEntity");
				getLogger().debug(">>>>>>>>>> MQTT DB MqMessageEntity 테이블 데이터 삭제 완료");
			} else {
				getLogger().debug(">>>>>>>>>> MQTT DB 파일이 존재하지 않음: " + mqttDatabase.getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().debug(">>>>>>>>>>>> deleteMQTTQueueTable error " + e.getMessage());
		} finally {
			SmartCityDatabaseHelper.close(mDatabase);
		}
	}

	/**
	 * 일정기간 메시지 처리되었을 경우 데이터 정리.
	 */
	public static int deleteExpiredDateMessageStore(Context context) {
		int deleteCount = 0;
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;

		try {
			// 한달 이전으로 설정
			Calendar cal = Calendar.getInstance();
			// The cutoff is one calendar month before now, in epoch milliseconds, and rows with
			// reg_date at or before it expire. Calendar clamps the day, so from the 31st of a
			// month whose previous month has 30 days the cutoff falls on the 30th.
			cal.add(Calendar.MONTH, -1);

			// 조건날짜 보다 오래된 데이터 삭제
			cursor = db.rawQuery("select * from message_store where reg_date <= ?",
					new String[] { String.valueOf(cal.getTime().getTime()) });

			int targetCount = cursor.getCount();

			while (cursor.moveToNext()) {
				// Rows are deleted one at a time by message_id. When two expired rows share an id,
				// the first delete removes both and the second adds 0, so deleteCount can be below
				// targetCount.
				deleteCount += db.delete("message_store", "message_id = ?",
						new String[] { cursor.getString(cursor.getColumnIndex("message_id")) });
			}

			logger.info("expired message store data >> delete >> " + deleteCount + "/" + targetCount);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}

		return deleteCount;
	}

	/**
	 * 메시지 처리기록 체크.
	 */
	public static boolean isProcessedMessageStore(Context context, String messageId) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select count(*) from message_store where message_id = ?", new String[] { messageId });
			cursor.moveToFirst();
			// Pairs with insertMessageStore to recognise messages already handled; an error reads
			// as not processed.
			return cursor.getInt(0) > 0;
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}
		return false;
	}

	/**
	 * 메시지 정상처리시 데이터 삽입.
	 */
	public static long insertMessageStore(Context context, String messageId) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("message_id", messageId);
			// reg_date is the value deleteExpiredDateMessageStore compares against its one-month
			// cutoff.
			values.put("reg_date", System.currentTimeMillis());

			return db.insert("message_store", null, values);
		} catch (Exception e) {
			logger.error("insertMessageStore error", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	public static long insertReceiverDevice(Context context, String deviceId, String nickname, String name,
			String model, String subProductId) {
		logger.debug(">>>>>>>>>>>>>>>>> insertReceiverDevice " + deviceId + ", nickname: " + nickname + ", name: "
				+ name + ", model: " + model + ", subId: " + subProductId);

		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("device_id", deviceId);
			values.put("nickname", nickname);
			values.put("name", name);
			values.put("model", model);
			// reg_date is set to now; del_date is left unset, so the device starts without a
			// soft-delete stamp.
			values.put("reg_date", System.currentTimeMillis());

			// sub_product_id is left out when null.
			if (subProductId != null) {
				values.put("sub_product_id", subProductId);
			}

			return db.insert("receiver_device", null, values);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	public static long insertUserDeviceLocationAlarm(Context context, long seq, long excuteDate, int dayOfWeek,
			String receiverList) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			// seq is supplied by the caller, not generated here, and every new alarm starts with
			// enabled set to 1.
			values.put("seq", seq);
			values.put("execute_date", excuteDate);
			values.put("day_of_week", dayOfWeek);
			values.put("receiver_list", receiverList);
			values.put("enabled", 1);

			return db.insert("user_device_location_alarm", null, values);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static ReceiverDeviceLocationAlarmActivity.LocationAlarmVo getUserDeviceLocationAlarm(Context context,
			long seq) {
		SQLiteDatabase db = getWritableDatabase(context);
		ReceiverDeviceLocationAlarmActivity.LocationAlarmVo vo = null;
		Cursor cursor = null;

		try {
			cursor = db.rawQuery("select * from user_device_location_alarm where seq = ?", new String[] { String
					.valueOf(seq) });

			if (cursor.moveToNext()) {
				GsonBuilder gsonBuilder = new GsonBuilder();
				// The Date adapter reads a JSON number as epoch milliseconds, for receiver entries
				// whose dates were stored that way.
				Gson gson = gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
					@Override
					public Date deserialize(JsonElement json, Type typeOfT,
							JsonDeserializationContext context) throws JsonParseException {
						return new Date(json.getAsJsonPrimitive().getAsLong());
					}

				}).create();

				vo = new ReceiverDeviceLocationAlarmActivity.LocationAlarmVo();
				vo.setSeq(cursor.getLong(cursor.getColumnIndex("seq")));
				vo.setExecuteDate(new Date(cursor.getLong(cursor.getColumnIndex("execute_date"))));
				vo.setDayOfWeek(cursor.getInt(cursor.getColumnIndex("day_of_week")));

				String tempReceiverList = cursor.getString(cursor.getColumnIndex("receiver_list"));
				// receiver_list is parsed as a JSON array of BaseReceiverVo. An unparsable value
				// throws, and because vo is already assigned, the catch path returns the partly
				// filled object.
				vo.setReceiverList(gson.fromJson(tempReceiverList, UserReceiverManageFragment.BaseReceiverVo[].class));

				return vo;
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}
		return vo;
	}

	public static int deleteAllUserDeviceLocationAlarm(Context context) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			return db.delete("user_device_location_alarm", null, null);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	public static int deleteUserDeviceLocationAlarm(Context context, long seq) {
		SQLiteDatabase db = getWritableDatabase(context);

		try {
			return db.delete("user_device_location_alarm", "seq = ?", new String[] { String.valueOf(seq) });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}

		return -1;
	}

	/*** 앱 잠금 / 파일 잠금 Tables ***/

	public static long insertAppLock(Context context, String packageName, String className, String label) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("package_name", packageName);
			// A null class name is stored as the empty string, and getAppLock turns an empty value
			// back into null, so null survives the round trip.
			values.put("class_name", className == null ? "" : className);
			values.put("label", label);
			values.put("reg_date", System.currentTimeMillis());

			return db.insert("app_lock", null, values);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static AppLockManager.LockedApp getAppLock(Context context, String packageName) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from app_lock where package_name = ?", new String[] { packageName });

			if (cursor.moveToNext()) {
				String className = cursor.getString(cursor.getColumnIndex("class_name"));
				// 빈 클래스명은 null 로 처리
				if (TextUtils.isEmpty(className)) {
					className = null;
				}
				String label = cursor.getString(cursor.getColumnIndex("label"));
				// Stored as an integer; only 1 counts as enabled.
				boolean fakeForceStopEnabled = cursor.getInt(cursor.getColumnIndex("fake_force_stop_enabled")) == 1;

				AppLockManager.LockedApp lockedApp = new AppLockManager.LockedApp(packageName, className);
				lockedApp.setLabel(label);
				lockedApp.setFakeForceStopEnabled(fakeForceStopEnabled);

				return lockedApp;
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}
		return null;
	}

	/**
	 * enabled / fakeForceStop 중 null 이 아닌 항목의 컬럼을 value 로 갱신.
	 */
	public static long updateAppLock(Context context, String packageName, Boolean enabled, Boolean fakeForceStop,
			boolean value) {
		// With both selectors null there is nothing to update, so -1 returns before the database
		// is opened.
		if (enabled == null && fakeForceStop == null) {
			return -1;
		}

		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			// The Boolean selectors only choose columns; their own values are ignored, and every
			// chosen column receives value. Example: enabled TRUE, fakeForceStop null, value false
			// writes enabled = false only.
			if (enabled != null) {
				values.put("enabled", value);
			}
			if (fakeForceStop != null) {
				values.put("fake_force_stop_enabled", value);
			}

			return db.update("app_lock", values, "package_name = ? ", new String[] { packageName });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int deleteAppLock(Context context, String packageName) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			return db.delete("app_lock", "package_name = ?", new String[] { packageName });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static long insertFileLockMetadata(Context context, String uid, String type, String path, String name,
			String alias, byte[] iv, byte[] thumbnail) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("uid", uid);
			values.put("name", name);
			// iv is always written, while type, alias and thumbnail are left out when null.
			values.put("iv", iv);
			values.put("path", path);
			if (type != null) {
				values.put("type", type);
			}
			if (alias != null) {
				values.put("alias", alias);
			}
			if (thumbnail != null) {
				values.put("thumbnail", thumbnail);
			}
			values.put("reg_date", System.currentTimeMillis());

			return db.insert("file_lock_meta", null, values);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static FileLockMetadata getFileLockMetadata(Context context, String uid) {
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from file_lock_meta where uid = ?", new String[] { uid });

			if (cursor.moveToNext()) {
				// Optional columns are checked with isNull, so an absent type, alias or thumbnail
				// comes back as null. The first row with the uid is used.
				return FileLockMetadata.builder().uid(uid)
						.path(cursor.getString(cursor.getColumnIndex("path")))
						.name(cursor.getString(cursor.getColumnIndex("name")))
						.iv(cursor.getBlob(cursor.getColumnIndex("iv")))
						.type(cursor.isNull(cursor.getColumnIndex("type")) ? null
								: cursor.getString(cursor.getColumnIndex("type")))
						.alias(cursor.isNull(cursor.getColumnIndex("alias")) ? null
								: cursor.getString(cursor.getColumnIndex("alias")))
						.thumbnail(cursor.isNull(cursor.getColumnIndex("thumbnail")) ? null
								: cursor.getBlob(cursor.getColumnIndex("thumbnail")))
						.build();
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(cursor);
			SmartCityDatabaseHelper.close(db);
		}
		return null;
	}

	public static int updateFileLockMetadata(Context context, String uid, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			// The caller supplies the column set; an empty ContentValues is rejected by
			// SQLiteDatabase.update and ends as -1.
			return db.update("file_lock_meta", values, "uid = ?", new String[] { uid });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	public static int deleteFileLockMetadata(Context context, String uid) {
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			// Removes the metadata row for one uid and returns the count removed.
			return db.delete("file_lock_meta", "uid = ?", new String[] { uid });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			SmartCityDatabaseHelper.close(db);
		}
		return -1;
	}

	/**
	 * Copies every receiver_device column into the given FriendInfo and returns the same object,
	 * so callers may pass a fresh or an existing instance. Integer flags become booleans only when
	 * equal to 1.
	 */
	private static FriendInfo populateFriendDevice(FriendInfo friendinfo, Cursor cursor) {
		friendinfo.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
		friendinfo.setReceiverId(cursor.getString(cursor.getColumnIndex("receiver_id")));
		friendinfo.setMarkerColor(cursor.getInt(cursor.getColumnIndex("markerColor")));
		friendinfo.setProfileImagePath(cursor.getString(cursor.getColumnIndex("profile_image_path")));
		friendinfo.setProfileThumbnailImagePath(cursor.getString(cursor
				.getColumnIndex("profile_thumbnail_image_path")));

		friendinfo.setAddr(cursor.getString(cursor.getColumnIndex("addr")));
		friendinfo.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
		friendinfo.setName(cursor.getString(cursor.getColumnIndex("name")));
		friendinfo.setModel(cursor.getString(cursor.getColumnIndex("model")));
		friendinfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
		friendinfo.setTime(cursor.getLong(cursor.getColumnIndex("location_update_date")));
		friendinfo.setRegDate(cursor.getLong(cursor.getColumnIndex("reg_date")));
		int myTrack = cursor.getInt(cursor.getColumnIndex("share_tracking"));
		friendinfo.setMyShareTracking((myTrack == 1 ? true : false));
		friendinfo.setMyLocationShare((cursor.getInt(cursor.getColumnIndex("location_share")) == 1));
		friendinfo.setFriendState(cursor.getInt(cursor.getColumnIndex("friend_state")));
		friendinfo.setSafeAreaConnect(cursor.getInt(cursor.getColumnIndex("safe_area_connect")));

		String temp_latitude = cursor.getString(cursor.getColumnIndex("latitude"));
		String temp_lontitue = cursor.getString(cursor.getColumnIndex("longitude"));

		// Latitude and longitude are read as text, and an empty or null value becomes 0, so a
		// device without a position sits at LatLng(0, 0). Example: text 37.5 parses to 37.5.
		double latitude = (!TextUtils.isEmpty(temp_latitude) ? Double.parseDouble(temp_latitude) : 0);
		double longitude = (!TextUtils.isEmpty(temp_lontitue) ? Double.parseDouble(temp_lontitue) : 0);

		friendinfo.setLocation(new LatLng(latitude, longitude));
		friendinfo.setSortOrder(cursor.getInt(cursor.getColumnIndex("sort_order")));
		friendinfo.setShowInMap(cursor.getInt(cursor.getColumnIndex("show_in_map")) == 1);
		friendinfo.setPathShare(cursor.getInt(cursor.getColumnIndex("path_share")) == 1);

		// lineNumber is the value written by updateReceviceDeviceLineNumber.
		friendinfo.setLineNumber(cursor.getString(cursor.getColumnIndex("lineNumber")));
		friendinfo.setStatusCode(cursor.getInt(cursor.getColumnIndex("status_code")));

		return friendinfo;
	}
}
