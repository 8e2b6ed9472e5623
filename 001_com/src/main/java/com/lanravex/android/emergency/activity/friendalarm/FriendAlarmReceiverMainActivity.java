/*
 * Shows a friend's alarm history as two pager pages, safe return and share location, each backed
 * by a fragment built in updateUi from the friend's device id and name read in create. Selecting a
 * tab moves the pager and records currentType. refresh, openMapWithData and updateTabBadge all
 * read currentType to pick the active fragment and tab. Broadcasts announcing new safe-return or
 * share-location data reload the matching fragment, and so does resume. begin and the tab handlers
 * rely on updateUi having already created the tabs, pager, fragments and notification manager,
 * since they dereference them without checks.
 */
package com.lanravex.android.emergency.activity.friendalarm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment.FragmentType;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment.ShareLocationData;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainMapActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.google.android.material.tabs.TabLayout;

import app.config.AnimIds;
import app.config.ColorRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.ConversionUtils;
import app.util.DialogUtils;
import app.widget.BadgeTextView;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The activity is its own TabLayout listener, so tab clicks, and begin's direct calls, all run
 * through onTabSelected.
 */
public class FriendAlarmReceiverMainActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {
    private final static Logger log = Logger.getLogger(FriendAlarmReceiverMainActivity.class);

    private MainPagerAdapter pagerAdapter;
    private TabLayout.Tab safeReturnTab;
    private TabLayout.Tab shareLocationTab;

    String selectedSessionId = null;
    private ActionBar actionBar;
    /**
     * Starts on SafeReturn and is overwritten by every onTabSelected; refresh and openMapWithData
     * branch on it to choose which fragment to act on.
     */
    private FragmentType currentType = FragmentType.SafeReturn;

    /**
     * When set, the next selection of the matching tab clears that tab's badge, resets the flag
     * and writes a false sync-focus value to the database; within this class they are only ever
     * cleared.
     */
    boolean safeReturnSyncPending ;
    boolean shareLocationSyncPending ;

    /**
     * Assigned in updateUi, not at construction, so the badge, toast and map code that use it need
     * updateUi to have run first.
     */
    private FriendAlarmReceiverMainActivity context;
    private TabLayout tabLayout;
    private ViewPager pager;

    private String friendName;
    private String deviceId;
    /**
     * Picks the first tab shown in begin, and defaults to the safe-return tab when the intent
     * lacks the extra.
     */
    private boolean isSafeReturn = true;
    private FriendSafeReturnFragment safeReturnFragment;
    private ReceiverFriendAlarmFragment shareLocationFragment;
    /**
     * Kept so openMapWithData can cancel a toast that is still showing before it shows another or
     * opens the map.
     */
    private Toast toast;
    private NotificationManager notificationManager;

    /**
     * Adds a sequence number and a selection flag to a share-location message; implementing
     * Serializable lets it be put into an Intent or Bundle as a serializable extra.
     */
    public static class ShareLocationItem extends ReceiverMessage.ShareLocationMessage implements Serializable {
        private long seq;
        private boolean selected;

        public ShareLocationItem(String json) {
            super(json);
        }

        public ShareLocationItem(int returnCode, String json) {
            super(returnCode, json);
        }

        public long getSeq() {
            return seq;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setSeq(long seq) {
            this.seq = seq;
        }

    }

    /**
     * Always builds its parent with the fixed return code 21001; the destination location is not
     * parsed from the JSON and stays null until setDestLocation is called.
     */
    public static class ShareLocationWithDestination extends ShareLocationItem {
        private ReceiverMessage.LocationInfo destLocation;

        public ShareLocationWithDestination(String json) {
            super(21001, json);
        }

        public ReceiverMessage.LocationInfo getDestLocation() {
            return destLocation;
        }

        public void setDestLocation(ReceiverMessage.LocationInfo destLocation) {
            this.destLocation = destLocation;
        }
    }

    /**
     * The page count is fixed at construction. getItem hands back the fragment instances the
     * activity already holds, so the references the activity reloads are the pages on screen.
     * Position 0 gives safe return, 1 gives share location, and any other position gives null.
     */
    private class MainPagerAdapter extends FragmentStatePagerAdapter {
        int count = 0;

        public MainPagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public int getCount() {
            return this.count;
        }

        @Override
        public Fragment getItem(int pos) {

            switch (pos) {
                case 0:
                    return getSafeReturnFragment(FriendAlarmReceiverMainActivity.this);
                case 1:
                    return getShareLocationFragment(FriendAlarmReceiverMainActivity.this);
            }

            return null;
        }

    }

