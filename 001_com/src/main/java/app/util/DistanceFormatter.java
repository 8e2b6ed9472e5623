package app.util;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public class DistanceFormatter {

    /** 1km 미만은 "850m", 이상은 "1.2km" */
    public static String formatDistance(double meters) {
        if (meters < 1000) {
            return Math.round(meters) + "m";
        }
        return String.format(Locale.US, "%.1fkm", meters / 1000);
    }

    public static String formatFileSize(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }
}
