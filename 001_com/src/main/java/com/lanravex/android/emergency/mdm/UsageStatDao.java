package com.lanravex.android.emergency.mdm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;

/**
 * Each method opens its own helper and closes the database before returning; errors inside a query
 * or write are logged, not thrown.
 */
public class UsageStatDao {
	
	private static final Logger logger = Logger.getLogger(UsageStatDao.class);

	/**
	 * Rows of every device type for the date, ordered by device_type.
	 */
	public static List<UsageRecord> getUsageStats(Context context, String date) {
		return getUsageStats(context, date, null);
	}

	/**
	 * Returns an empty list, never null, when nothing matches or the query fails; rows read before
	 * a failure are kept.
	 */
	public static List<UsageRecord> getUsageStats(Context context, String date, Integer deviceType) {
		List<UsageRecord> result = new ArrayList<UsageRecord>();

		SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(context);
		SQLiteDatabase sql = dbHelper.getWritableDatabase();
		Cursor cursor = null; 
		
		try {
		    String[] projection = {
		        "date",
		        "device_type",
		        "work_type",
		        "start_time",			// 사용 가능 시작 시간 
		        "end_time", 			// 사용 가능 종료 시간 
		        "available_time",		// 사용 가능 시간
		        "use_time",				// 사용 시간
		        "additional_time",
		        "modified"
		    };

		    // At most two arguments: the date and an optional device type.
		    List<String> args = new ArrayList<String>(2);
		    
		    String whereClause = "date = ?";
		    args.add(date);
		    
		    if(deviceType != null) {
		    	whereClause += " and device_type = ?";
		    	args.add(String.valueOf(deviceType.intValue()));
		    }

		    String[] selectionArgs = new String[args.size()];
		    args.toArray(selectionArgs);
		    
		    String sortOrder = "device_type asc";
		    cursor = sql.query(
		    	"usage_stats", 	// The table to query
		        projection,				// The array of columns to return (pass null to get all)
		        whereClause,			// The columns for the WHERE clause
		        selectionArgs,			// The values for the WHERE clause
		        null,					// don't group the rows
		        null,					// don't filter by row groups
		        sortOrder				// The sort order
		    );
		    
			while(cursor.moveToNext()) {
				UsageRecord record = new UsageRecord();
				record.setDate(cursor.getString(cursor.getColumnIndex("date")));
				record.setDeviceType(cursor.getInt(cursor.getColumnIndex("device_type")));
				record.setWorkType(cursor.getString(cursor.getColumnIndex("work_type")));
				record.setStartTime(cursor.getString(cursor.getColumnIndex("start_time")));
				record.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
				record.setAvailableTime(cursor.getLong(cursor.getColumnIndex("available_time")));
				record.setUseTime(cursor.getLong(cursor.getColumnIndex("use_time")));
				record.setAdditionalTime(cursor.getLong(cursor.getColumnIndex("additional_time")));
				// modified holds epoch milliseconds, as written by System.currentTimeMillis() in
				// this class.
				record.setModified(new Date(cursor.getLong(cursor.getColumnIndex("modified"))));
				result.add(record);
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if(cursor != null) cursor.close();
			if(sql != null) sql.close();
		}
		
		return result;
	}
	
	
	/**
	 * use_time is omitted, so the row takes the column's default.
	 */
	public static boolean insertUsageStat(Context context, String date, int deviceType, String workType, String startTime, String endTime, long availableTime) {
		return insertUsageStat(context, date, deviceType, workType, startTime, endTime, availableTime, null);
	}

	public static boolean insertUsageStat(Context context, String date, int deviceType, String workType, String startTime, String endTime, long availableTime, Long useTime) {
		SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(context);
		SQLiteDatabase sql = dbHelper.getWritableDatabase();
		
		try {
			ContentValues values = new ContentValues();
			
			values.put("date", date);
			values.put("device_type", deviceType);
			values.put("work_type", workType);
			values.put("start_time", startTime);
			values.put("end_time", endTime);
			values.put("available_time", availableTime);
			if(useTime != null) {
				values.put("use_time", useTime.longValue());
			}
			values.put("modified", System.currentTimeMillis());
			
			long newRowId = sql.insert(
				"usage_stats",
		    	null,
		    	values
			);
			// SQLiteDatabase.insert returns -1 on failure, including a constraint conflict.
			if (newRowId != -1) {
				return true; 
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if(sql != null) sql.close();
		}
		
		return false;
	}
	
	/**
	 * Empties both tables for every date.
	 */
	public static void clear(Context context) { 
		SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(context);
		SQLiteDatabase sql = dbHelper.getWritableDatabase();
		
		try {
			sql.execSQL("delete from usage_stats");
			sql.execSQL("delete from usage_stats_app");
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if(sql != null) sql.close();
		}
	}

	public static void clearOldUsageStats(Context context, String currentDate) {
		SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(context);
		SQLiteDatabase sql = dbHelper.getWritableDatabase();
		
		try {
			// Compares through DATE(), so the current day's rows stay and only earlier days are
			// removed; a value DATE() cannot parse yields NULL and that row is kept.
			sql.execSQL("delete from usage_stats where DATE(date) < DATE(?)", new Object[] { currentDate });
			sql.execSQL("delete from usage_stats_app where DATE(date) < DATE(?)", new Object[] { currentDate });
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if(sql != null) sql.close();
		}
	}

	/**
	 * Counts rows whose date string equals the argument exactly; 0 on failure.
	 */
	public static int getUsageStatCount(Context context, String date) {
		SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(context);
		SQLiteDatabase sql = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		int result = 0;
		
		try {
		    String[] projection = {"date"};
			cursor = sql.query(
				"usage_stats", 			// The table to query
				projection,						// The array of columns to return (pass null to get all)
				"date = ?",						// The columns for the WHERE clause
				new String[] { date },			// The values for the WHERE clause
				null,							// don't group the rows
				null,							// don't filter by row groups
				null 							// The sort order
			);
			result = cursor.getCount();
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if(cursor != null) cursor.close();
			if(sql != null) sql.close();
		}
		
		return result;
	}

	/**
	 * Null arguments leave their columns unchanged. With all three numeric values null nothing is
	 * written and false is returned, even if text fields were given.
	 */
	public static boolean updateUsageStat(Context context, String date, int deviceType, String workType, String startTime, String endTime, Long availableTime, Long useTime, Long additionalTime) {
		if(availableTime == null && useTime == null && additionalTime == null) {
			return false;
		}
		
		SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(context);
		SQLiteDatabase sql = dbHelper.getWritableDatabase();
		
		try {
			ContentValues values = new ContentValues();
			
			if(workType != null) {
				values.put("work_type", workType);
			}
			if(startTime != null) {
				values.put("start_time", startTime);
			}
			if(endTime != null) {
				values.put("end_time", endTime);
			}
			if(availableTime != null) {
				values.put("available_time", availableTime.longValue());
			}
			if(useTime != null) {
				values.put("use_time", useTime.longValue());
			}
			if(additionalTime != null) {
				values.put("additional_time", additionalTime.longValue());
			}
			// modified is refreshed on every write, whichever columns change.
			values.put("modified", System.currentTimeMillis());
			
		    String whereClause = "date = ? and device_type = ?";
		    String[] whereArgs = { date, String.valueOf(deviceType) };
		    
			int count = sql.update(		
				"usage_stats", 	// The table to update
				values, 				// The new column values
				whereClause, 			// The columns for the WHERE clause
				whereArgs				// The values for the WHERE clause
			);
			
			// True only if a row for this date and device type existed.
			if(count > 0) {
				return true;
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if(sql != null) sql.close();
		}
		
		return false;
	}

	/**
	 * Reconciles the stored rows for a date with packageInfos: rows still present get their use
	 * time updated, the rest are deleted, and packages with no row are inserted.
	 */
	public static boolean updateUsageStatApp(Context context, String date, Map<String, Policy.RunningPackageInfo> packageInfos) {
		SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(context);
		SQLiteDatabase sql = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		
		try {
			String[] projection = { "package_name" };
		    String whereClause = "date = ?";
		    String[] whereArgs = { date };
		    
		    // update stored package rows that are still present, delete the others
	    	cursor = sql.query(
				"usage_stats_app", 	// The table to query
		        projection,				// The array of columns to return (pass null to get all)
		        whereClause,			// The columns for the WHERE clause
		        whereArgs,				// The values for the WHERE clause
		        null,					// don't group the rows
		        null,					// don't filter by row groups
		        null 					// The sort order
		    );
		    
	    	List<String> packgeNames = new ArrayList<String>();
	    	int insert = 0;
	    	int update = 0;
	    	int delete = 0;
			
			String packageWhereClause = "date = ? and package_name = ?";
			// One ContentValues instance is reused; it is cleared before each row so no column
			// carries over.
			ContentValues values = new ContentValues();
	    	while(cursor.moveToNext()) {
	    		whereArgs = new String[] { date, cursor.getString(cursor.getColumnIndex("package_name")) };
	    		String packageName = whereArgs[1];
	    		packgeNames.add(packageName);
	    		// Stored rows are matched on map keys, new rows on getPackageName(); the two are
	    		// expected to agree.
	    		if(packageInfos.containsKey(packageName)) {
	    			Policy.RunningPackageInfo packageInfo = packageInfos.get(packageName);
	    			values.clear();
	    			values.put("use_time", packageInfo.getUseTime());
	    			values.put("modified", System.currentTimeMillis());
	    			update += sql.update(
						"usage_stats_app", 	// The table to update
						values,				// The new column values
						packageWhereClause, // The columns for the WHERE clause
						whereArgs			// The values for the WHERE clause
					);
	    		} else {
	    			delete += sql.delete(
						"usage_stats_app", 	// The table to delete from
		        		packageWhereClause,	// The columns for the WHERE clause
		        		whereArgs			// The values for the WHERE clause
		    		);
	    		}
	    	}

	    	// add new record
		    for(Policy.RunningPackageInfo packageInfo : packageInfos.values()) {
		    	// packgeNames holds every name stored for the date, including rows just deleted,
		    	// so only packages with no stored row are inserted.
		    	if(!packgeNames.contains(packageInfo.getPackageName())) {
		    		values.clear();
		    		values.put("date", date);
		    		values.put("package_name", packageInfo.getPackageName());
		    		values.put("use_time", packageInfo.getUseTime());
		    		values.put("modified", System.currentTimeMillis());
					long newRowId = sql.insert(
						"usage_stats_app",
				    	null,
				    	values
					);
					if (newRowId != -1) {
						insert++; 
					}
		    	}
		    }
		    
			// The counts are only logged.
			logger.debug("insert=" + insert + " update=" + update + " delete=" + delete);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if(cursor != null) cursor.close();
			if(sql != null) sql.close();
		}
		
		return false;
	}

	/**
	 * Changes only use_time and modified on the matching row.
	 */
	public static boolean updateUsageStatUseTime(Context context, String date, int deviceType, long useTime) {
		return updateUsageStat(context, date, deviceType, null, null, null, null, useTime, null);
	}

}
