package app.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;
import org.junit.Test;

/** The date strings the screens, file names and queries are built from. */
public class DateUtilsTest {

    @Test
    public void compactPatternsRoundTripThroughGetCalendar() {
        Calendar cal = DateUtils.getCalendar("20240305143009");
        assertEquals("20240305143009", DateUtils.getDateTime("yyyyMMddHHmmss", cal.getTime()));
        assertEquals("2024-03-05 00:00:00", DateUtils.getDateTime("yyyy-MM-dd HH:mm:ss", DateUtils.getCalendar("20240305").getTime()));
        assertEquals("2024.03.05 (화)", DateUtils.getDateTime("yyyy.MM.dd (EEE)", cal.getTime(), Locale.KOREA));
    }

    @Test
    public void calendarMonthIsOneBased() {
        assertEquals("20241231", DateUtils.getDateTime("yyyyMMdd", DateUtils.getCalendar(2024, 12, 31).getTime()));
        assertEquals("073005", DateUtils.getDateTime("HHmmss", DateUtils.getCalendar(2024, 1, 1, 7, 30, 5).getTime()));
    }

    @Test
    public void durationsAsClockAndAsText() {
        assertEquals("05:07", DateUtils.getDurationTimeFormat(307_999L));
        assertEquals("01:02:03", DateUtils.getDurationTimeFormat(3_723_000L));
        assertEquals("00:00", DateUtils.getDurationTimeFormat(-500L));
        assertEquals("1시간 0분 5초", DateUtils.getDurationFormat(3_605_000L));
        assertEquals("2분 0초", DateUtils.getDurationFormat(120_000L));
        assertEquals("9초", DateUtils.getDurationFormat(9_999L));
    }
}
