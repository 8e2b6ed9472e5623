/*
 * Creates and migrates the app's SQLite database file "smartcity.db" through Android's
 * SQLiteOpenHelper, using the table-name constants it inherits. For a new file the helper calls
 * onCreate, which builds every table in its latest form in one pass. For a file whose stored
 * version is below the constructor's version, the helper calls onUpgrade, which applies each
 * missing schema step in turn. Version numbers are enum ordinals, so onCreate and the chain of
 * onUpgrade steps must end in the same schema. The two static close methods let callers release a
 * cursor or database without null checks or exception handling.
 */
package com.lanravex.android.emergency.http.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.log4j.Logger;

public class SmartCityDatabaseHelper extends BaseDatabaseHelper {
	/**
	 * Static log4j logger shared by all instances; used only for the banner lines and for errors
	 * caught inside the upgrade transactions.
	 */
	private static final Logger log = Logger.getLogger(SmartCityDatabaseHelper.class);
	
	/**
	 * Null-safe close for cursors. Any exception from close() is swallowed, so callers can use
	 * this in a finally block without a nested try.
	 */
	public static void close(Cursor cursor) {
		if(cursor != null) {
			try { cursor.close(); } catch(Exception e) {}
		}
	}

	/**
	 * Null-safe close for a database handle, with the same swallow-all behaviour as the cursor
	 * overload.
	 */
	public static void close(SQLiteDatabase db) {
		if(db != null) {
			try { db.close(); } catch(Exception e) {}
		}
	}
	
	
	
	/**
	 * Per-instance flag set on the first onCreate call and never reset. A second onCreate on the
	 * same helper object only logs a warning and creates nothing.
	 */
	private boolean databaseCreated;

	public SmartCityDatabaseHelper(Context _context) {
		
		// The schema version is the ordinal of V_1_3_5. Counting from V_1_0_0 = 0, with no V_1_1_8
		// constant, V_1_1_9 is 18 and V_1_3_5 is 34. New constants must be appended at the end of
		// the enum: inserting or reordering one shifts every later ordinal and changes the
		// versions compared in onUpgrade. A null factory selects the default cursor factory.
		super(_context, "smartcity.db", null, DatabaseVersion.V_1_3_5.ordinal());
	}

