package com.lanravex.android.emergency.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;

import app.config.StringRes;
import app.util.DialogUtils;
import app.util.GeoUtils;

/**
 * 도착지 추가 (구글 지도): 지도 가운데 지점의 주소에 이름을 붙여 돌려준다 (alias, address, latitude, longitude).
 */
public class UserDestinationAddActivity extends BaseActivity {

    protected double latitude;
    protected double longitude;
    private String address;
    private TextView addressText;
    private EditText aliasEdit;

    @Override
    protected void create() {
        setContentView(R.layout.activity_user_destination_add);
        // 수정할 도착지가 없으면 서울 시청에서 시작한다
        latitude = getIntent().getDoubleExtra("latitude", 37.5666);
        longitude = getIntent().getDoubleExtra("longitude", 126.9784);
        getSupportActionBar().setTitle(StringRes.src_a_um_add_dest_point);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void updateUi() {
        addressText = findViewById(R.id.userDestinationAddAddressText);
        aliasEdit = findViewById(R.id.userDestinationAddAliasEdit);
        findViewById(R.id.userDestinationAddSaveBtn).setOnClickListener(v -> save());
        attachMap();
        onCenterChanged(latitude, longitude);
    }

    protected void attachMap() {
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.userDestinationAddMapFrame, mapFragment).commit();
        mapFragment.getMapAsync(googleMap -> {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), (float) FriendAlarmMainActivity.DEFAULT_MAP_ZOOM_LEVEL));
            googleMap.setOnCameraIdleListener(() -> onCenterChanged(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude));
        });
    }

    protected void onCenterChanged(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        GeoUtils.getGeoLocationAddressAsync(this, latitude, longitude, (lat, lng, out) -> {
            address = out == null ? null : out.address;
            addressText.setText(address);
        });
    }

    private void save() {
        String alias = aliasEdit.getText().toString().trim();
        if (TextUtils.isEmpty(alias) || address == null) {
            DialogUtils.showToast(this, getString(StringRes.src_a_um_failed_save_dest_point));
            return;
        }
        Intent data = new Intent();
        data.putExtra("alias", alias);
        data.putExtra("address", address);
        data.putExtra("latitude", latitude);
        data.putExtra("longitude", longitude);
        setResult(RESULT_OK, data);
        finish();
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
