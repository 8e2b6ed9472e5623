package com.lanravex.android.emergency.activity.user.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.user.UserReceiverManageFragment;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.service.UserMainService;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.util.DateUtils;
import app.util.DeviceSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 보호 기기의 정해진 시각 위치 알림 목록: 추가 / 수정 (AlarmDialogFragment), 길게 눌러 삭제.
 */
public class ReceiverDeviceLocationAlarmActivity extends BaseActivity implements AlarmDialogFragment.DeviceLocationAlarmListener {

    public static class LocationAlarmVo {
        private long seq;
        private Date executeDate;
        private int dayOfWeek;
        private UserReceiverManageFragment.BaseReceiverVo[] receiverList;

        public void setSeq(long seq) {
            this.seq = seq;
        }

        public void setExecuteDate(Date executeDate) {
            this.executeDate = executeDate;
        }

        public void setDayOfWeek(int dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }

        public void setReceiverList(UserReceiverManageFragment.BaseReceiverVo[] receiverList) {
            this.receiverList = receiverList;
        }

        public Date getExecuteDate() {
            return executeDate;
        }

        public int getDayOfWeek() {
            return dayOfWeek;
        }
    }

    private static final String[] DAYS = {"일", "월", "화", "수", "목", "금", "토"};

    private String deviceId;
    private final List<JsonObject> alarms = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void create() {
        deviceId = getIntent().getStringExtra("deviceId");
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> showAlarmDialog(alarms.get(position)));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            List<Long> seqs = new ArrayList<>();
            seqs.add(alarms.get(position).get("seq").getAsLong());
            onRequestDeviceLocationAlarm("delete", 0, null, 0, seqs);
            return true;
        });
        setContentView(listView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void begin() {
        loadAlarms();
    }

    private void showAlarmDialog(JsonObject alarm) {
        AlarmDialogFragment dialog = new AlarmDialogFragment();
        if (alarm == null) {
            dialog.initialize(0, null, 0, this);
        } else {
            Date date = DateUtils.getCalendar(alarm.get("date").getAsString()).getTime();
            dialog.initialize(alarm.get("seq").getAsLong(), date, alarm.get("repeat").getAsInt(), this);
        }
        dialog.show(getSupportFragmentManager(), "location_alarm");
    }

    private static String describe(JsonObject alarm) {
        String date = alarm.get("date").getAsString();
        int repeat = alarm.get("repeat").getAsInt();
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < DAYS.length; i++) {
            if ((repeat & (1 << i)) != 0) {
                days.append(days.length() > 0 ? ", " : "").append(DAYS[i]);
            }
        }
        String time = date.substring(8, 10) + ":" + date.substring(10, 12);
        return time + "  " + (repeat != 0 ? days : date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8));
    }

    private void loadAlarms() {
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/location/alarm/list.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
                .addParameter("deviceId", deviceId)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        log.error("location alarm list failed.");
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object object) {
                        JsonObject jobj = (JsonObject) object;
                        if (!"success".equals(jobj.get("result").getAsString())) {
                            onFailure(request);
                            return;
                        }
                        alarms.clear();
                        adapter.clear();
                        for (JsonElement e : jobj.getAsJsonObject("extras").getAsJsonArray("list")) {
                            alarms.add(e.getAsJsonObject());
                            adapter.add(describe(e.getAsJsonObject()));
                            // 저장된 알림마다 이 기기에서 그 시각에 위치를 요청한다
                            UserMainService.setDeviceLocationAlarm(ReceiverDeviceLocationAlarmActivity.this, deviceId, e.getAsJsonObject().get("seq").getAsLong(),
                                    DateUtils.getCalendar(e.getAsJsonObject().get("date").getAsString()).getTime(), e.getAsJsonObject().get("repeat").getAsInt());
                        }
                    }
                }).execute(this);
    }

    @Override
    public void onRequestDeviceLocationAlarm(String action, long alarmId, String date, int repeat, List<Long> alarmIds) {
        HttpRequest request = new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/location/alarm/update.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
                .addParameter("deviceId", deviceId)
                .addParameter("type", action);
        if (alarmIds != null) {
            request.addParameter("seqs", TextUtils.join(",", alarmIds));
            for (Long seq : alarmIds) {
                EmergencyDatabaseDao.deleteUserDeviceLocationAlarm(this, seq);
            }
        } else {
            if (alarmId != 0) {
                request.addParameter("seq", String.valueOf(alarmId));
            }
            request.addParameter("date", date).addParameter("repeat", String.valueOf(repeat));
        }
        request.setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest request) {
                log.error("location alarm " + action + " failed.");
            }

            @Override
            public void onSuccess(HttpRequest request, Object object) {
                loadAlarms();
            }
        }).execute(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "+").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == 1) {
            showAlarmDialog(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void activityResult(int requestCode, int resultCode, Intent data) { }
    @Override public void destroy() { }
    @Override protected void handleBroadcastMessage(Context context, Intent intent) { }
    @Override protected void handleMessage(Message msg) { }
    @Override protected void pause() { }
    @Override protected void register() { }
    @Override protected void resume() { }
    @Override protected void updateUi() { }
}
