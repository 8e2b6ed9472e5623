package com.lanravex.android.emergency.mdm.helper;

import android.util.Log;

public class EmergencyLog {

	// debug output needs a level of 1 or lower, info output 2 or lower
	private static final int LOG_LEVEL = 2;
	
    private static String formatTag(String tag) {
        return String.format("%s:%s", "emergency:helper", tag);
    }
    
    private static String formatMessage(String msg) {
        return msg;
    }

    public static void debug(String tag, String msg) {
    	if(LOG_LEVEL <= 1) {
    		Log.d(formatTag(tag), formatMessage(msg));
    	}
    }

    public static void info(String tag, String msg) {
    	if(LOG_LEVEL <= 2) {
    		Log.i(formatTag(tag), formatMessage(msg));
    	}
    }
}