	/**
	 * Builds the current schema directly and never runs the upgrade steps, so every column added
	 * in onUpgrade must also appear in the matching CREATE TABLE here. Otherwise new installs and
	 * upgraded installs end up with different tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		if(databaseCreated) {
			log.warn("DatabaseManager already been created.");
		} else {
			databaseCreated = true;
			log.info("################################################################");
			log.info("######################### DB onCreate ##########################");
			// This logs the version stored in the file. The helper writes the new version only
			// after onCreate returns, so the value logged is the one the file had before creation.
			log.info("## version = "+db.getVersion());
			log.info("################################################################");
			
			// The seq key is AUTOINCREMENT, so a deleted seq is never handed out again for this
			// table.
			String query = " CREATE TABLE "+ TABLE_USER_DESTINATION +" "
					      + " ("
					      + "  seq INTEGER PRIMARY KEY AUTOINCREMENT, "
					      + "  alias TEXT NOT NULL, "
					      + "  address TEXT NOT NULL, "
					      + "  latitude REAL NOT NULL, "
					      + "  longitude REAL NOT NULL "
					      + "  ) ";
			db.execSQL(query);
			
			query = " CREATE TABLE "+ TABLE_USER_CONTROL_LOG +" "
					      + " ("
					      + "  seq INTEGER PRIMARY KEY AUTOINCREMENT, "
					      + "  proc_user_id TEXT NOT NULL, "
					      + "  video INTEGER NOT NULL DEFAULT 0, "
					      + "  audio INTEGER NOT NULL DEFAULT 0, "
					      + "  start_date INTEGER NOT NULL, "
					      + "  end_date INTEGER NULL "
					      + "  ) ";
			db.execSQL(query);
			
			// Unlike most tables here, seq is a plain INTEGER PRIMARY KEY without AUTOINCREMENT.
			// An insert can supply the id itself, and SQLite may reuse the id of a deleted highest
			// row.
			query = " CREATE TABLE "+TABLE_USER_DEVICE_LOCATION_ALARM +" "
			      + " ( "
			      + "  seq INTEGER PRIMARY KEY NOT NULL, "
			      + "  execute_date INTEGER NOT NULL, "
			      + "  day_of_week INTEGER NOT NULL, "
			      + "  receiver_list TEXT NULL, "
			      + "  enabled INTEGER NOT NULL "
			      + "  ) ";
			db.execSQL(query);
			
			
			// Keyed by the text device_id. This column list is the sum of many later ALTER TABLE
			// steps in onUpgrade, such as status_code, path_share, lineNumber, sort_order and
			// show_in_map, so it must stay in step with them.
			query = " CREATE TABLE "+ TABLE_RECEIVER_DEVICE +" "
					+ " ("
					+ "  device_id TEXT PRIMARY KEY NOT NULL, "
					+ "  receiver_id TEXT  NULL, "
					+ "  nickname TEXT NULL, "
					+ "  name TEXT NOT NULL, "
					+ "  model TEXT NOT NULL, "
					+ "  type INTEGER NOT NULL DEFAULT 1, "
					+ "  profile_image_path TEXT NULL, "
					+ "  profile_thumbnail_image_path TEXT NULL, "
					+ "  reg_date INTEGER NOT NULL, "
					+ "  del_date INTEGER NULL, "
					+ "  sub_product_id TEXT NULL, "
					+ "  addr TEXT  NULL, "
					+ "  latitude TEXT  NULL, "
					+ "  longitude TEXT  NULL, "
					+ "  location_update_date INTEGER  NULL, "
					+ "  markerColor INTEGER  NULL, "
					+ "  share_tracking INTEGER NOT NULL DEFAULT 1, "
					+ "  location_share INTEGER NOT NULL DEFAULT 1, "
					+ "  path_share INTEGER NOT NULL DEFAULT 0, "
					+ "  friend_state INTEGER NOT NULL DEFAULT 0 , "
					+ "  safe_area_connect INTEGER NOT NULL DEFAULT 0, "
					+ "  sort_order INTEGER , "
					+ "  show_in_map INTEGER NOT NULL DEFAULT 0, "
					+ "  lineNumber TEXT,"
					+ "status_code INTEGER NOT NULL DEFAULT 1 "
					+ "  ) ";
			db.execSQL(query);
			
			// The composite key allows one sync row per (device_id, type) pair. A plain insert of
			// an existing pair violates the key.
			query = " CREATE TABLE "+ TABLE_RECEIVER_DEVICE_MESSAGE_SYNC + " "
					+ " ("
					+ "  device_id TEXT NOT NULL, "
					+ "  type INTEGER NOT NULL, "
					+ "  sync_message_id TEXT NOT NULL, "
					+ "  db_sync_message_id TEXT NOT NULL, "
					+ "  sync_focus INTEGER NOT NULL DEFAULT 0, "
					+ "  reg_date INTEGER NOT NULL, "
					+ "  PRIMARY KEY (device_id, type) "
					+ "  ) ";
			db.execSQL(query);
			
			query = " CREATE TABLE "+ TABLE_RECEIVER_SAFE_RETURN_MESSAGE + " "
					+ " ( "
					+ "  seq INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "  device_id TEXT NOT NULL, "
					+ "  session_id TEXT NOT NULL, "
					+ "  identity INTEGER NOT NULL, "
					+ "  type INTEGER NOT NULL, "
					+ "  provider INTEGER NOT NULL, "
					+ "  start_loc_latitude REAL NULL, "
					+ "  start_loc_longitude REAL NULL, "
					+ "  start_loc_address TEXT NULL, "
					+ "  start_loc_accuracy REAL NULL, "
					+ "  current_loc_latitude REAL NULL, "
					+ "  current_loc_longitude REAL NULL, "
					+ "  current_loc_address TEXT NULL, "
					+ "  current_loc_accuracy REAL NULL, "
					+ "  dest_loc_latitude REAL NULL, "
					+ "  dest_loc_longitude REAL NULL, "
					+ "  dest_loc_address TEXT NULL, "
					+ "  dest_loc_accuracy REAL NULL, "
					+ "  start_timestamp INTEGER NOT NULL, "
					+ "  duration INTEGER NOT NULL, "
					+ "  show INTEGER NOT NULL DEFAULT 1"
					+ " ) ";
			db.execSQL(query);
			// Three lookup indexes on device_id, session_id and identity, created right after the
			// table they index.
			db.execSQL("CREATE INDEX idx_"+TABLE_RECEIVER_SAFE_RETURN_MESSAGE+"_device_id ON "+TABLE_RECEIVER_SAFE_RETURN_MESSAGE+" (device_id)");
			db.execSQL("CREATE INDEX idx_"+TABLE_RECEIVER_SAFE_RETURN_MESSAGE+"_session_id ON "+TABLE_RECEIVER_SAFE_RETURN_MESSAGE+" (session_id)");
			db.execSQL("CREATE INDEX idx_"+TABLE_RECEIVER_SAFE_RETURN_MESSAGE+"_identity ON "+TABLE_RECEIVER_SAFE_RETURN_MESSAGE+" (identity)");
			
			// Same layout as the safe-return table minus the dest_loc_* columns, with the same
			// three indexes.
			query = " CREATE TABLE "+ TABLE_RECEIVER_SHARE_LOCATION_MESSAGE + " "
					+ " ( "
					+ "  seq INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "  device_id TEXT NOT NULL, "
					+ "  session_id TEXT NOT NULL, "
					+ "  identity INTEGER NOT NULL, "
					+ "  type INTEGER NOT NULL, "
					+ "  provider INTEGER NOT NULL, "
					+ "  start_loc_latitude REAL NULL, "
					+ "  start_loc_longitude REAL NULL, "
					+ "  start_loc_address TEXT NULL, "
					+ "  start_loc_accuracy REAL NULL, "
					+ "  current_loc_latitude REAL NULL, "
					+ "  current_loc_longitude REAL NULL, "
					+ "  current_loc_address TEXT NULL, "
					+ "  current_loc_accuracy REAL NULL, "
					+ "  start_timestamp INTEGER NOT NULL, "
					+ "  duration INTEGER NOT NULL, "
					+ "  show INTEGER NOT NULL DEFAULT 1"
					+ " ) ";
			db.execSQL(query);
			db.execSQL("CREATE INDEX idx_"+TABLE_RECEIVER_SHARE_LOCATION_MESSAGE+"_device_id ON "+TABLE_RECEIVER_SHARE_LOCATION_MESSAGE+" (device_id)");
			db.execSQL("CREATE INDEX idx_"+TABLE_RECEIVER_SHARE_LOCATION_MESSAGE+"_session_id ON "+TABLE_RECEIVER_SHARE_LOCATION_MESSAGE+" (session_id)");
			db.execSQL("CREATE INDEX idx_"+TABLE_RECEIVER_SHARE_LOCATION_MESSAGE+"_identity ON "+TABLE_RECEIVER_SHARE_LOCATION_MESSAGE+" (identity)");
			
			// Indexed on device_id, uid and cmd. uid is NOT NULL here, while a table built through
			// the upgrade path got uid by ALTER TABLE.
			query = " CREATE TABLE "+ TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE + " "
					+ " ( "
					+ "  seq INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "  device_id TEXT NOT NULL, "
					+ "  cmd INTEGER NOT NULL, "
					+ "  uid TEXT NOT NULL, "
					+ "  data TEXT NOT NULL "
					+ "  ) ";
			db.execSQL(query);
			db.execSQL("CREATE INDEX idx_"+TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE+"_device_id ON "+TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE+" (device_id)");
			db.execSQL("CREATE INDEX idx_"+TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE+"_uid ON "+TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE+" (uid)");
			db.execSQL("CREATE INDEX idx_"+TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE+"_cmd ON "+TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE+" (cmd)");
			
			// The uid and type columns are part of the initial definition here. The same full
			// definition is used by the V_1_1_4 upgrade block.
			query = " CREATE TABLE "+TABLE_RECEIVER_RECORD_FILE +" "
					+ " ( "
					+ "  seq INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "  device_id TEXT NOT NULL, "
					+ "  stream_id TEXT NOT NULL, "
					+ "  media_seq INTEGER NOT NULL, "
					+ "  media_uri TEXT NOT NULL, "
					+ "  real_path TEXT NULL, "
					+ "  reg_date INTEGER NOT NULL, "
					+ "  uid TEXT NULL, "
					+ "  type INTEGER NOT NULL DEFAULT 0 "
					+ "  ) ";
			db.execSQL(query);
			
			// With message_id as the primary key, inserting the same id twice fails. This lets the
			// table detect a message that was already seen.
			query = " CREATE TABLE "+TABLE_MESSAGE_STORE+" "
					+ " ( "
					+ "  message_id TEXT PRIMARY KEY NOT NULL, "
					+ "  reg_date INTEGER NOT NULL "
					+ "  ) ";
			db.execSQL(query);
			
			// expire_date defaults to 0 when an insert omits it. The same definition is recreated
			// by the V_1_1_0 upgrade block.
			query = " CREATE TABLE "+TABLE_MESSAGE_DELIVER+" "
					+ " ( "
					+ "  seq INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "  type INTEGER NOT NULL DEFAULT 0, "
					+ "  topic TEXT NOT NULL, "
					+ "  qos INTEGER NOT NULL, "
					+ "  message TEXT NOT NULL, "
					+ "  reg_date INTEGER NOT NULL, "
					+ "  expire_date INTEGER NOT NULL DEFAULT 0 "
					+ "  ) ";
			db.execSQL(query);
			
			// IF NOT EXISTS matches the identical statement in the V_1_1_7 upgrade block, so
			// running either one over an existing table is harmless.
			query = " CREATE TABLE IF NOT EXISTS " + TABLE_USAGE_STATS + " "
					+ " ( "
					+ "  date TEXT NOT NULL, "
					+ "  device_type INTEGER NOT NULL, "
					+ "  work_type TEXT NOT NULL, "
					+ "  start_time TEXT NOT NULL, "
					+ "  end_time TEXT NOT NULL, "
					+ "  available_time INTEGER NOT NULL DEFAULT 0, "
					+ "  use_time INTEGER NOT NULL DEFAULT 0, "
					+ "  additional_time INTEGER NOT NULL DEFAULT 0, "
					+ "  modified INTEGER NOT NULL, "
					+ "  PRIMARY KEY (date, device_type) "
					+ "  ) ";
			db.execSQL(query);
			
			query = " CREATE TABLE IF NOT EXISTS " + TABLE_USAGE_STATS_APP + " "
					+ " ( "
					+ "  date TEXT NOT NULL, "
					+ "  package_name TEXT NOT NULL, "
					+ "  use_time INTEGER NOT NULL DEFAULT 0, "
					+ "  modified INTEGER NOT NULL, "
					+ "  PRIMARY KEY (date, package_name) "
					+ "  ) ";
			db.execSQL(query);

			// The composite key (package_name, class_name) allows several rows per package as long
			// as class_name differs.
			query = " CREATE TABLE "+TABLE_APP_LOCK+" "
					+ " ( "
					+ "  package_name TEXT NOT NULL, "
					+ "  class_name TEXT NOT NULL DEFAULT '', "
					+ "  label TEXT NOT NULL, "
					+ "  enabled INTEGER NOT NULL DEFAULT 1, "
					+ "  fake_force_stop_enabled INTEGER NOT NULL DEFAULT 0, "
					+ "  reg_date INTEGER NOT NULL, "
					+ "  PRIMARY KEY (package_name, class_name) "
					+ "  ) ";
			db.execSQL(query);
			
			// iv is a required BLOB and thumbnail an optional one. A secondary index on type is
			// created next.
			query = " CREATE TABLE "+TABLE_FILE_LOCK_META+" " 
					+ "( " 
					+ " uid TEXT NOT NULL, "
					+ " type TEXT NULL, " 
					+ " name TEXT NOT NULL, " 
					+ " path TEXT NOT NULL, " 
					+ " alias TEXT NULL, " 
					+ " iv BLOB NOT NULL, " 
					+ " thumbnail BLOB NULL, " 
					+ " reg_date INTEGER NOT NULL, " 
					+ " PRIMARY KEY (uid) " 
					+ ") ";
			db.execSQL(query);
			db.execSQL("CREATE INDEX idx_" + TABLE_FILE_LOCK_META + "_type ON " + TABLE_FILE_LOCK_META + " (type)");
			
			// Keyed by uid. The identical statement appears in the V_1_2_7 upgrade block.
			query = " CREATE TABLE " + TABLE_SAFE_AREA + " "
					+ " ( "
					+ "  deviceId TEXT NOT NULL, "
					+ "  name TEXT NOT NULL, "
					+ "  uid TEXT NOT NULL, "
					+ "  area_id TEXT NULL, "
					+ "  area_name TEXT NOT NULL, "
					+ "  area_addr TEXT NOT NULL, "
					+ "  area_radius INTEGER  NULL, "
					+ "  coordinates TEXT NULL, "
					+ "  selected INTEGER  NOT NULL, "
					+ "  add_type TEXT NOT NULL, "
					+ "  center_lat TEXT  NULL, "
					+ "  center_lon TEXT  NULL, "
					+ "  reg_date INTEGER NOT NULL, "
					+ "  PRIMARY KEY (uid) "
					+ "  ) ";
			db.execSQL(query);
		}
	}

	/**
	 * Blocks run from the newest version down to the oldest, each guarded by oldVersion < step.
	 * One call therefore applies every step the file is missing. Example: oldVersion 31 (V_1_3_2)
	 * runs the V_1_3_5 (34), V_1_3_4 (33) and V_1_3_3 (32) blocks, then skips V_1_3_2 because 31 <
	 * 31 is false. A new schema change needs a guarded block here and the same change in onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log.info("################################################################");
		log.info("########################## DB Upgrade ##########################");
		log.info("################################################################");
		log.info("## onUpgrade oldVersion:"+oldVersion+" newVersion:"+newVersion);
		log.info("################################################################");
		
		// 버전에 따른 데이터베이스 업데이트
		
		//V_1_3_5 버전
		if (oldVersion < DatabaseVersion.V_1_3_5.ordinal()) {
			// SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given.
			// Existing rows therefore read status_code as 1.
			String query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "status_code INTEGER NOT NULL DEFAULT 1";
			db.execSQL(query);
		}

		if (oldVersion < DatabaseVersion.V_1_3_4.ordinal()) {
			//path_share 추가
			String query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "path_share INTEGER NOT NULL DEFAULT 0";
			// Existing devices get path_share 0, matching the default in onCreate.
			db.execSQL(query);
		}

		if (oldVersion < DatabaseVersion.V_1_3_3.ordinal()) {
			//lineNumber 추가
			String query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "lineNumber TEXT ";
			db.execSQL(query);
		}


		if (oldVersion < DatabaseVersion.V_1_3_2.ordinal()) {
			//지도표시순서, 지도표시여부
			String query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "sort_order INTEGER ";
			// sort_order has no default, so existing rows hold NULL until the app sets it.
			// show_in_map starts at 0.
			db.execSQL(query);
			query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "show_in_map INTEGER NOT NULL DEFAULT 0";
			db.execSQL(query);
		}

		if (oldVersion < DatabaseVersion.V_1_3_1.ordinal()) {
			// Both location-message tables gain show with default 1, so rows stored before the
			// upgrade stay visible by that flag.
			String query = "ALTER TABLE " + TABLE_RECEIVER_SHARE_LOCATION_MESSAGE + " ADD COLUMN " + "show INTEGER NOT NULL DEFAULT 1";
			db.execSQL(query);
			query = "ALTER TABLE " + TABLE_RECEIVER_SAFE_RETURN_MESSAGE + " ADD COLUMN " + "show INTEGER NOT NULL DEFAULT 1";
			db.execSQL(query);
		}

		if (oldVersion < DatabaseVersion.V_1_3_0.ordinal()) {
			//기기 타입 구분 추가
			String query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "type INTEGER NOT NULL DEFAULT 1";
			// type defaults to 1 for every existing receiver_device row, the same default onCreate
			// uses.
			db.execSQL(query);
		}

		// 버전 1_2_9 일 경우 추가 되었음.
		if (oldVersion < DatabaseVersion.V_1_2_9.ordinal()) {
			String query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "safe_area_connect INTEGER NOT NULL DEFAULT 0";
			db.execSQL(query);
		}


		// Plain CREATE TABLE without IF NOT EXISTS: it runs only for oldVersion below 26
		// (V_1_2_7), and in this class only this block creates safe_area on the upgrade path.
		// V_1_2_8 has no block, so nothing changes between 27 and 28.
		if (oldVersion < DatabaseVersion.V_1_2_7.ordinal()) {
			String query = " CREATE TABLE " + TABLE_SAFE_AREA + " "
					+ " ( "
					+ "  deviceId TEXT NOT NULL, "
					+ "  name TEXT NOT NULL, "
					+ "  uid TEXT NOT NULL, "
					+ "  area_id TEXT NULL, "
					+ "  area_name TEXT NOT NULL, "
					+ "  area_addr TEXT NOT NULL, "
					+ "  area_radius INTEGER  NULL, "
					+ "  coordinates TEXT NULL, "
					+ "  selected INTEGER  NOT NULL, "
					+ "  add_type TEXT NOT NULL, "
					+ "  center_lat TEXT  NULL, "
					+ "  center_lon TEXT  NULL, "
					+ "  reg_date INTEGER NOT NULL, "
					+ "  PRIMARY KEY (uid) "
					+ "  ) ";
			db.execSQL(query);
		}

		if (oldVersion < DatabaseVersion.V_1_2_6.ordinal()) {
			//위치 정보 활성화 여부 추가
			String query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "location_share INTEGER NOT NULL DEFAULT 1";
			db.execSQL(query);
		}

		if (oldVersion < DatabaseVersion.V_1_2_5.ordinal()) {
			//친구 상태 추가
			String query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "friend_state INTEGER NOT NULL DEFAULT 0";
			db.execSQL(query);
		}

		if (oldVersion < DatabaseVersion.V_1_2_4.ordinal()) {
			//Receiver ID 추가
			String query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "receiver_id TEXT  NULL";
			db.execSQL(query);
		}

		if (oldVersion < DatabaseVersion.V_1_2_3.ordinal()) {
			//위치 경로 공유 여부 추가
			String query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "share_tracking INTEGER NOT NULL DEFAULT 1";
			db.execSQL(query);
		}

		if (oldVersion < DatabaseVersion.V_1_2_2.ordinal()) {
			//위치 정보 추가 
			String query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "addr TEXT  NULL";
			db.execSQL(query);
			
			query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "latitude TEXT  NULL";
			db.execSQL(query);
			
			query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "longitude TEXT  NULL";
			db.execSQL(query);
			
			query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "location_update_date INTEGER  NULL";
			db.execSQL(query);
		}
		
		if (oldVersion < DatabaseVersion.V_1_2_1.ordinal()) {
			// 색상 정보 추가
			String query = "ALTER TABLE " + TABLE_RECEIVER_DEVICE + " ADD COLUMN " + "markerColor INTEGER  NULL";
			db.execSQL(query);
		}
		
		// Creates the app-lock and file-lock tables with the same definitions and index as
		// onCreate, for files older than ordinal 19.
		if (oldVersion < DatabaseVersion.V_1_2_0.ordinal()) {
			// V_1_2_0 추가
			
			// App Lock
			String query = " CREATE TABLE " + TABLE_APP_LOCK + " "
					+ " ( "
					+ "  package_name TEXT NOT NULL, "
					+ "  class_name TEXT NOT NULL DEFAULT '', "
					+ "  label TEXT NOT NULL, "
					+ "  enabled INTEGER NOT NULL DEFAULT 1, "
					+ "  fake_force_stop_enabled INTEGER NOT NULL DEFAULT 0, "
					+ "  reg_date INTEGER NOT NULL, "
					+ "  PRIMARY KEY (package_name, class_name) "
					+ "  ) ";
			db.execSQL(query);
			
			query = " CREATE TABLE "+TABLE_FILE_LOCK_META+" " 
					+ "( " 
					+ " uid TEXT NOT NULL, "
					+ " type TEXT NULL, " 
					+ " name TEXT NOT NULL, " 
					+ " path TEXT NOT NULL, " 
					+ " alias TEXT NULL, " 
					+ " iv BLOB NOT NULL, " 
					+ " thumbnail BLOB NULL, " 
					+ " reg_date INTEGER NOT NULL, " 
					+ " PRIMARY KEY (uid) " 
					+ ") ";
			db.execSQL(query);
			db.execSQL("CREATE INDEX idx_" + TABLE_FILE_LOCK_META + "_type ON " + TABLE_FILE_LOCK_META + " (type)");
		}
		
		// The lower bound is required. For oldVersion below 14, the V_1_1_4 block further down
		// creates receiver_record_file with uid and type already present, and adding them here too
		// would fail as duplicate columns. Example: oldVersion 15 adds both columns here, while
		// oldVersion 12 skips this block and gets the full table later.
		if (oldVersion >= DatabaseVersion.V_1_1_4.ordinal() && oldVersion < DatabaseVersion.V_1_1_9.ordinal()) {
			// V_1_1_9 추가
			String query = "ALTER TABLE " + TABLE_RECEIVER_RECORD_FILE + " ADD COLUMN " + "uid TEXT NULL";
			db.execSQL(query);
			
			query = "ALTER TABLE " + TABLE_RECEIVER_RECORD_FILE + " ADD COLUMN " + "type INTEGER NOT NULL DEFAULT 0";
			db.execSQL(query);
		}
		
		if (oldVersion < DatabaseVersion.V_1_1_7.ordinal()) {
			// V_1_1_7 추가
			
			// 사용시간 통계
			String query = " CREATE TABLE IF NOT EXISTS " + TABLE_USAGE_STATS + " "
					+ " ( "
					+ "  date TEXT NOT NULL, "
					+ "  device_type INTEGER NOT NULL, "
					+ "  work_type TEXT NOT NULL, "
					+ "  start_time TEXT NOT NULL, "
					+ "  end_time TEXT NOT NULL, "
					+ "  available_time INTEGER NOT NULL DEFAULT 0, "
					+ "  use_time INTEGER NOT NULL DEFAULT 0, "
					+ "  additional_time INTEGER NOT NULL DEFAULT 0, "
					+ "  modified INTEGER NOT NULL, "
					+ "  PRIMARY KEY (date, device_type) "
					+ "  ) ";
			db.execSQL(query);
			
			// 어플리케이션 사용 시간 통계
			query = " CREATE TABLE IF NOT EXISTS " + TABLE_USAGE_STATS_APP + " "
					+ " ( "
					+ "  date TEXT NOT NULL, "
					+ "  package_name TEXT NOT NULL, "
					+ "  use_time INTEGER NOT NULL DEFAULT 0, "
					+ "  modified INTEGER NOT NULL, "
					+ "  PRIMARY KEY (date, package_name) "
					+ "  ) ";
			db.execSQL(query);
		}
		
		if (oldVersion < DatabaseVersion.V_1_1_5.ordinal()) {
			// 서브 상품 ID 추가
			String query = "ALTER TABLE "+TABLE_RECEIVER_DEVICE+" ADD COLUMN " +"sub_product_id TEXT NULL";
			db.execSQL(query);
			
			query = " CREATE TABLE "+TABLE_USER_DEVICE_LOCATION_ALARM +" "
				      + " ( "
				      + "  seq INTEGER PRIMARY KEY NOT NULL, "
				      + "  execute_date INTEGER NOT NULL, "
				      + "  day_of_week INTEGER NOT NULL, "
				      + "  receiver_list TEXT NULL, "
				      + "  enabled INTEGER NOT NULL "
				      + "  ) ";
			db.execSQL(query);
		}
		
		if(oldVersion < DatabaseVersion.V_1_1_4.ordinal()) {
			// Also creates indexes on device_id and stream_id, which the onCreate definition of
			// this table does not add.
			String query = " CREATE TABLE "+TABLE_RECEIVER_RECORD_FILE +" "
					+ " ( "
					+ "  seq INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "  device_id TEXT NOT NULL, "
					+ "  stream_id TEXT NOT NULL, "
					+ "  media_seq INTEGER NOT NULL, "
					+ "  media_uri TEXT NOT NULL, "
					+ "  real_path TEXT NULL, "
					+ "  reg_date INTEGER NOT NULL, "
					+ "  uid TEXT NULL, "
					+ "  type INTEGER NOT NULL DEFAULT 0 "
					+ "  ) ";
			db.execSQL(query);
			db.execSQL("CREATE INDEX idx_"+TABLE_RECEIVER_RECORD_FILE+"_device_id ON "+TABLE_RECEIVER_RECORD_FILE+" (device_id)");
			db.execSQL("CREATE INDEX idx_"+TABLE_RECEIVER_RECORD_FILE+"_stream_id ON "+TABLE_RECEIVER_RECORD_FILE+" (stream_id)");
		}
		
		//1_1_3
		if(oldVersion < DatabaseVersion.V_1_1_3.ordinal()) {
			// The two profile columns are added inside their own transaction. On failure the
			// exception is logged instead of propagating, and setTransactionSuccessful is skipped,
			// so this transaction is not committed.
			try {
				db.beginTransaction();
				String query = "ALTER TABLE "+TABLE_RECEIVER_DEVICE+" ADD COLUMN " +"profile_image_path TEXT NULL";
				db.execSQL(query);
				query = "ALTER TABLE "+TABLE_RECEIVER_DEVICE+" ADD COLUMN "+ "profile_thumbnail_image_path TEXT NULL";
				db.execSQL(query);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				log.error("", e);
			} finally {
				db.endTransaction();
			}
		} 
		if(oldVersion < DatabaseVersion.V_1_1_0.ordinal()) {
			try {
				db.beginTransaction();
				// Dropping and recreating message_deliver discards every queued row. DROP TABLE
				// has no IF EXISTS, so a missing table throws, and the catch only logs that.
				String query = " DROP TABLE "+TABLE_MESSAGE_DELIVER;
				db.execSQL(query);
				query = " CREATE TABLE "+TABLE_MESSAGE_DELIVER+" "
						+ " ( "
						+ "  seq INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "  type INTEGER NOT NULL DEFAULT 0, "
						+ "  topic TEXT NOT NULL, "
						+ "  qos INTEGER NOT NULL, "
						+ "  message TEXT NOT NULL, "
						+ "  reg_date INTEGER NOT NULL, "
						+ "  expire_date INTEGER NOT NULL DEFAULT 0 "
						+ "  ) ";
				db.execSQL(query);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				log.error("", e);
			} finally {
				db.endTransaction();
			}
		}
		else if((newVersion == DatabaseVersion.V_1_0_7.ordinal()&& oldVersion < DatabaseVersion.V_1_0_7.ordinal())) {
			try {
				db.beginTransaction();
				String query = "ALTER TABLE "+TABLE_RECEIVER_SAFE_RETURN_MESSAGE+" ADD COLUMN " + "start_loc_accuracy REAL NULL";
				db.execSQL(query);
				
				query = "ALTER TABLE "+TABLE_RECEIVER_SAFE_RETURN_MESSAGE+" ADD COLUMN " + "current_loc_accuracy REAL NULL";
				db.execSQL(query);
				
				query = "ALTER TABLE "+TABLE_RECEIVER_SAFE_RETURN_MESSAGE+" ADD COLUMN " + "dest_loc_accuracy REAL NULL";
				db.execSQL(query);
				
				query = "ALTER TABLE "+TABLE_RECEIVER_SHARE_LOCATION_MESSAGE+" ADD COLUMN " + "start_loc_accuracy REAL NULL";
				db.execSQL(query);
				
				query = "ALTER TABLE "+TABLE_RECEIVER_SHARE_LOCATION_MESSAGE+" ADD COLUMN " + "current_loc_accuracy REAL NULL";
				db.execSQL(query);
				
				db.setTransactionSuccessful();
			} catch (Exception e) {
				log.error("", e);
			} finally {
				db.endTransaction();
			}
		}
		else if((newVersion == DatabaseVersion.V_1_0_8.ordinal()&& oldVersion == DatabaseVersion.V_1_0_7.ordinal())) {
			try {
				db.beginTransaction();
				String query = "ALTER TABLE "+TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE+" ADD COLUMN " + "uid TEXT NULL";
				db.execSQL(query);
				
				query = "update "+TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE+" set uid = 'genuid' ";
				db.execSQL(query);
				
				query = "CREATE INDEX idx_"+TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE+"_uid ON "+TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE+" (uid)";
				db.execSQL(query);
				
				query = "CREATE INDEX idx_"+TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE+"_cmd ON "+TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE+" (cmd)";
				db.execSQL(query);
				
				db.setTransactionSuccessful();
			} catch (Exception e) {
				log.error("", e);
			} finally {
				db.endTransaction();
			}
		}
	}
	
	// 데이터베이스 테스트
	public void test(SQLiteDatabase db) {
	}
}
