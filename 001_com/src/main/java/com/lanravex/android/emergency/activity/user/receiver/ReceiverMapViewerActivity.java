package com.lanravex.android.emergency.activity.user.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import androidx.annotation.NonNull;

import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.CameraUpdate;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.OnMapReadyCallback;
import com.naver.maps.map.overlay.Marker;

/**
 * 위치 조회 결과 한 곳을 지도에 보여 준다.
 */
public class ReceiverMapViewerActivity extends BaseActivity implements OnMapReadyCallback {

    private LocationAccessResultMessage message;

    @Override
    protected void create() {
        setContentView(R.layout.activity_map_fragment_in_layout);
        message = (LocationAccessResultMessage) getIntent().getSerializableExtra("message");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(title != null ? title : message.getAddr());
        getSupportActionBar().setSubtitle(title != null ? getIntent().getStringExtra("subtitle") : null);

        int notificationId = getIntent().getIntExtra("notificationId", 0);
        if (notificationId != 0) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
    }

    @Override
    protected void updateUi() {
        MapFragment mapFragment = MapFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.naver_map_fragment, mapFragment).commit();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(@NonNull NaverMap naverMap) {
        LatLng position = new LatLng(message.getLatitude(), message.getLongitude());
        Marker marker = new Marker();
        marker.setPosition(position);
        marker.setMap(naverMap);
        naverMap.moveCamera(CameraUpdate.scrollAndZoomTo(position, FriendAlarmMainActivity.DEFAULT_MAP_ZOOM_LEVEL));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override protected void activityResult(int requestCode, int resultCode, Intent data) { }
    @Override protected void begin() { }
    @Override public void destroy() { }
    @Override protected void handleBroadcastMessage(Context context, Intent intent) { }
    @Override protected void handleMessage(Message msg) { }
    @Override protected void pause() { }
    @Override protected void register() { }
    @Override protected void resume() { }
}
