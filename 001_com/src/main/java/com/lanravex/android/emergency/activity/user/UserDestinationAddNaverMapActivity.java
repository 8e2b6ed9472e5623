package com.lanravex.android.emergency.activity.user;

import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.CameraUpdate;
import com.naver.maps.map.MapFragment;

/**
 * 도착지 추가 (네이버 지도).
 */
public class UserDestinationAddNaverMapActivity extends UserDestinationAddActivity {

    @Override
    protected void attachMap() {
        MapFragment mapFragment = MapFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.userDestinationAddMapFrame, mapFragment).commit();
        mapFragment.getMapAsync(naverMap -> {
            naverMap.moveCamera(CameraUpdate.scrollAndZoomTo(new LatLng(latitude, longitude), FriendAlarmMainActivity.DEFAULT_MAP_ZOOM_LEVEL));
            naverMap.addOnCameraIdleListener(() -> onCenterChanged(naverMap.getCameraPosition().target.latitude, naverMap.getCameraPosition().target.longitude));
        });
    }
}
