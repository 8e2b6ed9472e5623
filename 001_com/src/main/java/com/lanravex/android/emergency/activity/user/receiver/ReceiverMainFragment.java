package com.lanravex.android.emergency.activity.user.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;

import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DialogUtils;
import app.widget.BadgeTextView;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * 보호자 메인 화면의 탭 (긴급호출 메시지 / 안심귀가 / 위치공유) : 선택된 기기의 메시지를 보여준다.
 */
public class ReceiverMainFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    private final static Logger log = Logger.getLogger(ReceiverMainFragment.class);

    public enum FragmentType {
        EmergencyCallMessage, SafeReturn, ShareLoacation
    }

    public interface ListViewProvider {
        View getListView();
    }

    public interface ListViewListener {
        void onLoaded(ListViewProvider provider);

        void onRefreshed(ListViewProvider provider);
    }

    public static class ShareLocationData extends ReceiverMessage.ShareLocationMessage implements Serializable {
        private long seq;
        private boolean selected;

        public ShareLocationData(String deviceId) {
            super(deviceId);
        }

        ShareLocationData(int cmd, String deviceId) {
            super(cmd, deviceId);
        }

        public long getSeq() {
            return seq;
        }

        public void setSeq(long seq) {
            this.seq = seq;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public static class SafeReturnData extends ShareLocationData {
        private ReceiverMessage.LocationInfo destLocation;

        public SafeReturnData(String deviceId) {
            super(21001, deviceId);
        }

        public ReceiverMessage.LocationInfo getDestLocation() {
            return destLocation;
        }

        public void setDestLocation(ReceiverMessage.LocationInfo destLocation) {
            this.destLocation = destLocation;
        }
    }

    public boolean needsSafeReturnUpdate;
    public boolean needsShareLocationUpdate;

    private ReceiverMainActivity activity;
    private TabLayout tabLayout;
    private ViewPager pager;
    private FragmentType currentType = FragmentType.EmergencyCallMessage;

    private EmergencyCallFragment emergencyCallFragment;
    private ReceiverSafeReturnFragment safeReturnFragment;
    private ShareLocationFragment shareLocationFragment;

    private class MainPagerAdapter extends FragmentStatePagerAdapter {
        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0:
                    return emergencyCallFragment;
                case 1:
                    return safeReturnFragment;
                default:
                    return shareLocationFragment;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_receiver_main, container, false);
        activity = (ReceiverMainActivity) getActivity();

        emergencyCallFragment = new EmergencyCallFragment();
        safeReturnFragment = new ReceiverSafeReturnFragment();
        shareLocationFragment = new ShareLocationFragment();

        tabLayout = rootView.findViewById(ViewIds.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(StringRes.src_f_rm_message)).setTag(FragmentType.EmergencyCallMessage));
        tabLayout.addTab(tabLayout.newTab().setText(getString(StringRes.src_f_rm_safereturn)).setTag(FragmentType.SafeReturn));
        tabLayout.addTab(tabLayout.newTab().setText(getString(StringRes.src_f_rm_share_location)).setTag(FragmentType.ShareLoacation));

        pager = rootView.findViewById(ViewIds.pager);
        pager.setOffscreenPageLimit(tabLayout.getTabCount());
        pager.setAdapter(new MainPagerAdapter(getChildFragmentManager()));
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(this);

        FragmentType redirect = activity.getRedirectMainFragmentType();
        if (redirect != null) {
            activity.setRedirectMainFragmentType(null);
            setCurrentType(redirect);
        }
        return rootView;
    }

    public FragmentType getCurrentType() {
        return currentType;
    }

    public void setCurrentType(FragmentType type) {
        currentType = type;
        if (tabLayout != null) {
            tabLayout.getTabAt(type.ordinal()).select();
        }
    }

    private ListViewProvider currentProvider() {
        switch (currentType) {
            case SafeReturn:
                return safeReturnFragment;
            case ShareLoacation:
                return shareLocationFragment;
            default:
                return emergencyCallFragment;
        }
    }

    private void reload(FragmentType type) {
        if (type == FragmentType.SafeReturn) {
            safeReturnFragment.reload();
        } else if (type == FragmentType.ShareLoacation) {
            shareLocationFragment.reload();
        } else {
            emergencyCallFragment.reload();
        }
    }

    // 선택된 기기가 바뀌면 세 탭 모두 다시 읽는다 (화면이 아직 없으면 화면이 생길 때 읽는다)
    public void reload() {
        if (emergencyCallFragment == null || !isAdded()) {
            return;
        }
        for (FragmentType type : FragmentType.values()) {
            reload(type);
        }
    }

    public FragmentType reloadCurrentType() {
        if (emergencyCallFragment == null) {
            return null;
        }
        updateTabBadge(currentType, 0);
        reload(currentType);
        return currentType;
    }

    public void refreshCurrentTab() {
        FragmentType redirect = activity.getRedirectMainFragmentType();
        if (redirect != null) {
            activity.setRedirectMainFragmentType(null);
        }
        setCurrentType(redirect != null ? redirect : currentType);
    }

    public void onDetachView() {
        // 지도에서 돌아오면 목록 탭을 다시 보여준다
        refreshCurrentTab();
    }

    public void showDefaultMap() {
        showShareLocationData(null);
    }

    public void showShareLocationData(ShareLocationData data) {
        String sessionId = null;
        if (currentType == FragmentType.SafeReturn) {
            sessionId = safeReturnFragment.getSelectedSessionId();
        } else if (currentType == FragmentType.ShareLoacation) {
            sessionId = shareLocationFragment.getSelectedSessionId();
        }
        if (sessionId == null) {
            DialogUtils.showToast(activity, getString(StringRes.src_f_rm_no_data_display_map));
            return;
        }
        Intent intent = new Intent(activity, ReceiverMainMapActivity.class);
        intent.putExtra("type", currentType);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("deviceId", activity.getCurrentDeviceId());
        if (data != null) {
            intent.putExtra("data", data);
        }
        startActivity(intent);
    }

    public boolean handleData(ShareLocationData data) {
        if (emergencyCallFragment == null) {
            return false;
        }
        if (data instanceof SafeReturnData) {
            return safeReturnFragment.insertIfSelected((SafeReturnData) data);
        }
        return shareLocationFragment.insertIfSelected(data);
    }

    public boolean showEmergencyCallMessage(ReceiverMessage.EmergencyCallMessage msg, long seq) {
        return emergencyCallFragment != null && emergencyCallFragment.handleEmergencyMessage(msg, seq);
    }

    public void connectMessageFragment() {
        if (emergencyCallFragment != null) {
            setCurrentType(FragmentType.EmergencyCallMessage);
            emergencyCallFragment.startConnect(true);
        }
    }

    public boolean deleteSelectedSessionMessage() {
        if (currentType == FragmentType.SafeReturn) {
            return safeReturnFragment.deleteSelectedSessionMessage();
        } else if (currentType == FragmentType.ShareLoacation) {
            return shareLocationFragment.deleteSelectedSessionMessage();
        }
        return false;
    }

    public String getSelectedSessionInfo() {
        if (currentType == FragmentType.SafeReturn) {
            return safeReturnFragment.getSelectedSessionInfo();
        } else if (currentType == FragmentType.ShareLoacation) {
            return shareLocationFragment.getSelectedSessionInfo();
        }
        return null;
    }

    public int getSessionIdCount() {
        if (currentType == FragmentType.SafeReturn) {
            return safeReturnFragment.getSessionIdCount();
        } else if (currentType == FragmentType.ShareLoacation) {
            return shareLocationFragment.getSessionIdCount();
        }
        return 0;
    }

    public View getListView() {
        return emergencyCallFragment == null ? null : currentProvider().getListView();
    }

    public void updateTabBadge(FragmentType type, int count) {
        if (tabLayout == null) {
            return;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(type.ordinal());
        if (count == 0) {
            tab.setCustomView(null);
        } else if (tab.getCustomView() == null) {
            BadgeTextView badge = new BadgeTextView(activity);
            badge.setGravity(Gravity.CENTER);
            badge.setText(tab.getText());
            badge.setBadgePosition(BadgeTextView.POSITION_CENTER);
            tab.setCustomView(badge);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        log.debug("onTabSelected >> " + tab.getTag());
        currentType = (FragmentType) tab.getTag();
        pager.setCurrentItem(tab.getPosition());

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (currentType == FragmentType.SafeReturn) {
            notificationManager.cancel(10002);
            if (needsSafeReturnUpdate) {
                needsSafeReturnUpdate = false;
                reloadCurrentType();
                EmergencyDatabaseDao.updateReceiverDeviceMessageSyncFocus(activity, activity.getCurrentDeviceId(), 1, false);
            }
        } else if (currentType == FragmentType.ShareLoacation) {
            notificationManager.cancel(10004);
            if (needsShareLocationUpdate) {
                needsShareLocationUpdate = false;
                reloadCurrentType();
                EmergencyDatabaseDao.updateReceiverDeviceMessageSyncFocus(activity, activity.getCurrentDeviceId(), 2, false);
            }
        }
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
