package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

public class DateUtils {

    private static final Logger logger = Logger.getLogger(DateUtils.class);

    /** 현재 시각 */
    public static String getDateTime(String pattern) {
        return getDateTime(pattern, new Date());
    }

    public static String getDateTime(String pattern, Date date) {
        return getDateTime(pattern, date, Locale.getDefault());
    }

    public static String getDateTime(String pattern, Date date, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    /** style: DateFormat.FULL(0) ~ SHORT(3) */
    public static String getDateTime(int style, Date date) {
        return DateFormat.getDateInstance(style).format(date);
    }

    public static String getDateTime(int dateStyle, int timeStyle, Date date) {
        return DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(date);
    }

    /** "yyyyMMdd" 또는 "yyyyMMddHHmmss" */
    public static Calendar getCalendar(String date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(new SimpleDateFormat(date.length() > 8 ? "yyyyMMddHHmmss" : "yyyyMMdd", Locale.US).parse(date));
        } catch (ParseException e) {
            logger.error("invalid date >> " + date, e);
        }
        return cal;
    }

    /** month: 1 ~ 12 */
    public static Calendar getCalendar(int year, int month, int day) {
        return getCalendar(year, month, day, 0, 0, 0);
    }

    public static Calendar getCalendar(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        return cal;
    }

    /** 경과 시간 "1시간 2분 3초" */
    public static String getDurationFormat(long millis) {
        long sec = Math.max(0, millis) / 1000;
        long h = sec / 3600, m = sec % 3600 / 60, s = sec % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append("시간 ");
        if (h > 0 || m > 0) sb.append(m).append("분 ");
        return sb.append(s).append("초").toString();
    }

    /** 시계 형식 "HH:mm:ss" (1시간 미만은 "mm:ss") */
    public static String getDurationTimeFormat(long millis) {
        long sec = Math.max(0, millis) / 1000;
        long h = sec / 3600, m = sec % 3600 / 60, s = sec % 60;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}
