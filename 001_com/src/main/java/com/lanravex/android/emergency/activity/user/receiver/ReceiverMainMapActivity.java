package com.lanravex.android.emergency.activity.user.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.CameraUpdate;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.OnMapReadyCallback;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.PolylineOverlay;

import app.config.StringRes;

import java.util.ArrayList;
import java.util.List;

/**
 * 안심귀가 / 위치공유 한 세션의 경로를 지도에 보여 준다 (새 위치가 오면 이어 그린다).
 */
public class ReceiverMainMapActivity extends BaseActivity {

    public static class NaverMapFragment extends Fragment implements OnMapReadyCallback {
        private final List<ReceiverMainFragment.ShareLocationData> items = new ArrayList<>();
        private final PolylineOverlay path = new PolylineOverlay();
        private final Marker currentMarker = new Marker();
        private final Marker destMarker = new Marker();
        private NaverMap naverMap;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout layout = new FrameLayout(inflater.getContext());
            layout.setId(View.generateViewId());
            MapFragment mapFragment = MapFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(layout.getId(), mapFragment).commit();
            mapFragment.getMapAsync(this);
            return layout;
        }

        @Override
        public void onMapReady(@NonNull NaverMap naverMap) {
            this.naverMap = naverMap;
            path.setColor(Color.BLUE);
            draw();
        }

        void addData(ReceiverMainFragment.ShareLocationData data) {
            items.add(data);
            draw();
        }

        private void draw() {
            if (naverMap == null || items.isEmpty()) {
                return;
            }
            List<LatLng> coords = new ArrayList<>();
            for (ReceiverMainFragment.ShareLocationData item : items) {
                ReceiverMessage.LocationInfo loc = item.getCurrentLocation();
                if (loc != null) {
                    coords.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
                }
            }
            if (coords.isEmpty()) {
                return;
            }
            if (coords.size() > 1) {
                path.setCoords(coords);
                path.setMap(naverMap);
            }
            LatLng current = coords.get(coords.size() - 1);
            currentMarker.setPosition(current);
            currentMarker.setMap(naverMap);

            ReceiverMainFragment.ShareLocationData last = items.get(items.size() - 1);
            if (last instanceof ReceiverMainFragment.SafeReturnData && ((ReceiverMainFragment.SafeReturnData) last).getDestLocation() != null) {
                ReceiverMessage.LocationInfo dest = ((ReceiverMainFragment.SafeReturnData) last).getDestLocation();
                destMarker.setPosition(new LatLng(dest.getLatitude(), dest.getLongitude()));
                destMarker.setMap(naverMap);
            }
            naverMap.moveCamera(CameraUpdate.scrollAndZoomTo(current, FriendAlarmMainActivity.DEFAULT_MAP_ZOOM_LEVEL));
        }
    }

    private final NaverMapFragment mapFragment = new NaverMapFragment();
    private String sessionId;

    @Override
    protected void create() {
        setContentView(R.layout.activity_map_fragment_in_layout);
        sessionId = getIntent().getStringExtra("sessionId");
        ReceiverMainFragment.FragmentType type = (ReceiverMainFragment.FragmentType) getIntent().getSerializableExtra("type");
        String deviceId = getIntent().getStringExtra("deviceId");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        List<ReceiverMainFragment.ShareLocationData> items;
        if (type == ReceiverMainFragment.FragmentType.SafeReturn) {
            getSupportActionBar().setTitle(StringRes.src_f_rm_safereturn);
            items = EmergencyDatabaseDao.getReceiverSafeReturn(this, deviceId, sessionId);
        } else {
            getSupportActionBar().setTitle(StringRes.src_f_rm_share_location);
            items = EmergencyDatabaseDao.getReceiverShareLocation(this, deviceId, sessionId);
        }
        // 목록은 최신 순: 경로는 시간 순으로 그린다
        for (int i = items.size() - 1; i >= 0; i--) {
            mapFragment.items.add(items.get(i));
        }
    }

    @Override
    protected void updateUi() {
        getSupportFragmentManager().beginTransaction().replace(R.id.naver_map_fragment, mapFragment).commit();
    }

    @Override
    protected void register() {
        registerPrivateBroadcastReceiver(new IntentFilter("com.lanravex.android.emergency.activity.receiver.ACTION_MAIN_MAP_ACT_ADD_DATA"));
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        ReceiverMainFragment.ShareLocationData data = (ReceiverMainFragment.ShareLocationData) intent.getSerializableExtra("data");
        if (data != null && data.getSessionId().equals(sessionId)) {
            mapFragment.addData(data);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override protected void activityResult(int requestCode, int resultCode, Intent data) { }
    @Override protected void begin() { }
    @Override public void destroy() { }
    @Override protected void handleMessage(Message msg) { }
    @Override protected void pause() { }
    @Override protected void resume() { }
}
