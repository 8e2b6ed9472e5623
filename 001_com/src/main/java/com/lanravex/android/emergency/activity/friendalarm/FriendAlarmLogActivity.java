/*
 * Shows a friend's alarm history in a ViewPager that sits under a hidden tab layout. It has an
 * emergency-call log page and a record-file page. The BaseActivity hooks run the screen: create
 * sets the layout and context. updateUi reads the friend id, name and redirect type from the
 * intent, builds both fragments with the same arguments, and sets up the action bar, tabs and
 * pager. register subscribes to two private broadcasts: a log update reloads the call log with a
 * toast, and an end of file download reloads the record files only for the "gimcheon" target. The
 * adapter is built with a count of 1, so the pager pages only position 0.
 */
package com.lanravex.android.emergency.activity.friendalarm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment;
import com.google.android.material.tabs.TabLayout;

import app.config.ColorRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.widget.BadgeTextView;

import org.apache.log4j.Logger;

public class FriendAlarmLogActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    private static final Logger log = Logger.getLogger(FriendAlarmReceiverMainActivity.class);

    /**
     * Broadcast action subscribed in register; for the "gimcheon" target it makes the record-file
     * page reload its data.
     */
    public static final String MEDIA_FILEDOWN_END = "com.lanravex.android.emergency.service.receiver.MEDIA_FILEDOWN_END";

    /**
     * Broadcast action subscribed in register; it makes reload refresh the emergency-call log.
     */
    public static final String EMERGENCY_LOG_UPDATE = "com.lanravex.android.emergency.service.receiver.EMERGENCY_LOG_UPDATE";

    /**
     * Set to this activity in create; used when building the toast and the badge and text views.
     */
    private FriendAlarmLogActivity context;

    private ViewPager pager;
    private TabLayout tabLayout;
    private FriendAlarmEmergencyCallFragment emergencyLogFragment;
    private RecordFileFragment safeReturnFragment;
    private LogPagerAdapter pagerAdapter;
    private TabLayout.Tab emergencyCallTab;
    private TabLayout.Tab safeReturnTab;

    private String friendDeviceId;
    private String friendName;

    private ActionBar actionBar;

    /**
     * Default target page, replaced in updateUi by the intent extra. If that extra is missing the
     * value becomes null, which the gimcheon branch treats as the record-file tab.
     */
    private ReceiverMainFragment.FragmentType redirectType = ReceiverMainFragment.FragmentType.EmergencyCallMessage;

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        log.debug(">>>>>>>>>>>>>>>>> FriendAlarmLogActivity activityResult  requestCode:" + requestCode + ", resultCode: " + resultCode + ", data:" + data);

        Bundle bundle = data.getExtras();

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                log.debug(">>>>>>>>>>>> Key: " + key + ", Value: " + value);
            }
        }

        startActivityForResult(data, requestCode);
    }

    @Override
    protected void begin() {

    }

    @Override
    protected void create() {
        setContentView(LayoutRes.fragment_receiver_main);
        context = this;
    }

    @Override
    public void destroy() {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        log.debug(">>>>>>>>>>>>>>>>> handleBroadcastMessage " + intent);

        // Actions are matched by string equality against the two constants registered in register;
        // any other action is ignored.
        if (intent.getAction().equals(MEDIA_FILEDOWN_END)) {
            if (!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) {
                safeReturnFragment.loadData();
            }
        } else if (intent.getAction().equals(EMERGENCY_LOG_UPDATE)) {
            reload();
        }
    }

    @Override
    protected void handleMessage(Message message) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen, and the item is still passed on to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabReselected(@androidx.annotation.NonNull TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(@androidx.annotation.NonNull TabLayout.Tab tab) {
        // Tabs and pages share indexes: 0 is the emergency-call log and 1 is the record file, in
        // the order the tabs are added in updateUi.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(@androidx.annotation.NonNull TabLayout.Tab tab) {

    }

    @Override
    protected void pause() {

    }

    /**
     * Returns fragments built in updateUi instead of creating new ones; the count given to the
     * constructor limits how many pages exist, and any position other than 0 or 1 gives null.
     */
    private class LogPagerAdapter extends FragmentStatePagerAdapter {

        int count;

        public LogPagerAdapter(@androidx.annotation.NonNull FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public int getCount() {
            return this.count;
        }

        @androidx.annotation.NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return emergencyLogFragment;
                case 1:
                    return safeReturnFragment;
            }

            return null;
        }
    }

    @Override
    protected void register() {
        // Both actions go into one filter, so handleBroadcastMessage receives them through a
        // single private receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FriendAlarmLogActivity.MEDIA_FILEDOWN_END);
        intentFilter.addAction(FriendAlarmLogActivity.EMERGENCY_LOG_UPDATE);
        registerPrivateBroadcastReceiver(intentFilter);
    }

    /**
     * Shows a refresh toast, then asks the emergency-call fragment to reload; it is reached
     * through the EMERGENCY_LOG_UPDATE broadcast.
     */
    public void reload() {
        log.debug(">>>>>>>>>>>>> FriendAlarmLogActivity reload");
        Toast.makeText(context, StringRes.sos_history_reflash_str, Toast.LENGTH_SHORT).show();
        emergencyLogFragment.reload();
    }

    @Override
    protected void resume() {

    }

    @Override
    protected void updateUi() {

        emergencyLogFragment = new FriendAlarmEmergencyCallFragment();
        safeReturnFragment = new RecordFileFragment();
        Intent intent = getIntent();
        // The device id is read from "friendDeviceID" and falls back to "deviceId" when that extra
        // is absent.
        friendDeviceId = intent.getStringExtra("friendDeviceID");
        if (friendDeviceId == null) {
            friendDeviceId = intent.getStringExtra("deviceId");
        }
        friendName = intent.getStringExtra("friendName");
        redirectType = (ReceiverMainFragment.FragmentType) intent.getSerializableExtra("redirectMainFragmentType");

        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(StringRes.bottom_sheet_menu2));
        actionBar.setSubtitle(friendName);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The "gimcheon" target recolours the action bar and the status bar.
        if (!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) {
            ColorDrawable backgroundColor = new ColorDrawable(getColor(ColorRes.color_primary_dark));

            actionBar.setBackgroundDrawable(backgroundColor);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorRes.color_primary_dark_user));
        }


        // A single Bundle is shared by both fragments, so they receive the same friend id and
        // name.
        Bundle bundle = new Bundle();
        bundle.putString("friendDeviceID", friendDeviceId);
        bundle.putString("friendName", friendName);
        emergencyLogFragment.setArguments(bundle);
        safeReturnFragment.setArguments(bundle);

        tabLayout = findViewById(ViewIds.tabLayout);
        // The tabs stay hidden; they exist only to track the selection that drives the pager.
        tabLayout.setVisibility(View.GONE);

        TextView textView = new TextView(context);
        textView.setText(getString(StringRes.src_f_rm_safereturn));

        BadgeTextView safeReturnRecordCounter = new BadgeTextView(context);
        safeReturnRecordCounter.setText(getString(StringRes.src_f_rm_safereturn) + " " + 1);
        safeReturnRecordCounter.setBadgePosition(5);
        safeReturnRecordCounter.show();

        tabLayout.addTab(emergencyCallTab = tabLayout.newTab().setText(getString(StringRes.src_f_rm_message)).setTag(ReceiverMainFragment.FragmentType.EmergencyCallMessage));
        tabLayout.addTab(safeReturnTab = tabLayout.newTab().setText(getString(StringRes.menu_m_armbn_record_file)).setTag(ReceiverMainFragment.FragmentType.SafeReturn));

        pager = findViewById(ViewIds.pager);
        // The offscreen limit is set to the tab count, which is 2 here, so the neighbouring pages
        // are kept in memory.
        pager.setOffscreenPageLimit(tabLayout.getTabCount());
        pagerAdapter = new LogPagerAdapter(getSupportFragmentManager(), 1);
        pager.setAdapter(pagerAdapter);
        // A page change updates the selected tab, and the listener set below turns a tab selection
        // into a page change, so the two stay in step.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));


        tabLayout.setOnTabSelectedListener(this);
        // The starting tab is chosen from redirectType only for "gimcheon"; for any other target
        // the pager stays at position 0.
        if (!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) {
            if (redirectType == ReceiverMainFragment.FragmentType.EmergencyCallMessage) {
                onTabSelected(emergencyCallTab);
            } else {
                onTabSelected(safeReturnTab);
            }
        }
    }

}
