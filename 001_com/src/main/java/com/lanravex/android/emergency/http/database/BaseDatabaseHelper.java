package com.lanravex.android.emergency.http.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Ordinals, not names, are the stored schema versions: V_1_0_0 is 0, V_1_1_9 is 18 and V_1_3_5
	 * is 34. Add new constants only at the end. Inserting or reordering constants shifts every
	 * later ordinal and breaks the oldVersion checks in onUpgrade.
	 */
	protected enum DatabaseVersion {
		V_1_0_0,
		V_1_0_1,
		V_1_0_2,
		V_1_0_3,
		V_1_0_4,
		V_1_0_5,
		V_1_0_6, 
		V_1_0_7,
		V_1_0_8,
		V_1_0_9,
		V_1_1_0,
		V_1_1_1,
		V_1_1_2,
		V_1_1_3,
		V_1_1_4,
		V_1_1_5,
		V_1_1_6,
		V_1_1_7,
		V_1_1_9,
		V_1_2_0,
		V_1_2_1,
		V_1_2_2,
		V_1_2_3,
		V_1_2_4,
		V_1_2_5,
		V_1_2_6,
		V_1_2_7,
		V_1_2_8,
		V_1_2_9,
		V_1_3_0,
		V_1_3_1,
		V_1_3_2,
		V_1_3_3,
		V_1_3_4,
		V_1_3_5,
	}
	
	/** 사용자 목적지 테이블 */
	public final static String TABLE_USER_DESTINATION = "user_destination";
	/** 사용자 제어 로그 테이블 */
	public final static String TABLE_USER_CONTROL_LOG = "user_control_log";
	/** 사용자 알람 테이블 */
	public final static String TABLE_USER_DEVICE_LOCATION_ALARM = "user_device_location_alarm";
	/** 수신기 상세 정보 */
	public final static String TABLE_RECEIVER_DEVICE = "receiver_device";
	/** 수신기 동기화 메시지 정보 */
	public final static String TABLE_RECEIVER_DEVICE_MESSAGE_SYNC = "receiver_device_message_sync";
	/** 수신기 안전 귀가 메시지 정보 */
	public final static String TABLE_RECEIVER_SAFE_RETURN_MESSAGE ="receiver_safe_return_message";
	/** 수신기 실시간 위치 공유 정보 */
	public final static String TABLE_RECEIVER_SHARE_LOCATION_MESSAGE ="receiver_share_location_message";
	/** 수신기 긴급 호출 정보 */
	public final static String TABLE_RECEIVER_EMERGENCY_CALL_MESSAGE ="receiver_emergency_call_message";
	/** 수신기 녹화 파일 정보 */
	public final static String TABLE_RECEIVER_RECORD_FILE ="receiver_record_file";
	/** 메시지 중복 체크 테이블  */
	public final static String TABLE_MESSAGE_STORE ="message_store";
	/** MQTT 메시지 재전송 테이블 */
	public final static String TABLE_MESSAGE_DELIVER ="message_deliver";
	/** 사용시간 통계 테이블 */
	public final static String TABLE_USAGE_STATS ="usage_stats";
	/** 어플리케이션 사용시간 통계 테이블 */
	public final static String TABLE_USAGE_STATS_APP ="usage_stats_app";
	/** App lock 테이블 */
	public final static String TABLE_APP_LOCK = "app_lock";
	/** File Lock 메타데이터 테이블 */
	public final static String TABLE_FILE_LOCK_META = "file_lock_meta";
	/** Safe area 정보 테이블 */
	public final static String TABLE_SAFE_AREA = "safe_area";
	
	
	/** 데이터 베이스 Context */
	protected Context context;

	/**
	 * The context is kept for subclasses. Name, factory and version go to SQLiteOpenHelper, which
	 * rejects a version below 1, so the ordinal of V_1_0_0 cannot serve as a version.
	 */
	public BaseDatabaseHelper(Context _context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(_context, name, factory, version);
		this.context = _context;
	}
}
