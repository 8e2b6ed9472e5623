package com.lanravex.android.emergency.mdm;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.EmergencyApplication;
import app.util.ConversionUtils;
import app.util.DateUtils;
import app.util.ServerTimeUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * MDM 잠금 화면의 오늘 사용 시간 표시 (사용한 시간 / 사용 가능 시간). 잠금 화면 오른쪽 위에 붙인다.
 */
public class UseTimeView {

    private static UseTimeView instance;

    private final Context context;
    private final View contentView;
    private final TextView dateText;
    private final TextView useTimeText;

    private String dateLabel;
    private UsageRecord[] stats;

    private UseTimeView(Context context, View contentView) {
        this.context = context;
        this.contentView = contentView;
        this.dateText = new TextView(context);
        this.useTimeText = new TextView(context);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.END);
        panel.addView(dateText);
        panel.addView(useTimeText);

        int margin = ConversionUtils.dpToPx(context, 16f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        lp.setMargins(margin, margin, margin, margin);
        ((ViewGroup) contentView).addView(panel, lp);
    }

    public static UseTimeView getInstance(Context context, View contentView) {
        if (instance == null || instance.contentView != contentView) {
            instance = new UseTimeView(context, contentView);
        }
        return instance;
    }

    public void begin() {
        updatePolicyProcessed();
    }

    public void destroy() {
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * 정책이 처리되거나 날이 바뀌면 날짜와 사용 기록을 다시 읽는다.
     */
    public void updatePolicyProcessed() {
        dateLabel = DateUtils.getDateTime("yyyy. MM. dd", ServerTimeUtils.getMdmServerTimeCalendar(context).getTime());
        stats = ((EmergencyApplication) context.getApplicationContext()).getCurrentUsageStats();
        updateProfile();
    }

    public void updateUsageStats(String dateLabel, UsageRecord[] stats) {
        this.dateLabel = dateLabel;
        this.stats = stats;
        updateProfile();
    }

    public void updateProfile() {
        long useTime = 0L;
        long availableTime = 0L;

        if (stats != null) {
            for (UsageRecord record : stats) {
                useTime += record.getUseTime();
                availableTime += record.getAvailableTime() + record.getAdditionalTime();
            }
        }

        if (dateLabel != null) {
            dateText.setText(dateLabel);
        }
        useTimeText.setText(formatTime(useTime) + " / " + formatTime(availableTime));
    }

    private static String formatTime(long millis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        return String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes % 60);
    }
}
