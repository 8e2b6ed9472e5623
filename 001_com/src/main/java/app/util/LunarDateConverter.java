/*
 * Converts dates between the Gregorian calendar and the Chinese lunisolar calendar as yyyyMMdd
 * strings, through one shared instance. Each conversion pads the input to eight digits, clears
 * both calendars, and sets year, month and day on the source calendar. It then copies that
 * calendar's instant to the other calendar through milliseconds and formats the target calendar's
 * fields. The two calendars are mutable fields that every call clears and refills, so one call's
 * fields must not be mixed with another's.
 */
package app.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import android.icu.util.ChineseCalendar;

public class LunarDateConverter {
    
    private static final Logger logger = Logger.getLogger(LunarDateConverter.class);
    
    /**
     * Created eagerly once; the constructor is private, so callers reach it only through
     * getInstance.
     */
    private static final LunarDateConverter instance = new LunarDateConverter();
    
    
    private final Calendar solarCalendar;
    private final ChineseCalendar lunarCalendar;
    
    
    
    private LunarDateConverter() {
        this.solarCalendar  = Calendar.getInstance();
        this.lunarCalendar  = new ChineseCalendar();
    }
    
    public String fromLunar(Date date) {
        // Passes the date through DateUtils.getDateTime with the pattern yyyyMMdd, then converts
        // the resulting lunar string.
        return fromLunar(app.util.DateUtils.getDateTime("yyyyMMdd", date));
    }
    
    /**
     * 음력->양력
     * 
     * @param lunarDateStr
     * @return
     */
    public String fromLunar(String lunarDateStr) {
        
        if(lunarDateStr == null) {
            return null;
        }
        
        // Allows year-only or year-month input: "2024" becomes "20240101". Lengths such as 5 or 7
        // give null, which the next check returns.
        lunarDateStr = padToEightDigits(lunarDateStr.trim());
        
        if(lunarDateStr == null) {
            return null;
        }
        
        
        // Clearing drops fields left by the previous call, so only the three fields set below
        // define the instant.
        lunarCalendar.clear();
        solarCalendar.clear();
        
        // The lunar year goes into the extended-year field with the offset, so lunar 2024 is set
        // as 4661. Non-digit input throws NumberFormatException.
        int y =Integer.parseInt(lunarDateStr.substring(0,4))+2637;
        int m = Integer.parseInt(lunarDateStr.substring(4,6));
        int d = Integer.parseInt(lunarDateStr.substring(6));
        
        // 19: extended year field (lunar year + 2637), 2: month, 5: day of month
        lunarCalendar.set(19, y);
        // Calendar months are zero-based, so lunar month 1 is set as 0.
        lunarCalendar.set(2, m-1);
        lunarCalendar.set(5, d);
        
        // Both calendars now describe the same instant, so reading the solar calendar's fields
        // gives the Gregorian date.
        solarCalendar.setTimeInMillis(lunarCalendar.getTimeInMillis());
        
        return formatDate(solarCalendar.get(Calendar.YEAR), solarCalendar.get(Calendar.MONTH)+1, solarCalendar.get(Calendar.DATE));
    }
    
    public String toLunar(Date date) {
        return toLunar(app.util.DateUtils.getDateTime("yyyyMMdd", date));
    }
    
    /**
     * 양력->음력
     * 
     * @param solarDateStr
     * @return
     */
    public String toLunar(String solarDateStr) {
        
        if(solarDateStr == null) {
            return null;
        }
        
        solarDateStr = padToEightDigits(solarDateStr.trim());
        
        if(solarDateStr == null) {
            return null;
        }
        
        lunarCalendar.clear();
        solarCalendar.clear();
        
        // A solar year needs no offset, unlike the lunar path.
        int y =Integer.parseInt(solarDateStr.substring(0,4));
        int m = Integer.parseInt(solarDateStr.substring(4,6));
        int d = Integer.parseInt(solarDateStr.substring(6));
        
        solarCalendar.set(Calendar.YEAR, y);
        solarCalendar.set(Calendar.MONTH, m-1);
        solarCalendar.set(Calendar.DATE, d);
        
        lunarCalendar.setTimeInMillis(solarCalendar.getTimeInMillis());
        
        // 19: extended year field (lunar year + 2637), 2: month, 5: day of month
        return formatDate(lunarCalendar.get(19)-2637, lunarCalendar.get(2)+1, lunarCalendar.get(5));
    }
    
    /**
     * YYYYMMDD 8자리에 맞도록 패딩
     * 
     * @param str
     * @return
     */
    private static String padToEightDigits(String str) {
        // Lengths 4, 6 and 8 are completed or kept, and anything longer is cut to its first eight
        // characters ("202401151230" becomes "20240115"). Lengths 0 to 3, 5 and 7 give null.
        switch(str.length()) {
            case 4:
                str += "0101";
                break;
            case 6:
                str += "01";
                break;
            case 8:
                break;
            default:
                if(str.length() > 8) {
                    // 8자리만 사용
                    str = str.substring(0, 8);
                }
                else {
                    return null;
                }
        }
        
        return str;
    }
    
    private static String formatDate(int year, int month, int day) {
        StringBuffer buffer = new StringBuffer();
        
        if (year < 1000) {
            buffer.append("0");
        }
        else if (year < 100) {
            buffer.append("00");
        }
        else if (year < 10) {
            buffer.append("000");
        }
        
        buffer.append(year);
        
        // Month and day get a leading zero below 10, so 2024, 3, 5 becomes "20240305".
        if (month < 10) {
            buffer.append("0");
        }
        
        buffer.append(month);
        
        if (day < 10) {
            buffer.append("0");
        }
        
        buffer.append(day);
        return buffer.toString();
    }
    
    
    public static LunarDateConverter getInstance() {
        return instance;
    }
}