    /**
     * If the intent is null, deviceId and friendName stay null and are passed on as null in the
     * fragments' arguments and the map intent.
     */
    @Override
    protected void create() {
        setContentView(LayoutRes.fragment_receiver_main);

        Intent it = getIntent();
        if (it != null) {
            deviceId = it.getStringExtra("friendDeviceID");
            friendName = it.getStringExtra("friendName");
            isSafeReturn = it.getBooleanExtra("isSafeReturn", true);
        }
        // The empty check runs first, so equals is never called on a null target. The action bar
        // and status bar are recolored only when the target equals that one value.
        if (!TextUtils.isEmpty(app.getConfig().getTarget())) {
            if (app.getConfig().getTarget().equals("gimcheon")) {
                final ColorDrawable cd = new ColorDrawable(getColor(ColorRes.color_primary_dark));
                getSupportActionBar().setBackgroundDrawable(cd);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorRes.color_primary_dark_user));
            }
        }
    }

    @Override
    protected void begin() {
        // Calls onTabSelected directly rather than selecting the tab, so the pager page,
        // currentType, notification cancel and badge handling all happen before any user
        // interaction.
        if (isSafeReturn) {
            onTabSelected(safeReturnTab);
        } else {
            onTabSelected(shareLocationTab);
        }
    }

    /**
     * Re-runs tab handling for whatever currentType holds; any value other than the two known
     * types does nothing.
     */
    void selectCurrentTab() {
        if (this.currentType == FragmentType.SafeReturn) {
            onTabSelected(safeReturnTab);
        } else if (this.currentType == FragmentType.ShareLoacation){
            onTabSelected(shareLocationTab);
        }
    }


    private String getCurrentDeviceId() {
        return deviceId;
    }

    @Override
    protected void pause() {

    }

    /**
     * Reloads both fragments so data that arrived while the activity was in the background shows
     * up. The null checks cover a resume that happens before updateUi has created them.
     */
    @Override
    protected void resume() {
        if (safeReturnFragment != null) {
            safeReturnFragment.reload();
        }
        if (shareLocationFragment != null) {
            shareLocationFragment.reload();
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Registers five actions, but handleBroadcastMessage acts only on the two ADD_..._MESSAGE_DATA
     * actions; the other three reach it and change nothing.
     */
    @Override
    protected void register() {
        log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>> register()");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanravex.android.emergency.ACTION_ADD_SHARE_LOCATION_MESSAGE_DATA");
        filter.addAction("com.lanravex.android.emergency.ACTION_ADD_SAFE_RETURN_MESSAGE_DATA");

        filter.addAction("com.lanravex.android.emergency.ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE");
        filter.addAction("com.lanravex.android.emergency.service.receiver.ACTION_EMERGENCY_CALL_CONTINUOUS_ALARM_CANCEL");
        filter.addAction("com.lanravex.android.emergency.service.ACTION_EMERGENCY_CALL_STATUS");

        registerPrivateBroadcastReceiver(filter);
    }

    @Override
    protected void updateUi() {
        this.context = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        this.safeReturnFragment = new FriendSafeReturnFragment();
        this.shareLocationFragment = new ReceiverFriendAlarmFragment();

        // The same Bundle instance is given to both fragments, so both receive identical device id
        // and name arguments.
        Bundle args = new Bundle();
        args.putString("friendDeviceID", deviceId);
        args.putString("friendName", friendName);
        this.safeReturnFragment.setArguments(args);
        this.shareLocationFragment.setArguments(args);

        this.actionBar = getSupportActionBar();
        this.actionBar.setTitle(getString(StringRes.bottom_sheet_menu1));
        this.actionBar.setSubtitle(friendName);
        this.actionBar.setDisplayHomeAsUpEnabled(true);

        tabLayout = (TabLayout) findViewById(ViewIds.tabLayout);
        TextView textView = new TextView(context);
        textView.setText(getString(StringRes.src_f_rm_safereturn));
        BadgeTextView testBadge = new BadgeTextView(context);
        testBadge.setText(getString(StringRes.src_f_rm_safereturn) + " " + 1);
        testBadge.setBadgePosition(5);
        testBadge.show();
        // Each tab's tag holds its FragmentType. onTabSelected casts the tag straight back to
        // FragmentType, so any tab added without such a tag would break that cast.
        safeReturnTab = tabLayout.newTab().setText(getString(StringRes.src_f_rm_safereturn)).setTag(FragmentType.SafeReturn);
        tabLayout.addTab(safeReturnTab);
        shareLocationTab = tabLayout.newTab().setText(getString(StringRes.src_f_rm_share_location)).setTag(FragmentType.ShareLoacation);
        tabLayout.addTab(shareLocationTab);

        pager = (ViewPager) findViewById(ViewIds.pager);
        // An offscreen limit equal to the tab count, 2, keeps both pages alive, so switching tabs
        // does not destroy the fragment the activity keeps reloading.
        pager.setOffscreenPageLimit(tabLayout.getTabCount());
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        pager.setAdapter(pagerAdapter);
        // Swiping the pager updates the selected tab through this listener; clicking a tab reaches
        // onTabSelected through the listener set below.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));


        tabLayout.setOnTabSelectedListener(this);
    }

    /**
     * Only zero versus nonzero matters; the count itself is never displayed. For example, a count
     * of 3 on SafeReturn installs a BadgeTextView labelled with the safe-return text, and a later
     * count of 0 removes the custom view so the plain tab text returns.
     */
    void updateTabBadge(FragmentType tabType, int count) {
        TabLayout.Tab tab = null;
        String label = null;
        if (tabType == FragmentType.SafeReturn) {
            tab = this.safeReturnTab;
            label = getString(StringRes.src_f_rm_safereturn);

        } else if (tabType == FragmentType.ShareLoacation) {
            tab = this.shareLocationTab;
            label = getString(StringRes.src_f_rm_share_location);
        }

        if (tab != null) {
            if (count == 0) {
                tab.setCustomView(null);
            } else {

                BadgeTextView badge = null;
                // A new badge is built only when the tab has no custom view yet, so repeated
                // nonzero calls reuse the existing view.
                if (tab.getCustomView() == null) {
                    badge = new BadgeTextView(context);
                    badge.setLayoutParams(new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT));
                    badge.setGravity(Gravity.CENTER);
                    badge.setBadgePosition(5);
                    badge.setMaxLines(2);
                    badge.setEllipsize(TextUtils.TruncateAt.END);
                    // Text size auto-fits from 8dp up to the view's current text size converted to
                    // dp, in 1dp steps, so long labels shrink to fit within the two allowed lines.
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(badge,
                            8, ConversionUtils.pxTodp(context, badge.getTextSize()), 1,
                            TypedValue.COMPLEX_UNIT_DIP);

                    tab.setCustomView(badge);
                }

                // The badge is non-null only when it was just created above, so an already
                // installed custom view keeps its existing text.
                if (badge != null) {
                    badge.setText(label);
                }
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Clears the active tab's badge and reloads its fragment, then returns the type that was
     * refreshed. It returns null when currentType is neither of the two known types.
     */
    public ReceiverMainFragment.FragmentType refresh() {
        if (currentType == FragmentType.SafeReturn) {
            updateTabBadge(currentType, 0);
            safeReturnFragment.reload();
        } else if (currentType == FragmentType.ShareLoacation) {
            updateTabBadge(currentType, 0);
            shareLocationFragment.reload();
        } else {
            return null;
        }

        return currentType;
    }

    void openMap() {
        openMapWithData(null);
    }

    /**
     * Takes the selected session id and the item list from the active fragment. An empty list
     * shows a no-data toast and stops. A null session id with a non-empty list does nothing.
     * Otherwise it opens the map activity for that session, for example type ShareLoacation with
     * the selected session, this friend's device id and the optional data extra.
     */
    void openMapWithData(ShareLocationData data) {
        String sessionId = null;
        CopyOnWriteArrayList items = null;

        if (currentType == FragmentType.SafeReturn) {
            sessionId = safeReturnFragment.getSelectedSessionId();
            items = (CopyOnWriteArrayList) safeReturnFragment.getItemList();
        } else if (currentType == FragmentType.ShareLoacation) {
            sessionId = shareLocationFragment.getSelectedSessionId();
            items = (CopyOnWriteArrayList) shareLocationFragment.getItemList();
        }

        // Cancelling first means a quick second tap replaces the earlier toast instead of queueing
        // behind it.
        if(this.toast != null) {
            this.toast.cancel();
            this.toast = null;
        }

        if (items.isEmpty()) {
            toast = DialogUtils.showToast(context, getString(StringRes.src_f_rm_no_data_display_map));
            return;
        }

        if (sessionId != null) {

            Intent intent = new Intent(context, ReceiverMainMapActivity.class);
            intent.putExtra("type", currentType);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("deviceId", getCurrentDeviceId());
            intent.putExtra("datas", true);
            if (data != null) {
                intent.putExtra("data", data);
            }

            // The id sent to the map is also remembered in selectedSessionId on the activity.
            this.selectedSessionId = sessionId;
            // Sets, rather than adds, the flags, so NEW_TASK is the only flag on the map intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            context.overridePendingTransition(AnimIds.slide_in_up_short, AnimIds.slide_out_up_short);
        }
    }

    void showMap(ShareLocationData data) {
        openMapWithData(data);
    }

    /**
     * Only the two add-data actions are handled. Each reloads just its own fragment, and the null
     * check covers a broadcast that arrives before updateUi.
     */
    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        if (intent.getAction().equals("com.lanravex.android.emergency.ACTION_ADD_SAFE_RETURN_MESSAGE_DATA")) {
            log.error(">>>>>>>>>>>>>>>>>>>>>>>>>>>>> ACTION_ADD_SAFE_RETURN_MESSAGE_DATA MAIN activity ");
            if (safeReturnFragment != null) {
                safeReturnFragment.reload();
            }

        } else if (intent.getAction().equals("com.lanravex.android.emergency.ACTION_ADD_SHARE_LOCATION_MESSAGE_DATA")) {
            log.error(">>>>>>>>>>>>>>>>>>>>>>>>>>>>> ACTION_ADD_SHARE_LOCATION_MESSAGE_DATA MAIN activity ");
            if (shareLocationFragment != null) {
                shareLocationFragment.reload();
            }
        }
    }

    /**
     * Reuses the receiver menu: the map item is retitled, the more and new-message items are
     * hidden and the refresh item is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuRes.activity_receiver_main, menu);
        menu.findItem(ViewIds.mapAction).setTitle(StringRes.path);
        menu.findItem(ViewIds.moreAction).setVisible(false);
        menu.findItem(ViewIds.newMessageViewAction).setVisible(false);
        menu.findItem(ViewIds.refreshPath).setVisible(true);
        return true;
    }

    /**
     * Home finishes the activity, refresh reloads the active page and map opens the path map.
     * Every item is still passed to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FriendAlarmReceiverMainActivity.this.finish();
        } else if (item.getItemId() == ViewIds.refreshPath) {
            refresh();
        } else if (item.getItemId() == ViewIds.mapAction) {
            openMap();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The order matters: currentType is set from the tag before the pager moves and before the
     * type checks below. The matching notification is cancelled, and a pending sync flag clears
     * the badge and writes the sync-focus value (1 for safe return, 2 for share location) as
     * false. The options menu is then rebuilt.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        log.debug("onTabSelected >> " + tab.getTag());
        currentType = (FragmentType) tab.getTag();
        pager.setCurrentItem(tab.getPosition());

        if (currentType == FragmentType.SafeReturn) {
            notificationManager.cancel(10002);
            if(safeReturnSyncPending ) {
                updateTabBadge(currentType, 0);
                safeReturnSyncPending = false;
                EmergencyDatabaseDao.updateReceiverDeviceMessageSyncFocus(context, getCurrentDeviceId(), 1, false);
            }
        } else if(currentType == FragmentType.ShareLoacation){
            // 10004 is also the notificationId that LocationAlarmActivity passes to the map
            // viewer.
            notificationManager.cancel(10004);

            if(shareLocationSyncPending) {
                updateTabBadge(currentType, 0);
                shareLocationSyncPending = false;
                EmergencyDatabaseDao.updateReceiverDeviceMessageSyncFocus(context, getCurrentDeviceId(), 2, false);
            }

        }
        context.supportInvalidateOptionsMenu();
    }


    /**
     * Static accessors that the pager adapter calls to get the activity's own fragment instances;
     * they return null until updateUi has assigned them.
     */
    static FriendSafeReturnFragment getSafeReturnFragment(FriendAlarmReceiverMainActivity activity) {
        return activity.safeReturnFragment;
    }

    static ReceiverFriendAlarmFragment getShareLocationFragment(FriendAlarmReceiverMainActivity activity) {
        return activity.shareLocationFragment;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Lets outside callers switch pages. The assignment happens before selectCurrentTab, which
     * reads currentType to decide which tab to handle.
     */
    public void setCurrentType(FragmentType type) {

        this.currentType = type;
        this.selectCurrentTab();
    }

    public FragmentType getCurrentType() {
        return this.currentType;
    }

    /**
     * When the safe-return page is active, selecting tab index 1 switches to share location, and
     * the tab listener then runs onTabSelected; on any other page nothing changes besides the log
     * line.
     */
    public void changeMap(ShareLocationWithDestination data) {

        if (this.getCurrentType() == FragmentType.SafeReturn) {
            // share location tab change
            tabLayout.getTabAt(1).select();
        }
        log.debug("chage map");

    }
}
