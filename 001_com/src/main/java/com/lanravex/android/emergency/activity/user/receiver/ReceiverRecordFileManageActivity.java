package com.lanravex.android.emergency.activity.user.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmLogActivity;
import com.lanravex.android.emergency.activity.friendalarm.RecordFileFragment;

import app.config.StringRes;

/**
 * 보호 기기의 녹화 파일 관리: 기록 화면 (FriendAlarmLogActivity) 의 녹화 파일 탭 (RecordFileFragment) 만 보여 준다.
 */
public class ReceiverRecordFileManageActivity extends FriendAlarmLogActivity {

    private final int frameId = View.generateViewId();

    @Override
    protected void create() {
        FrameLayout frame = new FrameLayout(this);
        frame.setId(frameId);
        setContentView(frame);
    }

    @Override
    protected void register() {
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
    }

    @Override
    protected void updateUi() {
        getSupportActionBar().setTitle(StringRes.menu_m_armbn_record_file);
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("deviceName"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle args = new Bundle();
        args.putString("friendDeviceID", getIntent().getStringExtra("deviceId"));
        args.putString("friendName", getIntent().getStringExtra("deviceName"));
        RecordFileFragment fragment = new RecordFileFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(frameId, fragment).commit();
    }
}
