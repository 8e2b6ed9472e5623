package app.util;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Both methods always return an empty string and never read the context.
 */
public class PhoneUtils {

    @SuppressLint("MissingPermission")
    public static String getLineNumber(Context context) {
        return "";
    }

    public static  String getKoreaLineNumber(Context context) {
        String lineNumber = "";
        return lineNumber;
    }
}
