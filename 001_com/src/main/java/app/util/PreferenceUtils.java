package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class PreferenceUtils {

    public static void put(Context context, String key, Object value) {
        PrefUtils.put(context, key, value);
    }

    public static SharedPreferences get(Context context) {
        return PrefUtils.get(context);
    }

    /** 비었으면 기본값 */
    public static String getString(String value, String defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** 숫자 변환 (실패 시 0) */
    public static int getInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** 두 자리 "05" */
    public static String getVV(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /** SQL in 절용 "?,?,?" */
    public static String getInClauseAndPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }
}
