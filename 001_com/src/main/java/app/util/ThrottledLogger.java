package app.util;

import android.os.SystemClock;

import org.apache.log4j.Logger;

/**
 * 로그 출력을 일정 시간 간격으로 제한하는 유틸리티입니다.
 * <p>
 * 간격 안에 들어온 로그는 내용과 관계없이 출력하지 않습니다.
 * </p>
 */
public class ThrottledLogger {
    private static final Logger log = Logger.getLogger(ThrottledLogger.class);

    public enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /** 로그 출력 간격(ms) */
    private final long intervalMillis;
    /** 출력에 사용할 로그 레벨 */
    private final LogLevel level;
    /** 마지막 출력 시각(elapsedRealtime 기준) */
    private long lastLogTime;

    public ThrottledLogger(LogLevel level, long intervalMillis) {
        this.level = level;
        this.intervalMillis = intervalMillis;
    }

    public void logging(String log) {
        // lastLogTime starts at 0, so the first call always logs. After that, a message is dropped
        // unless intervalMillis have passed since the last logged one. For example, with 1000 ms
        // and a log at 5000, the next is accepted at 6000 or later. elapsedRealtime ignores
        // wall-clock changes, and dropped messages are not counted.
        if (lastLogTime <= 0 ||
                SystemClock.elapsedRealtime() - lastLogTime >= intervalMillis) {
            lastLogTime = SystemClock.elapsedRealtime();
            if (level == LogLevel.DEBUG) {
                ThrottledLogger.log.debug(log);
            } else if (level == LogLevel.INFO) {
                ThrottledLogger.log.info(log);
            } else if (level == LogLevel.WARN) {
                ThrottledLogger.log.warn(log);
            } else if (level == LogLevel.ERROR) {
                ThrottledLogger.log.error(log);
            }
        }
    }
}
