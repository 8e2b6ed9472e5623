/*
 * Runs the receiver-mode main screen. A drawer lists the monitored devices, a toolbar and a bottom
 * bar act on the selected device, and a ReceiverMainFragment shows that device's safe-return,
 * shared-location and emergency-call messages. At start the screen fetches the device list from
 * the server and merges it into the local receiver_device table. A DeviceListLoadTask then
 * rebuilds deviceList and the drawer submenu off the UI thread and chooses the device to show.
 * Local broadcasts feed new messages into the fragment or raise "new" badges, and
 * updateDeviceBadges recomputes those badges from per-device message-sync records. The load task
 * clears and refills deviceList and the submenu together, because menu item ids must equal list
 * positions.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.TourGuide;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.FeatureFlags;
import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.MipmapResourceIds;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.util.AppHelper;
import app.util.AppUtils;
import app.util.BitUtils;
import app.util.BitmapUtil;
import app.util.BackgroundExecutor;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.ImageUtil;
import app.util.IntentLauncher;
import app.util.JsonUtils;
import app.util.PermissionUtils;
import app.util.PrefUtils;
import app.util.TourGuideUtils;
import app.util.DeviceUtils;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.IntroGuideActivity;
import com.lanravex.android.emergency.activity.NoticeActivity;
import com.lanravex.android.emergency.activity.UserManualActivity;
import com.lanravex.android.emergency.activity.user.UserMainActivity;
import com.lanravex.android.emergency.activity.user.UserSettingsActivity;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.security.SecurityLauncher;
import com.lanravex.android.emergency.security.SecurityMainActivity;
import com.lanravex.android.emergency.service.ReceiverMainService;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melnykov.fab.FloatingActionButton;

import app.widget.BadgeDrawable;

import app.widget.LoadingDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Builder;
import lombok.Data;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.http.MultipartPart;

import org.json.JSONObject;

import app.model.DeviceMessageSync;
import app.model.ReceiverDevice;

/**
 * Acts as the drawer's item listener and as the fragment's ListViewListener. The fragment reports
 * finished list loads through onLoaded and refreshes through onRefreshed, and those callbacks are
 * what finally hide the progress dialog after a device switch.
 */
public class ReceiverMainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, ReceiverMainFragment.ListViewListener {

    /**
     * Custom broadcast actions added to the filter in register() and dispatched in
     * handleBroadcastMessage. Other components can send them to push message data, reload the
     * device list or report call-control state to this screen.
     */
    public static final String ACTION_RESTORE_MAPVIEW = "com.lanravex.android.emergency.ACTION_RESTORE_MAPVIEW";
    public static final String ACTION_ADD_SAFE_RETURN_MESSAGE_DATA = "com.lanravex.android.emergency.ACTION_ADD_SAFE_RETURN_MESSAGE_DATA";
    public static final String ACTION_ADD_SHARE_LOCATION_MESSAGE_DATA = "com.lanravex.android.emergency.ACTION_ADD_SHARE_LOCATION_MESSAGE_DATA";
    public static final String ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE = "com.lanravex.android.emergency.ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE";
    public static final String ACTION_RECEIVER_DEVICE_RELOAD = "com.lanravex.android.emergency.ACTION_RECEIVER_DEVICE_RELOAD";
    public static final String ACTION_RELOAD_PROFILE_IMAGE = "com.lanravex.android.emergency.ACTION_RELOAD_PROFILE_IMAGE";
    public static final String ACTION_CONTROL_EMERGENCY_CALL_STARTED = "com.lanravex.android.emergency.ACTION_CONTROL_EMERGENCY_CALL_STARTED";
    public static final String ACTION_RECEIVER_DEVICE_RELOAD_WITH_LIST_SYNC = "com.lanravex.android.emergency.ACTION_RECEIVER_DEVICE_RELOAD_WITH_LIST_SYNC";

    /**
     * Request code that activityResult matches for the settings screen. The notice screen uses the
     * literal 1, image picking 2, the overlay permission 4 and the security launcher 5.
     */
    public static final int ACTIVITY_REQUESTCODE_SETTINGS = 3;
    public static final int POPUP_MENU_SHOW = 1;
    public static final int POPUP_MENU_PIC_IMAGE = 2;
    public static final int POPUP_MENU_DELETE = 3;

    public static final int POPUP_MENU_DEVICE_LOCATION_INFO_CURRENT = 1;
    public static final int POPUP_MENU_DEVICE_LOCATION_INFO_ALARM = 2;
    public static final int POPUP_MENU_DEVICE_MDM = 5;
    public static final int POPUP_MENU_DEVICE_MORE_REQ_LOCATION_ACCESS = 1;
    public static final int POPUP_MENU_DEVICE_MORE_DELETE = 2;
    public static final int POPUP_MENU_DEVICE_MORE_LOCATION_ALARM = 3;
    private final AtomicInteger idCounter = new AtomicInteger(0);

    /**
     * Device id that selectDevice saves under "receiverDefaultShowDeviceId". begin() reads it
     * once, and DeviceListLoadTask prefers it when choosing the first device on a non-skip load.
     */
    private String defaultDeviceId;
    /**
     * Mirrors a boolean preference. It is re-read in create, resume and isShowMap, so the field is
     * only as fresh as the last of those calls.
     */
    private boolean showMap = false;
    private boolean safeReturnEnabled = false;
    /**
     * safeReturnNew, shareLocationNew and emergencyCallNew are used as 0/1 flags, not counts. The
     * first two decide whether onCreateOptionsMenu shows the "N" badge. updateDeviceBadges resets
     * all three for the current device before recomputing them.
     */
    private int safeReturnNew;
    private int shareLocationNew;
    private int emergencyCallNew;
    private LoadingDialog progressDialog;
    private ImageView profileImageView;
    /**
     * True while no own profile image is shown. The profile popup then hides its Show and Delete
     * entries, leaving only the gallery pick.
     */
    private boolean profileImageDefault;
    private PopupMenu profileMenu;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private TourGuide tourStep;
    /**
     * Set the first time the message-list menu is built, so the deferred tour is scheduled at most
     * once per activity instance even though the menu is invalidated often.
     */
    private boolean tourStarted;
    private BottomNavigationView bottomNavigation;
    private TextView copyrightText;
    private FloatingActionButton connectFab;
    private SegmentedGroup switchGroup;
    private View newMessageView;
    private View navigationHeader;
    /**
     * Created in begin() and then dereferenced without null checks by menu creation, broadcast
     * handling and resume. Those paths therefore assume begin() has already run.
     */
    private ReceiverMainFragment contentController;
    /**
     * Id of the device whose data is shown. It is null before the first load completes and after
     * the shown device is deleted. getCurrentDeviceId reports null as the string "empty".
     */
    private String currentDeviceId;
    /**
     * Filled only by DeviceListLoadTask in database query order. The item at index i has id i, and
     * its drawer menu item uses the same id, which onNavigationItemSelected relies on when it
     * calls deviceList.get(itemId).
     */
    private final List<ReceiverDeviceItem> deviceList = new ArrayList<>();
    private final List<ReceiverDeviceItem> pendingDeviceList = new ArrayList<>();
    /**
     * Per-device extras keyed by device id, filled by fetchDeviceList from the server's
     * connectable field. Entries are only put, never removed, in the code here. They decide
     * whether connectFab is visible for the selected device.
     */
    private final Map<String, ReceiverDeviceExtrasVo> deviceExtrasMap = new HashMap<>();
    /**
     * The running load task, kept so destroy() can cancel it.
     */
    private DeviceListLoadTask loadTask;
    /**
     * Counts onLoaded callbacks since the last device switch. selectDevice resets it to 0, and the
     * post-load work in onLoaded runs from the third callback on.
     */
    private int loadedCount = 0;
    /**
     * Set by the restore-map broadcast and consumed once in resume(), which asks the fragment to
     * detach its view and then clears the flag.
     */
    private boolean restoreMapView;
    private AlertDialog ratingDialog;
    /**
     * Becomes true on the first completed load. After that, onLoaded refreshes the current tab
     * instead of offering the rating dialog, and drawer selections close the open drawer.
     */
    private boolean ratingShown;
    /**
     * Cached result of the last checkServiceValid call. The nickname action and the profile image
     * click read this cache without re-reading the preference.
     */
    private boolean serviceInvalid;
    /**
     * Requests one extra server sync after the next non-skip local load. It comes from the
     * launching intent or the reload-with-sync broadcast and is cleared once that sync starts.
     */
    private boolean forceListSync;
    /**
     * Fragment type requested by the launching intent. Exposed through the getter and setter for
     * the fragment to read and overwrite.
     */
    private ReceiverMainFragment.FragmentType redirectFragmentType;

    @Override
    protected void create() {
        // Records 2 as the last shown service type; switchToUserMain writes 1 to the same key when
        // leaving.
        PrefUtils.put(this, "lastShowServiceType", 2);
        setTheme(StyleIds.AppTheme_NoActionBar_UserMain);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(LayoutRes.activity_receiver_main);
        // Launch options: whether to force a server list sync, which fragment tab to open first,
        // and whether safe return is enabled. safeReturnEnabled defaults to true when the extra is
        // absent.
        forceListSync = getIntent().getBooleanExtra("forceReceiverDeviceListSync", false);
        redirectFragmentType = (ReceiverMainFragment.FragmentType) getIntent().getSerializableExtra("redirectMainFragmentType");
        showMap = PrefUtils.get(context).getBoolean("gimcheonShowMapEnable", false);
        safeReturnEnabled = getIntent().getBooleanExtra("isSafeReturn", true);
        log.debug(">>>>>>>>>>>>  isShowMap : " + showMap + ", requestForceReceiverDeviceListSync : " + forceListSync);
    }

    @Override
    protected void register() {
        // Collects the custom actions above, the receiver service's invalid-service,
        // connection-status and integration alarm actions, and locale changes. The base class
        // registers the filter, and every match is routed to handleBroadcastMessage.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ADD_SAFE_RETURN_MESSAGE_DATA);
        filter.addAction(ACTION_ADD_SHARE_LOCATION_MESSAGE_DATA);
        filter.addAction(ACTION_RESTORE_MAPVIEW);
        filter.addAction("com.lanravex.android.emergency.service.receiver.ACTION_INVALID_SERVICE");
        filter.addAction(ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE);
        filter.addAction(ACTION_RECEIVER_DEVICE_RELOAD);
        filter.addAction(ACTION_RELOAD_PROFILE_IMAGE);
        filter.addAction("com.lanravex.android.emergency.service.receiver.ACTION_SERVICE_CONNECTION_STATUS");
        filter.addAction("com.lanravex.android.emergency.service.receiver.integration.ACTION_RECEIVER_INTEGRATION_EMERGENCY_CALL_MESSAGE");
        filter.addAction(ACTION_CONTROL_EMERGENCY_CALL_STARTED);
        filter.addAction(ACTION_RECEIVER_DEVICE_RELOAD_WITH_LIST_SYNC);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerPrivateBroadcastReceiver(filter);
    }

    @Override
    protected void updateUi() {
        // Builds the toolbar, drawer, navigation header, bottom bar and connect button. Feature
        // flags and the configured target decide which menu entries are kept.
        progressDialog = new LoadingDialog(this);
        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(StringRes.layout_f_um_receiver_mode);
        drawerLayout = findViewById(ViewIds.drawerLayout);
        // Locking the drawer closed stops the user from swiping it open. The home button can still
        // open it with openDrawer, because the lock only blocks user gestures.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View view) {
                getWindow().setStatusBarColor(ContextCompat.getColor(ReceiverMainActivity.this, ColorRes.color_primary_dark));
            }

            @Override
            public void onDrawerOpened(View view) {
            }

            @Override
            public void onDrawerSlide(View view, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Darkens the status bar to the opaque color as soon as the drawer starts settling
                // from the closed state. onDrawerClosed restores the normal color, so the bar
                // matches the drawer only while it is shown.
                if (newState == DrawerLayout.STATE_SETTLING && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(ReceiverMainActivity.this, ColorRes.color_primary_dark_opaque));
                }
            }
        });
        navigationView = findViewById(ViewIds.navigationView);
        navigationView.setItemIconTintList(null);
        // The record-management entry stays only when the ReceiverRecordEnabled feature bit is set
        // in the app configuration.
        if (!BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.ReceiverRecordEnabled})) {
            navigationView.getMenu().findItem(ViewIds.recordManageAction).setVisible(false);
        }
        // The MDM entry is hidden when bit value 2 is set in the stored startup flags, which
        // default to 0, or when the MDMDisabled configuration bit is set. The bottom bar applies
        // the same test further down.
        int startupFeatureFlags = PrefUtils.get(context).getInt("startupFeatureFlags", 0);
        if (BitUtils.bitwise(startupFeatureFlags, new int[]{2})
                || BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.MDMDisabled})) {
            navigationView.getMenu().findItem(ViewIds.mdmAction).setVisible(false);
        }
        initNavigationHeader();
        navigationView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            }
        });
        navigationView.setNavigationItemSelectedListener(this);
        toolbar.setNavigationIcon(DrawableRes.ic_drawer);
        copyrightText = findViewById(ViewIds.copyrightText);
        bottomNavigation = findViewById(ViewIds.bottomNavigationView);
        // When a build target is configured, three bottom-bar icons are tinted with the dark
        // primary color using SRC_IN, which replaces the icon's colors and keeps its alpha shape.
        if (app.getConfig().getTarget() != null) {
            Drawable icon = bottomNavigation.getMenu().findItem(ViewIds.recordManageAction).getIcon();
            int color = getColor(ColorRes.color_primary_dark);
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            icon.setColorFilter(color, mode);
            bottomNavigation.getMenu().findItem(ViewIds.currentLocationAction).getIcon().setColorFilter(getColor(ColorRes.color_primary_dark), mode);
            bottomNavigation.getMenu().findItem(ViewIds.locationAlarmAction).getIcon().setColorFilter(getColor(ColorRes.color_primary_dark), mode);
        }
        if (BitUtils.bitwise(startupFeatureFlags, new int[]{2})
                || BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.MDMDisabled})) {
            bottomNavigation.getMenu().removeItem(ViewIds.mdmAction);
        }
        // Security is removed from the bottom bar unless the SecurityEnabled configuration bit is
        // set, so the securityAction branch below is reachable only in that case.
        if (!BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.SecurityEnabled})) {
            bottomNavigation.getMenu().removeItem(ViewIds.securityAction);
        }
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Every bottom-bar action first checks the service flag and then needs the current
                // device in deviceList. Without a device it shows the "register first" dialog and
                // does nothing else.
                if (!checkServiceValid()) {
                    return false;
                }
                ReceiverDeviceItem d = findDeviceById(currentDeviceId);
                if (d == null) {
                    log.warn("current receiver device item is null.");
                    DialogUtils.showDialog(context, getString(StringRes.src_f_us_no_register_receiver_after_add));
                    return false;
                }
                if (item.getItemId() == ViewIds.mdmAction) {
                    openMdmScreen(d);
                } else if (item.getItemId() == ViewIds.recordManageAction) {
                    openRecordManager(d);
                } else if (item.getItemId() == ViewIds.currentLocationAction) {
                    requestUserLocation(d, true);
                } else if (item.getItemId() == ViewIds.locationAlarmAction) {
                    openLocationAlarmScreen(d);
                } else if (item.getItemId() == ViewIds.securityAction) {
                    // Request code 5 comes back through activityResult, which opens the security
                    // main screen on RESULT_OK.
                    SecurityLauncher.getInstance().startSecurity(ReceiverMainActivity.this, 5);
                }
                // Returning false tells BottomNavigationView not to mark the item as selected, so
                // the bar behaves like a row of buttons instead of tabs.
                return false;
            }
        });
        connectFab = findViewById(ViewIds.connectFab);
        // Runs on every global layout pass of the button and returns at once while the button is
        // hidden. The tour therefore appears the first time the button is laid out as visible.
        connectFab.getViewTreeObserver().addOnGlobalLayoutListener(() -> showConnectFabTour());
        connectFab.setOnClickListener(view -> onConnectFabClick(view));
        ImageView logoImage = findViewById(ViewIds.bottomLogoImage);
        // The bottom logo is shown only when external resources supply a non-zero resource id.
        // Tapping it opens the home website in a browser only when a URL is set.
        if (app.getExternalResources().getReceiverMainBottomLogoResourceId() != 0) {
            logoImage.setBackgroundResource(app.getExternalResources().getReceiverMainBottomLogoResourceId());
            logoImage.setVisibility(View.VISIBLE);
            logoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (app.getExternalResources().getHomeWebSiteUrl() != null) {
                        IntentLauncher.goUrlExternalWebBrowser(context, app.getExternalResources().getHomeWebSiteUrl());
                    }
                }
            });
        }
        getIntent().getBooleanExtra("redirectSwitchMain", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu from the fragment's current tab. Safe-return and shared-location
        // tabs get the message menu with delete and new-message actions. The emergency-call tab
        // gets its own menu, whose connect action is visible only with the ReceiverControlEnabled
        // bit. Other tab types add no items here.
        ReceiverMainFragment.FragmentType currentType = contentController.getCurrentType();
        if (currentType != ReceiverMainFragment.FragmentType.SafeReturn
                && contentController.getCurrentType() != ReceiverMainFragment.FragmentType.ShareLoacation) {
            if (contentController.getCurrentType() == ReceiverMainFragment.FragmentType.EmergencyCallMessage) {
                getMenuInflater().inflate(MenuRes.activity_receiver_main_emergency_call, menu);
                MenuItem item = menu.findItem(ViewIds.emergencyCallConnecteAction);
                DialogUtils.setCustomActionBarMenuItem(this, item);
                item.setVisible(BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.ReceiverControlEnabled}));
                if (item.isVisible()) {
                    // The connect-action tour is shown only while that action is visible. Tapping
                    // its overlay closes the tour and switches the fragment to the safe-return
                    // tab.
                    final TourGuide tour = TourGuideUtils.Builder.create(this)
                            .description(getString(StringRes.src_a_rm_tour_guide_left_control_connect_btn))
                            .component(item.getActionView())
                            .flag(TourGuideUtils.FLAG_NO_WITH | TourGuideUtils.FLAG_NO_POINTER)
                            .viewable(TourGuideUtils.Builder.Viewable.builder()
                                    .flag(TourGuideUtils.FLAG_DONT_SHOW_RECEIVER_CONTROL_MODE).flip(true).build()).show();
                    if (tour != null) {
                        tour.mOverlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tour.cleanUp();
                                contentController.setCurrentType(ReceiverMainFragment.FragmentType.SafeReturn);
                            }
                        });
                    }
                }
            }
        } else {
            getMenuInflater().inflate(MenuRes.activity_receiver_main, menu);
            MenuItem deleteItem = menu.findItem(ViewIds.messageDeleteAction);
            // The delete action is made visible only while the fragment is visible and has at
            // least one selected session. Otherwise it keeps its visibility from the inflated
            // menu.
            if (contentController.isVisible()) {
                deleteItem.setVisible(contentController.getSessionIdCount() > 0);
            }
            final MenuItem newMessageItem = menu.findItem(ViewIds.newMessageViewAction);
            // The new-message item gets a custom badge layout. Its text view shows "N" when the
            // flag for the current tab is set. For example, safeReturnNew = 1 on the SafeReturn
            // tab shows "N", while the same flag on the ShareLoacation tab hides it.
            MenuItemCompat.setActionView(newMessageItem, LayoutRes.menu_badge_receiver_new_message);
            RelativeLayout actionView = (RelativeLayout) MenuItemCompat.getActionView(newMessageItem);
            TextView badgeText = actionView.findViewById(ViewIds.text);
            if (contentController.getCurrentType() == ReceiverMainFragment.FragmentType.SafeReturn && safeReturnNew > 0) {
                badgeText.setText("N");
                badgeText.setVisibility(View.VISIBLE);
            } else if (contentController.getCurrentType() == ReceiverMainFragment.FragmentType.ShareLoacation && shareLocationNew > 0) {
                badgeText.setText("N");
                badgeText.setVisibility(View.VISIBLE);
            } else {
                badgeText.setVisibility(View.GONE);
            }
            // Clicks on a custom action view are not delivered to onOptionsItemSelected, so the
            // view forwards them itself. It is also stored in newMessageView as the anchor for the
            // deferred tour.
            actionView.setClickable(true);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOptionsItemSelected(newMessageItem);
                }
            });
            newMessageView = actionView;
            if (!tourStarted) {
                tourStarted = true;
                // The tour waits 500 ms so the freshly set action view is laid out before the tour
                // targets it.
                handler.postDelayed(() -> showDeferredTour(), 500L);
            }
        }
        // With a configured target, the device-delete item is retitled with a fixed literal. The
        // lookup expects an inflated menu containing that item.
        if (app.getConfig().getTarget() != null) {
            menu.findItem(ViewIds.deleteDeviceAction).setTitle("\ubcf4\ud638\uc790 \uc0ad\uc81c");
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        log.debug("navigation item selected >>  " + item.getItemId());
        // Once the first load has finished, a drawer selection closes the open drawer before it is
        // handled.
        if (ratingShown && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        // Items in the device group use their deviceList index as item id. An out-of-range id is
        // ignored, and picking the device already shown returns without reloading. Any other pick
        // goes through selectDevice.
        if (item.getGroupId() == ViewIds.menuReceiverDeviceGroup) {
            if (deviceList.size() > item.getItemId()) {
                ReceiverDeviceItem d = deviceList.get(item.getItemId());
                if (currentDeviceId != null && currentDeviceId.equals(d.getDeviceId())) {
                    return true;
                }
                log.debug("selected device(" + item.getItemId() + ") >> " + d.getDeviceId());
                selectDevice(d);
            }
            return true;
        } else if (item.getItemId() == ViewIds.addAction) {
            openUserInvitation();
        } else if (item.getItemId() == ViewIds.noticeAction) {
            startActivityForResult(new Intent(this, NoticeActivity.class), 1);
        } else if (item.getItemId() == ViewIds.recordManageAction) {
            ReceiverDeviceItem d = findDeviceById(currentDeviceId);
            if (d != null) {
                openRecordManager(d);
            }
        } else if (item.getItemId() == ViewIds.introGuideAction) {
            startActivity(new Intent(this, IntroGuideActivity.class));
        } else if (item.getItemId() == ViewIds.manualAction) {
            // The built-in manual screen is used only when no target is configured. Otherwise a
            // PDF path on the configured server is opened in an external browser.
            if (app.getConfig().getTarget() == null && TextUtils.isEmpty(app.getConfig().getTarget())) {
                Intent intent = new Intent(this, UserManualActivity.class);
                intent.putExtra("defaultApp", "receiver");
                startActivity(intent);
            } else {
                try {
                    // URLEncoder encodes spaces as "+", so each "+" is rewritten to "%20" for use
                    // in a URL path. For example, "a b.pdf" becomes "a+b.pdf" and then
                    // "a%20b.pdf".
                    IntentLauncher.goUrlExternalWebBrowser(this, app.getConfig().getHttpUrl(this, "/res/pdf/" + URLEncoder.encode("app-manual-android.pdf", "utf8").replaceAll("\\+", "%20")));
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        } else if (item.getItemId() == ViewIds.mdmAction) {
            ReceiverDeviceItem d = findDeviceById(currentDeviceId);
            if (d != null) {
                openMdmScreen(d);
            }
        }
        return true;
    }

    /**
     * Linear search of deviceList by device id. A null id, or an id not in the list, returns null.
     */
    private ReceiverDeviceItem findDeviceById(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        for (ReceiverDeviceItem d : deviceList) {
            if (d.getDeviceId().equals(deviceId)) {
                return d;
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log.debug("onOptionsItemSelected() >> " + item.getItemId());

        // The home button refreshes the device badges before it opens the drawer, so the drawer
        // shows current "new" icons. If the drawer is already open, the button behaves like back
        // and closes it.
        if (item.getItemId() == android.R.id.home) {
            if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                updateDeviceBadges();
                drawerLayout.openDrawer(GravityCompat.START);
                return false;
            } else {
                onBackPressed();
            }
        } else if (item.getItemId() == ViewIds.mapAction) {
            contentController.showDefaultMap();
        } else if (item.getItemId() == ViewIds.newMessageViewAction) {
            // Clears the map preference before asking the fragment to reload its tab. It then
            // clears only the new flag for the tab that was reloaded and rebuilds the menu, which
            // hides the "N" badge.
            PrefUtils.put(context, "gimcheonShowMapEnable", false);
            ReceiverMainFragment.FragmentType t = contentController.reloadCurrentType();
            if (t != null && t == ReceiverMainFragment.FragmentType.SafeReturn) {
                safeReturnNew = 0;
            } else if (t != null && t == ReceiverMainFragment.FragmentType.ShareLoacation) {
                shareLocationNew = 0;
            }
            supportInvalidateOptionsMenu();
        } else if (item.getItemId() == ViewIds.messageDeleteAction) {
            ReceiverDeviceItem d = findDeviceById(currentDeviceId);
            if (d == null) {
                return false;
            }
            // Deletion needs a selected session; a null description means nothing is selected and
            // no dialog is shown. The dialog title depends on the tab, and for any other tab it
            // stays null.
            String info = contentController.getSelectedSessionInfo();
            if (info != null) {
                String title = null;
                if (contentController.getCurrentType() == ReceiverMainFragment.FragmentType.SafeReturn) {
                    title = getString(StringRes.src_a_rm_delete_safereturn_message);
                } else if (contentController.getCurrentType() == ReceiverMainFragment.FragmentType.ShareLoacation) {
                    title = getString(StringRes.src_a_rm_delete_share_location_message);
                }

                DialogUtils.show(this, new AlertDialog.Builder(this).setTitle(title).setMessage(getString(StringRes.src_a_rm_q_delete_content, info)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (!contentController.deleteSelectedSessionMessage()) {
                            DialogUtils.showDialog(context, getString(StringRes.src_a_rm_failed_delete_message));
                        }
                    }
                }).setNegativeButton(android.R.string.no, null).create());
            }
        } else if (item.getItemId() == ViewIds.deviceChangeNicknameAction) {
            // Renaming needs a valid service, a device in deviceList and its row in the database.
            // The dialog starts with the stored nickname, not the display name.
            if (serviceInvalid) {
                return false;
            }
            ReceiverDeviceItem d = findDeviceById(currentDeviceId);
            if (d == null) {
                return false;
            }
            final ReceiverDevice device = EmergencyDatabaseDao.getReceiverDevice(this, currentDeviceId);
            if (device == null) {
                return false;
            }
            final DialogUtils.CustomDialogBuilder customAlertDialogBuilder = DialogUtils.getCustomAlertDialogBuilder(this);
            final EditText et = new EditText(context);
            et.setText(device.getNickname());
            et.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            customAlertDialogBuilder.layout.addView(et);
            DialogUtils.show(this, customAlertDialogBuilder.builder.setTitle(StringRes.src_a_rm_chage_nickname).setMessage(Html.fromHtml(getString(StringRes.src_a_rm_enter_change_nickname))).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A blank or whitespace-only entry is sent as null. A null nickname
                            // makes the list fall back to "name(model)" in changeNickname and in
                            // the load task.
                            String str = et.getText().toString().trim();
                            changeNickname(device, str.isEmpty() ? null : str);
                        }
                    }
            ).setNegativeButton(android.R.string.cancel, null).create());
        } else if (item.getItemId() == ViewIds.emergencyCallMessageDeleteAction) {
            ReceiverDeviceItem d = findDeviceById(currentDeviceId);
            if (d == null) {
                return false;
            }
            DialogUtils.show(this, new AlertDialog.Builder(this).setTitle(StringRes.src_a_rm_delete_emergency_alarm_message).setMessage(StringRes.src_a_rm_q_delete_all_messages).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes every emergency-call message of the current device from the local
                    // database, then shows progress and asks the fragment to reload the current
                    // tab.
                    EmergencyDatabaseDao.deleteAllReceiverEmergencyCallMessage(context, currentDeviceId);
                    progressDialog.show();
                    contentController.reloadCurrentType();
                }
            }).setNegativeButton(android.R.string.no, null).create());
        } else if (item.getItemId() == ViewIds.emergencyCallConnecteAction) {
            // Removes any tour that is still showing before the connect flow starts, and the flow
            // only continues with a valid service and a known current device.
            TourGuideUtils.cleanUp(tourStep);
            if (!checkServiceValid()) {
                return false;
            }

            ReceiverDeviceItem d = findDeviceById(currentDeviceId);
            if (d != null) {
                contentController.connectMessageFragment();
            }
        } else if (item.getItemId() == ViewIds.deleteDeviceAction) {
            ReceiverDeviceItem d = findDeviceById(currentDeviceId);
            if (d != null) {
                showDeleteDeviceDialog(d);
            }
        } else if (item.getItemId() == ViewIds.switchUserMainAction) {
            switchToUserMain();
        }
        // Every branch except the early returns falls through to the superclass, whatever it
        // handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves receiver mode for the user main screen. It stores 1 as the last shown service type
     * and passes redirectSwitchMain so the target knows it came from a switch. It finishes this
     * activity with no transition animation.
     */
    private void switchToUserMain() {
        switchGroup.setEnabled(false);

        PrefUtils.put(context, "lastShowServiceType", 1);

        Intent intent = new Intent(context, UserMainActivity.class);
        intent.putExtra("redirectSwitchMain", true);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);

        closeNavigationView();
    }

    /**
     * Confirms deletion with the device's display name. Deletion goes ahead only with a valid
     * service and a non-null item.
     */
    private void showDeleteDeviceDialog(final ReceiverDeviceItem d) {
        if (!checkServiceValid()) {
            return;
        }
        if (d != null) {
            DialogUtils.show(this, new AlertDialog.Builder(this).setTitle(StringRes.src_a_rm_delete_user).setMessage(Html.fromHtml(getString(StringRes.src_a_rm_q_delete_user_all_data_clear, d.getNickname()))).setPositiveButton(StringRes.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deleteDevice(d.getDeviceId());
                }
            }).setNegativeButton(android.R.string.cancel, null).create());
        }
    }

    /**
     * Asks the server to delete the device and cleans up local data only after a "success" result.
     * Network failures and parsing exceptions both end in onFailure, which hides progress and
     * reports the failure.
     */
    private void deleteDevice(final String deviceId) {
        progressDialog.show();

        new HttpRequest().setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/deleteDevice" +
                        ".do")).setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON).setUseUiThread(true).addParameterMap
                        (DeviceSession.getReceiverTokenParameterMap(this)).addParameter("deviceId",
                        deviceId).setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest request) {
                progressDialog.hide();
                DialogUtils.showDialog(context, getString(StringRes.src_a_rm_failed_req_delete_user));
            }

            @Override
            public void onSuccess(HttpRequest request, Object response) {
                try {
                    progressDialog.hide();
                    JsonObject res = (JsonObject) response;
                    if (res.get("result").getAsString().equals("success")) {
                        // The local cleanup runs only when the device row was actually removed. It
                        // deletes the device's emergency, safe-return and shared-location messages
                        // and its sync records, and drops the "safeAreaEnableNoti" preference.
                        int deleteCount = EmergencyDatabaseDao.deleteReceiverDevice(context, deviceId);
                        if (deleteCount > 0) {
                            EmergencyDatabaseDao.deleteAllReceiverEmergencyCallMessage(context, deviceId);
                            EmergencyDatabaseDao.deleteReceiverSafeReturnMessageWithDeviceId(context, deviceId);
                            EmergencyDatabaseDao.deleteReceiverShareLocationMessageWithDeviceId(context, deviceId);

                            EmergencyDatabaseDao.deleteReceiverDeviceMessageSync(context, deviceId);

                            PrefUtils.remove(context, "safeAreaEnableNoti");
                            int count = EmergencyDatabaseDao.getReceiverDeviceCount(context);
                            // When no device row is left, OK on the dialog finishes this screen
                            // and restarts the configured startup activity.
                            if (count <= 0) {
                                AlertDialog d = new AlertDialog.Builder(context).setMessage(getString(StringRes.src_a_rm_deleted_user)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();

                                        Intent intent = new Intent(context, app.getConfig().getStartUpActivity());
                                        startActivity(intent);
                                    }
                                }).create();
                                DialogUtils.show(context, d);
                            } else {
                                DialogUtils.showDialog(context, null, getString(StringRes.src_a_rm_deleted_user));
                                // If the shown device was deleted, currentDeviceId becomes null
                                // before the refresh. The skip-selection load then falls back to
                                // the first row. For example, with rows A, B and C and B deleted
                                // while shown, A becomes current.
                                if (currentDeviceId.equals(deviceId)) {
                                    currentDeviceId = null;
                                }
                                refreshDeviceList();
                            }
                        }
                    } else {
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rm_failed_req_delete_user));
                    }
                } catch (Exception e) {
                    log.error("", e);
                    onFailure(request);
                }
            }
        }).execute(this);
    }

    /**
     * Sends the new nickname, or null to clear it, and updates the database and the drawer only
     * after a "success" result. The update count decides whether anything is shown to the user.
     */
    private void changeNickname(final ReceiverDevice device, final String nickname) {
        progressDialog.show();

        new HttpRequest().setUrl(app.getConfig().getHttpUrl(this,
                "/device/receiver/deviceNicknameUpdate.do")).setMethod(HttpRequestOptions.HttpMethod
                .POST).setResponseBody(HttpRequestOptions.ResponseType.GSON).setUseUiThread(true)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
                .addParameter("deviceId", device.getDeviceId()).addParameter
                        ("nickname", nickname)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        progressDialog.hide();
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_failed_req_chage_nickname));
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        // A reply that arrives after the activity started finishing is dropped,
                        // along with its progress and dialogs.
                        if (isFinishing()) {
                            return;
                        }
                        try {
                            progressDialog.hide();
                            JsonObject res = (JsonObject) response;
                            if (res.get("result").getAsString().equals("success")) {
                                EmergencyDatabaseDao.updateReceiverDeviceNickname(context, device
                                        .getDeviceId(), nickname);
                                int count = EmergencyDatabaseDao.updateReceiverDeviceNickname
                                        (context, device.getDeviceId(), nickname);
                                if (count > 0) {
                                    String notSet = getString(StringRes.src_a_rm_not_set);
                                    // The message shows the old and new nicknames, with a "not
                                    // set" string standing in for either side when it is null.
                                    DialogUtils.showDialog(context,
                                            getString(StringRes.src_a_rm_chaged_nickname,
                                                    (device.getNickname() == null ? notSet : device.getNickname()),
                                                    nickname != null ? nickname : notSet));

                                    for (ReceiverDeviceItem d : deviceList) {
                                        if (d.getDeviceId().equals(device.getDeviceId())) {
                                            // Without a nickname the displayed name is built as
                                            // name + "(" + model + ")". For example, name "Phone"
                                            // and model "X1" give "Phone(X1)". The first matching
                                            // list entry gets the new title and the toolbar
                                            // subtitle is set to it.
                                            String name = nickname != null ? nickname : (
                                                    device.getName() + "(" + device.getModel() + ")");
                                            getSupportActionBar().setSubtitle(name);
                                            MenuItem item = d.getItem();
                                            d.setNickname(name);
                                            item.setTitle(name);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                DialogUtils.showDialog(context,
                                        getString(StringRes.src_a_rcn_failed_req_chage_nickname));
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            onFailure(request);
                        }
                    }
                }).execute(this);
    }

    /**
     * Adds the device to the drawer submenu in the device group, using d.getId() as both item id
     * and order, so menu position and list index match. The icon is the cropped thumbnail when
     * loaded, else the default device icon. An existing action view is kept, otherwise the row
     * layout is inflated.
     */
    private MenuItem addDeviceMenuItem(MenuItem item, ReceiverDeviceItem d) {
        MenuItem m = item.getSubMenu().add(ViewIds.menuReceiverDeviceGroup, d.getId(), d.getId(), d.getNickname());
        if (d.getProfileThumbnailImageStore() != null) {
            m.setIcon(d.getProfileThumbnailImageStore().drawable);
        } else {
            m.setIcon(DrawableRes.ic_menu_device);
        }
        View v = MenuItemCompat.getActionView(m);
        MenuItemCompat.setActionView(m, v == null ? getLayoutInflater().inflate(LayoutRes.menu_view_receiver_device_list_row, null) : v);
        MenuItemCompat.setShowAsAction(m, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return m;
    }

    @Override
    protected void handleBroadcastMessage(Context ctx, Intent intent) {
        // Safe-return data is first rebroadcast to the map screen unchanged. If it belongs to the
        // current device and the fragment accepts it, the sync record for type 1 is updated. If
        // the fragment does not accept it, the "N" flag is raised and the menu rebuilt. Data for
        // other devices only refreshes badges.
        if (intent.getAction().equals(ACTION_ADD_SAFE_RETURN_MESSAGE_DATA)) {
            ReceiverMainFragment.SafeReturnData data = (ReceiverMainFragment.SafeReturnData) intent.getSerializableExtra("data");
            Intent newIntent = new Intent("com.lanravex.android.emergency.activity.receiver.ACTION_MAIN_MAP_ACT_ADD_DATA");
            newIntent.putExtra("data", data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);

            if (data.getDeviceId().equals(currentDeviceId)) {
                if (contentController.handleData(data)) {
                    EmergencyDatabaseDao.updateReceiverDeviceMessageLastSync(this, data.getDeviceId(), 1);
                    if (safeReturnNew == 0) {
                        // When no "new" flag is pending, the fragment is told its safe-return list
                        // needs updating.
                        contentController.needsSafeReturnUpdate = true;
                    }
                } else {
                    safeReturnNew = 1;
                    supportInvalidateOptionsMenu();
                }
            } else {
                updateDeviceBadges();
            }
        } else if (intent.getAction().equals(ACTION_ADD_SHARE_LOCATION_MESSAGE_DATA)) {
            // Same flow as safe return, using the shared-location type 2 sync record and the
            // shareLocationNew flag.
            ReceiverMainFragment.ShareLocationData data = (ReceiverMainFragment.ShareLocationData) intent.getSerializableExtra("data");
            Intent newIntent = new Intent("com.lanravex.android.emergency.activity.receiver.ACTION_MAIN_MAP_ACT_ADD_DATA");
            newIntent.putExtra("data", data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);

            if (data.getDeviceId().equals(currentDeviceId)) {
                if (contentController.handleData(data)) {
                    EmergencyDatabaseDao.updateReceiverDeviceMessageLastSync(this, data.getDeviceId(), 2);
                    if (shareLocationNew == 0) {
                        contentController.needsShareLocationUpdate = true;
                    }
                } else {
                    shareLocationNew = 1;
                    supportInvalidateOptionsMenu();
                }
            } else {
                updateDeviceBadges();
            }
        } else if (intent.getAction().equals(ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE)) {
            // seq defaults to 0 when the extra is missing. An emergency message for the current
            // device updates the type 3 sync record if shown, or sets emergencyCallNew if not. The
            // menu is rebuilt in every case.
            ReceiverMessage.EmergencyCallMessage msg = (ReceiverMessage.EmergencyCallMessage) intent.getSerializableExtra("message");
            long seq = intent.getLongExtra("seq", 0);

            if (msg.getDeviceId().equals(currentDeviceId)) {
                if (contentController.showEmergencyCallMessage(msg, seq)) {
                    EmergencyDatabaseDao.updateReceiverDeviceMessageLastSync(this, msg.getDeviceId(), 3);
                } else {
                    emergencyCallNew = 1;
                }
            } else {
                updateDeviceBadges();
            }
            supportInvalidateOptionsMenu();
        } else if (intent.getAction().equals(ACTION_RESTORE_MAPVIEW)) {
            restoreMapView = true;
        } else if (intent.getAction().equals("com.lanravex.android.emergency.service.receiver.ACTION_INVALID_SERVICE")) {
            // An invalid service ends this screen. logoutReceiver sends this same action after
            // clearing the session.
            finish();
        } else if (intent.getAction().equals(ACTION_RECEIVER_DEVICE_RELOAD)) {
            // A plain reload rebuilds the list from the database without re-placing the fragment.
            // The sync variant sets forceListSync and does a full load, which then triggers one
            // server sync.
            reloadDeviceList(true);
        } else if (intent.getAction().equals(ACTION_RECEIVER_DEVICE_RELOAD_WITH_LIST_SYNC)) {
            forceListSync = true;
            reloadDeviceList(false);
        } else if (intent.getAction().equals(ACTION_RELOAD_PROFILE_IMAGE)) {
            // Re-applies the own profile thumbnail and records whether the default image is now
            // shown.
            if (profileImageView != null) {
                profileImageDefault = !AppHelper.setProfileThumbnailImage(this, profileImageView);
            }
        } else if (intent.getAction().equals("com.lanravex.android.emergency.service.receiver.ACTION_SERVICE_CONNECTION_STATUS")) {
            onServiceConnectionStatus(intent.getBooleanExtra("connected", false));
        } else if (intent.getAction().equals("com.lanravex.android.emergency.service.receiver.integration.ACTION_RECEIVER_INTEGRATION_EMERGENCY_CALL_MESSAGE")) {
            // Only an EmergencyCallAlarmMessage is accepted. If its device is in deviceList and
            // has an extras entry, that device is marked connectable and the connect button is
            // shown.
            Serializable obj = intent.getSerializableExtra("msg");
            if (obj != null && obj instanceof ReceiverMessage.EmergencyCallAlarmMessage) {
                ReceiverMessage.EmergencyCallAlarmMessage msg = (ReceiverMessage
                        .EmergencyCallAlarmMessage) obj;
                for (ReceiverDeviceItem d : deviceList) {
                    if (msg.getDeviceId().equals(d.getDeviceId())) {
                        ReceiverDeviceExtrasVo extras = deviceExtrasMap.get(d.getDeviceId());
                        if (extras != null) {
                            extras.setConnectable(true);
                            connectFab.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            }
        } else if (intent.getAction().equals(ACTION_CONTROL_EMERGENCY_CALL_STARTED)) {
            // When call control has started for the current device, the connect button is hidden.
            String deviceId = intent.getStringExtra("deviceId");
            if (currentDeviceId != null && currentDeviceId.equals(deviceId)) {
                if (connectFab.getVisibility() == View.VISIBLE) {
                    connectFab.setVisibility(View.GONE);
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            finish();
        }
    }

    @Override
    protected void handleMessage(Message message) {
        // Handles message 1 from loadProfileImageFromUrl after a thumbnail download has been
        // saved. Every matching list entry has its old drawables released, its thumbnail path
        // replaced and its store reloaded from the saved image. Its menu icon is then set to the
        // badge or plain variant, with the default icons when no thumbnail is available.
        if (message.what == 1) {
            Bundle bundle = (Bundle) message.obj;
            String path = bundle.getString("path");
            String deviceId = bundle.getString("deviceId");
            boolean badge = bundle.getBoolean("badge", false);
            log.debug("refresh profile image >> deviceId=" + deviceId + " size=" + deviceList.size() + " path=" + path);
            for (int i = 0; i < deviceList.size(); i++) {
                ReceiverDeviceItem d = deviceList.get(i);
                if (d.getDeviceId().equals(deviceId)) {
                    releaseDeviceImages(d);
                    d.getBuilder().setProfileThumbnailImagePair(new Pair<>(path, null));
                    d.loadThumbnailStore();
                    if (d.getItem() != null) {
                        if (d.getProfileThumbnailImageStore() != null) {
                            if (badge) {
                                d.getItem().setIcon(d.getProfileThumbnailImageStore().badgeDrawable);
                            } else {
                                d.getItem().setIcon(d.getProfileThumbnailImageStore().drawable);
                            }
                        } else if (badge) {
                            d.getItem().setIcon(DrawableRes.ic_menu_device_new);
                        } else {
                            d.getItem().setIcon(DrawableRes.ic_menu_device);
                        }
                    }
                }
            }
        }
    }

    private void onServiceConnectionStatus(boolean status) {
    }

    /**
     * Switches the shown device: updates the id and subtitle, resets loadedCount so onLoaded
     * counts the new loads from zero, and reloads the fragment. It also saves the id as the
     * default for the next start and sets the connect button from that device's extras.
     */
    private void selectDevice(ReceiverDeviceItem d) {
        currentDeviceId = d.getDeviceId();
        getSupportActionBar().setSubtitle(d.getNickname());
        loadedCount = 0;
        contentController.reload();
        PrefUtils.put(this, "receiverDefaultShowDeviceId", currentDeviceId);

        ReceiverDeviceExtrasVo extras = deviceExtrasMap.get(currentDeviceId);
        connectFab.setVisibility(extras == null || !extras.isConnectable() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void resume() {
        // On resume the map preference is re-read, and a pending map restore asks the fragment to
        // detach its view. If the app still holds the uid of an emergency call, the call control
        // screen is opened.
        showMap = PrefUtils.get(context).getBoolean("gimcheonShowMapEnable", false);
        log.debug("resume >> isShowMap: " + showMap);
        if (restoreMapView) {
            contentController.onDetachView();
            restoreMapView = false;
        }
        if (app.getLastEmergencyCallUid() != null) {
            startActivity(new Intent(this, ReceiverControlEmergencyCallActivity.class));
        }
    }

    @Override
    protected void pause() {
        log.debug("pause >> " + showMap);
    }

    @Override
    protected void begin() {
        // Start-up order: progress first, then the fragment object, which later code dereferences.
        // The saved default device id is read before the list load so the load task can prefer it.
        // The user main service is started and, with no stored devices, the invitation screen
        // opens unless skipCertNumber was passed. fetchDeviceList(false) then syncs with the
        // server and ends in a full local load that attaches the fragment.
        progressDialog.show();
        contentController = new ReceiverMainFragment();

        defaultDeviceId = PrefUtils.get(this).getString("receiverDefaultShowDeviceId", null);
        UserMainActivity.startUserMainService(this);

        int count = EmergencyDatabaseDao.getReceiverDeviceCount(this);
        if (count <= 0 && !getIntent().getBooleanExtra("skipCertNumber", false)) {
            openUserInvitation();
        }

        updateNoticeIcon();
        fetchDeviceList(false);
        // The preference defaults to true. When set, the service is asked to broadcast its
        // connection status, which arrives through the status action.
        if (PrefUtils.get(PrefUtils.def(this)).getBoolean("hiddenServiceNotification", true)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lanravex.android.emergency.service.receiver.ACTION_REQ_SERVICE_CONNECTION_STATUS"));
        }

        showStartupNotice();
        // The overlay-permission prompt is shown only when the launching intent asks for it.
        if (getIntent().getBooleanExtra("mainShowCheckDrawOverlay", false)) {
            checkDrawOverlayPermission();
        }
    }

    /**
     * Shows progress and starts a fresh DeviceListLoadTask for the drawer's device-group item. The
     * task reference is kept so destroy() can cancel it.
     */
    private void reloadDeviceList(boolean skipMainFragment) {
        progressDialog.show();
        final MenuItem item = navigationView.getMenu().findItem(ViewIds.menuReceiverDeviceGroupItem);
        BackgroundExecutor.execute(loadTask = new DeviceListLoadTask(this, item, skipMainFragment));
    }

    /**
     * Picks the notice icon variant from the stored "new notice" flag.
     */
    private void updateNoticeIcon() {
        final boolean newNotice = PrefUtils.get(this).getBoolean("newNoticeSyncRequest", false);
        MenuItem noticeMenuItem = navigationView.getMenu().findItem(ViewIds.noticeAction);
        noticeMenuItem.setIcon(newNotice ? DrawableRes.icon_left_5_new : DrawableRes.icon_left_5);
    }

    /**
     * Opens the invitation screen class from the app configuration, but only while the service is
     * valid.
     */
    private void openUserInvitation() {
        if (!checkServiceValid()) {
            return;
        }
        Intent intent = new Intent(context, app.getConfig().getUserInvitationActivity());
        startActivity(intent);
    }

    private void openRecordManager(ReceiverDeviceItem d) {
        Intent intent = new Intent(this, ReceiverRecordFileManageActivity.class);
        intent.putExtra("deviceName", d.getNickname());
        intent.putExtra("deviceId", d.getDeviceId());
        startActivity(intent);
    }

    private void openLocationAlarmScreen(ReceiverDeviceItem device) {
        Intent intent = new Intent(context, ReceiverDeviceLocationAlarmActivity.class);
        intent.putExtra("deviceId", device.getDeviceId());
        startActivity(intent);
    }

    private void openMdmScreen(ReceiverDeviceItem device) {
        Intent intent = new Intent(context, ReceiverDeviceMdmActivity.class);
        intent.putExtra("deviceId", device.getDeviceId());
        startActivity(intent);
    }

    /**
     * Recomputes "new" state from three sync records per device: type 1 for safe return, 2 for
     * shared location and 3 for emergency call. A record counts as new when it is not synced, or
     * is synced but still flagged for focus. For the current device the per-tab badges and flags
     * are set. For any other device a pending record only marks that device and sets any. For
     * example, if device B is not current and its type 2 record is unsynced, B gets the badge icon
     * and the drawer icon switches to the "new" variant.
     */
    private void updateDeviceBadges() {
        boolean newNotice = PrefUtils.get(this).getBoolean("newNoticeSyncRequest", false);
        List<ReceiverDeviceItem> list = deviceList;
        boolean any = false;
        for (ReceiverDeviceItem d : list) {
            DeviceMessageSync syncSafeReturn = EmergencyDatabaseDao.getReceiverDeviceMessageSync(this, d.getDeviceId(), 1);
            DeviceMessageSync syncShareLocation = EmergencyDatabaseDao.getReceiverDeviceMessageSync(this, d.getDeviceId(), 2);
            DeviceMessageSync syncEmergencyCall = EmergencyDatabaseDao.getReceiverDeviceMessageSync(this, d.getDeviceId(), 3);
            boolean ret = false;
            // For the current device all three flags are cleared first and then rebuilt from the
            // records.
            if (currentDeviceId != null && currentDeviceId.equals(d.getDeviceId())) {
                safeReturnNew = 0;
                shareLocationNew = 0;
                emergencyCallNew = 0;

                if (syncSafeReturn != null) {
                    log.debug("syncVo [safe return] " + syncSafeReturn);
                    // An unsynced record sets the flag and a tab badge.
                    if (!syncSafeReturn.isSync()) {
                        safeReturnNew = 1;
                        contentController.updateTabBadge(ReceiverMainFragment.FragmentType.SafeReturn, 1);
                        ret = true;
                    } else {
                        // A synced record that is still flagged for focus clears its "focus" mark
                        // in the database when its tab is the one showing. Otherwise it keeps the
                        // tab badge and marks the fragment for an update.
                        if (syncSafeReturn.isSyncFocus()) {
                            safeReturnNew = 0;
                            if (getCurrentType() == ReceiverMainFragment.FragmentType.SafeReturn) {
                                EmergencyDatabaseDao.updateReceiverDeviceMessageSyncFocus(this, d.getDeviceId(), 1, false);
                            } else {
                                contentController.updateTabBadge(ReceiverMainFragment.FragmentType.SafeReturn, 1);
                                contentController.needsShareLocationUpdate = true;
                            }
                            ret = true;
                        }
                    }
                } else {
                    // With no record for the type, the tab badge is cleared. The emergency-call
                    // type has no such else branch, so its tab badge is left as it was.
                    contentController.updateTabBadge(ReceiverMainFragment.FragmentType.SafeReturn, 0);
                    safeReturnNew = 0;
                }

                if (syncShareLocation != null) {
                    log.debug("syncVo [share location] " + syncShareLocation);
                    if (!syncShareLocation.isSync()) {
                        shareLocationNew = 1;
                        contentController.updateTabBadge(ReceiverMainFragment.FragmentType.ShareLoacation, 1);
                        ret = true;
                    } else {
                        if (syncShareLocation.isSyncFocus()) {
                            shareLocationNew = 0;
                            if (getCurrentType() == ReceiverMainFragment.FragmentType.ShareLoacation) {
                                EmergencyDatabaseDao.updateReceiverDeviceMessageSyncFocus(this, d.getDeviceId(), 2, false);
                            } else {
                                contentController.updateTabBadge(ReceiverMainFragment.FragmentType.ShareLoacation, 1);
                                contentController.needsShareLocationUpdate = true;
                            }
                            ret = true;
                        }
                    }
                } else {
                    contentController.updateTabBadge(ReceiverMainFragment.FragmentType.ShareLoacation, 0);
                    shareLocationNew = 0;
                }

                if (syncEmergencyCall != null) {
                    log.debug("syncVo [emergency call] " + syncEmergencyCall);
                    if (!syncEmergencyCall.isSync()) {
                        log.debug("sync !! " + syncEmergencyCall.getDbSyncMessageId() + " / " + syncEmergencyCall.getSyncMessageId());
                        emergencyCallNew = 1;
                        contentController.updateTabBadge(ReceiverMainFragment.FragmentType.EmergencyCallMessage, 1);
                        ret = true;
                    } else {
                        if (syncEmergencyCall.isSyncFocus()) {
                            log.debug("sync focus!!");
                            emergencyCallNew = 0;
                            if (getCurrentType() == ReceiverMainFragment.FragmentType.EmergencyCallMessage) {
                                EmergencyDatabaseDao.updateReceiverDeviceMessageSyncFocus(this, d.getDeviceId(), 3, false);
                            } else {
                                contentController.updateTabBadge(ReceiverMainFragment.FragmentType.EmergencyCallMessage, 1);
                            }
                            ret = true;
                        }
                    }
                }
            } else {
                // Devices that are not current never touch the tab badges; any pending record
                // marks the device and sets any, which drives the drawer icon.
                if ((syncSafeReturn != null && (!syncSafeReturn.isSync() || syncSafeReturn.isSyncFocus()))
                        || (syncShareLocation != null && (!syncShareLocation.isSync() || syncShareLocation.isSyncFocus()))
                        || (syncEmergencyCall != null && (!syncEmergencyCall.isSync() || syncEmergencyCall.isSyncFocus()))) {
                    ret = any = true;
                }
            }

            // A device with pending state shows the badge drawable of its thumbnail or the "new"
            // device icon. Otherwise it shows the plain thumbnail, or the default icon when that
            // drawable is missing.
            if (ret) {
                d.setBadge(true);
                if (d.getItem() != null) {
                    if (d.getProfileThumbnailImageStore() != null) {
                        d.getItem().setIcon(d.getProfileThumbnailImageStore().badgeDrawable);
                    } else {
                        d.getItem().setIcon(DrawableRes.ic_menu_device_new);
                    }
                }
            } else {
                d.setBadge(false);
                if (d.getItem() != null) {
                    if (d.getProfileThumbnailImageStore() != null && d.getProfileThumbnailImageStore().drawable != null) {
                        d.getItem().setIcon(d.getProfileThumbnailImageStore().drawable);
                    } else {
                        d.getItem().setIcon(DrawableRes.ic_menu_device);
                    }
                }
            }
        }
        // The drawer icon shows "new" for pending state on devices that are not current, or for an
        // unseen notice. Pending state on the current device is not counted here. The options menu
        // is rebuilt at the end.
        if (any || newNotice) {
            toolbar.setNavigationIcon(DrawableRes.ic_drawer_new2);
        } else {
            toolbar.setNavigationIcon(DrawableRes.ic_drawer);
        }
        invalidateOptionsMenu();
    }

    void onTourReady() {

    }

    /**
     * Shows the connect-button tour only while the button is visible. The viewable flag is what
     * lets TourGuideUtils limit how often it appears.
     */
    private void showConnectFabTour() {
        if (connectFab.getVisibility() != View.VISIBLE) {
            return;
        }
        TourGuideUtils.Builder.create(this)
                .title(getString(StringRes.src_ul_fab_connect_title))
                .description(getString(StringRes.src_ul_fab_connect_message))
                .gravity(Gravity.TOP | Gravity.LEFT)
                .component(connectFab).viewable(TourGuideUtils.Builder.Viewable
                        .builder().flag(TourGuideUtils.FLAG_DONT_SHOW_USER_CONNECT_FAB)
                        .flip(true).build()).show();
    }

    /**
     * The connect button sends the fragment into its message-connect flow.
     */
    private void onConnectFabClick(View view) {
        contentController.connectMessageFragment();
    }

    private void closeNavigationView() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Two chained tours. The first points at the new-message action. Tapping its overlay replaces
     * it with a tour on the toolbar's navigation button, and tapping that one closes the drawer if
     * open and switches to the emergency-call tab. Nothing happens once the activity is finishing
     * or the first tour returns null.
     */
    private void showMoreMenuTour() {
        if (isFinishing()) {
            return;
        }

        final TourGuide tour = TourGuideUtils.Builder.create(this).description(getString(StringRes
                .src_a_rm_tour_guide_left_main_sync_btn)).component(newMessageView)
                .flag(TourGuideUtils.FLAG_NO_WITH | TourGuideUtils.FLAG_NO_POINTER |
                        TourGuideUtils.FLAG_NO_OVERLAY)
                .viewable(TourGuideUtils.Builder.Viewable.builder().flag(TourGuideUtils
                        .FLAG_DONT_SHOW_RECEIVER_MAIN).flip(true).build()).show();
        if (tour != null) {
            final ReceiverMainActivity activity = this;
            tour.setOverlay(new Overlay().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tour.cleanUp();
                    ImageButton v = DialogUtils.getToolbarNavigationImageButton(toolbar);
                    log.debug("navigationButton >> " + v);
                    final TourGuide nextTour = TourGuideUtils.Builder.create(activity)
                            .description(getString(StringRes
                                    .src_a_rm_tour_guide_more_left_menu)).component(v)
                            .flag(TourGuideUtils.FLAG_NO_WITH | TourGuideUtils.FLAG_NO_POINTER |
                                    TourGuideUtils.FLAG_NO_OVERLAY).show();
                    nextTour.setOverlay(new Overlay().setOnClickListener(new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            nextTour.cleanUp();
                            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                                drawerLayout.closeDrawer(GravityCompat.START);
                            }

                            contentController.setCurrentType(ReceiverMainFragment.FragmentType.EmergencyCallMessage);
                        }
                    }));
                    nextTour.playOn(v);
                }
            }));
            tour.playOn(newMessageView);
        }
    }

    /**
     * A server sync that ends in a skip-selection reload: the current device is kept and the
     * fragment is not re-attached.
     */
    private void refreshDeviceList() {
        fetchDeviceList(true);
    }

    private void showDeferredTour() {
        showMoreMenuTour();
    }

    /**
     * Downloads the device list and merges it into the local database before reloading the drawer.
     * A result of "success" upserts every server device, starts profile image downloads and flags
     * local devices missing from the list. "expiredSession" offers a login retry. Any other result
     * shows an error. Both of those still reload from the database with a full load. A network
     * failure only shows the error dialog.
     */
    private void fetchDeviceList(final boolean skipMainFragment) {
        progressDialog.show();
        new HttpRequest().setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/getDeviceList.do")).setMethod(HttpRequestOptions.HttpMethod.GET).setResponseBody(HttpRequestOptions.ResponseType.GSON).setUseUiThread(true).addParameterMap(DeviceSession.getReceiverTokenParameterMap(this)).setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest request) {
                progressDialog.hide();
                DialogUtils.showDialog(context, getString(StringRes.src_a_rm_failed_get_list));
            }

            @Override
            public void onSuccess(HttpRequest request, Object response) {
                try {
                    progressDialog.hide();
                    JsonObject res = (JsonObject) response;
                    String result = res.get("result").getAsString();
                    if (result.equals("success")) {
                        JsonObject extras = res.getAsJsonObject("extras");
                        JsonArray list = extras.getAsJsonArray("list");

                        List<String> clientDeviceIds = new ArrayList<>();

                        List<String> serverDeviceIds = new ArrayList<>();

                        for (ReceiverDeviceItem d : deviceList) {
                            clientDeviceIds.add(d.getDeviceId());
                        }

                        int insertCount = 0;

                        for (int i = 0; i < list.size(); i++) {
                            JsonObject item = list.get(i).getAsJsonObject();
                            String deviceId = item.get("deviceId").getAsString();
                            String nickname = item.get("nickname").isJsonNull() ? null : item.get("nickname").getAsString();
                            String name = item.get("name").getAsString();
                            String model = item.get("model").getAsString();
                            String subProductId = item.get("subProductId").isJsonNull() ? null : item.get("subProductId").getAsString();
                            // A missing or JSON-null connectable field counts as false, and each
                            // server device gets a fresh extras entry.
                            boolean connectable = item.has("connectable") ? !item.get("connectable").isJsonNull() && item.get("connectable").getAsBoolean() : false;

                            deviceExtrasMap.put(deviceId, ReceiverDeviceExtrasVo.builder().connectable(connectable).build());

                            String profileImagePath = item.has("profileImagePath") ? JsonUtils.getAsString(item,"profileImagePath", null) : null;
                            String profileThumbnailImagePath = item.has("profileThumbnailImagePath") ? JsonUtils.getAsString(item, "profileThumbnailImagePath", null) : null;
                            // A missing paired field counts as false and is still written to the
                            // database.
                            boolean paired = item.has("paired") ? item.get("paired").getAsBoolean() : false;
                            EmergencyDatabaseDao.updateSafeAreaConnect(context, deviceId, paired);

                            String currentProfileImagePath;
                            String currentProfileThumbnailImagePath;
                            // An existing row gets its sub product id updated, and a row that had
                            // a delete date is un-flagged because the server lists it again. Its
                            // stored image paths become the comparison values. A new row is
                            // inserted with no stored paths, so both images are downloaded.
                            int rowCount = EmergencyDatabaseDao.getReceiverDeviceCount(context, deviceId);
                            if (rowCount > 0) {
                                EmergencyDatabaseDao.updateReceiverDeviceSubProductId(context, deviceId, subProductId);
                                ReceiverDevice device = EmergencyDatabaseDao.getReceiverDevice(context, deviceId);
                                if (device.getDelDate() != null) {
                                    EmergencyDatabaseDao.deleteFlagRemoveReceiverDevice(context, deviceId);
                                }
                                currentProfileImagePath = device.getProfileImagePath();
                                currentProfileThumbnailImagePath = device.getProfileThumbnailImagePath();
                            } else {
                                EmergencyDatabaseDao.insertReceiverDevice(context, deviceId, nickname, name, model, subProductId);
                                insertCount++;
                                currentProfileImagePath = null;
                                currentProfileThumbnailImagePath = null;
                            }

                            // badge 여부 판별
                            boolean badge = false;
                            // Keeps the device's current badge state so the refreshed thumbnail
                            // icon comes out as the badge variant when it had one.
                            for (ReceiverDeviceItem _d : deviceList) {
                                if (_d.getDeviceId().equals(deviceId)) {
                                    badge = _d.isBadge();
                                    break;
                                }
                            }
                            // Type 1 is the full image and type 2 the thumbnail. Each download
                            // starts only when the server path differs from the stored one.
                            loadProfileImageFromUrl(deviceId, 1, profileImagePath, currentProfileImagePath, badge);
                            loadProfileImageFromUrl(deviceId, 2, profileThumbnailImagePath, currentProfileThumbnailImagePath, badge);

                            serverDeviceIds.add(deviceId);
                        }

                        // An empty server list flags every local device as deleted. Otherwise each
                        // local row missing from the server list is flagged. For example, local
                        // rows A, B and C with server list A and C flag only B. Flagged rows stay
                        // in the table and show with an "(X) " prefix after the reload.
                        if (serverDeviceIds.isEmpty()) {
                            EmergencyDatabaseDao.deleteFlagReceiverDevice(context);
                            log.info("all receiver devices set deleted flag.");
                        } else {
                            for (ReceiverDevice d : EmergencyDatabaseDao.getReceiverDeviceList(context)) {
                                boolean skip = false;
                                for (String deviceId : serverDeviceIds) {
                                    if (d.getDeviceId().equals(deviceId)) {
                                        skip = true;
                                        break;
                                    }
                                }
                                if (skip) {
                                    continue;
                                }
                                EmergencyDatabaseDao.deleteFlagReceiverDevice(context, d.getDeviceId());
                                log.debug("receiver devices set deleted flag >> " + d.getDeviceId());
                            }
                        }

                        log.info("[list-sync] completed. receiver device >> insert[" + insertCount + "]");
                        reloadDeviceList(skipMainFragment);
                    } else if (result.equals("expiredSession")) {
                        log.warn("[list-sync] expired session. !!");
                        // The expired-session dialog cannot be dismissed by tapping outside. Its
                        // neutral button retries the integrated login, and the local list is still
                        // loaded below.
                        AlertDialog d = new AlertDialog.Builder(new ContextThemeWrapper(context, StyleIds.AppTheme)).setCancelable(false).setIcon(MipmapResourceIds.ic_launcher_receiver).setTitle(StringRes.src_s_rm_expired_login_session).setMessage(StringRes.src_s_rm_expired_login_session_service_not_used_2).setPositiveButton(android.R.string.ok, null).setNeutralButton(getString(StringRes.src_rm_retry_login), (dialog, which) -> loginReceiverIntegration()).create();
                        DialogUtils.show(context, d);
                        reloadDeviceList(false);
                    } else {
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rm_failed_get_list));
                        reloadDeviceList(false);
                    }
                } catch (Exception e) {
                    log.error("", e);
                    onFailure(request);
                }
            }
        }).execute(this);
    }

    /**
     * Syncs one profile image of a device with the server path. A null path clears the saved image
     * and stores a null path. A path equal to the stored one does nothing. Any other path is
     * downloaded and saved with its path. Returns true only when a download was started.
     */
    private boolean loadProfileImageFromUrl(final String deviceId, final int imageType, final String path, String currentPath, final boolean badge) {
        if (path == null) {
            AppHelper.saveReceiverDeviceProfileImage(context, deviceId, imageType, null);
            EmergencyDatabaseDao.updateReceiverProfileImagePath(context, deviceId, imageType, path);
            return false;
        } else if (path.equals(currentPath)) {
            return false;
        }

        // The listener is asked not to run on the UI thread, so the thumbnail's icon update is
        // handed to handleMessage through the activity's handler. Download failures are ignored,
        // and the stored path keeps its old value so a later sync tries again.
        new HttpRequest().setUrl(path).setMethod(HttpRequestOptions.HttpMethod.GET).setResponseBody(HttpRequestOptions.ResponseType.BINARY).setUseUiThread(false).setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest request) {
            }

            @Override
            public void onSuccess(HttpRequest request, Object response) {
                if (isFinishing()) {
                    return;
                }
                byte[] data = (byte[]) response;
                AppHelper.saveReceiverDeviceProfileImage(context, deviceId, imageType, data);
                EmergencyDatabaseDao.updateReceiverProfileImagePath(context, deviceId, imageType, path);

                // thumbnail
                if (imageType == 2) {
                    // Only the thumbnail, type 2, updates the drawer icon; the bundle carries the
                    // path, device id and badge state that handleMessage reads.
                    Message msg = handler.obtainMessage(1);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    bundle.putString("deviceId", deviceId);
                    bundle.putBoolean("badge", badge);
                    msg.obj = bundle;
                    msg.sendToTarget();
                }
            }
        }).execute(context);
        return true;
    }

    /**
     * With showConfirmDialog the request is sent only after the user confirms; without it, it is
     * sent at once.
     */
    private void requestUserLocation(final ReceiverDeviceItem device, boolean showConfirmDialog) {
        if (showConfirmDialog) {
            AlertDialog d = new AlertDialog.Builder(context).setTitle(StringRes.src_a_rm_req_user_location_info).setMessage(getString(StringRes.src_a_rm_confirm_req_user_location_info, device.getNickname())).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sendLocationAccessRequest(device);
                }
            }).setNegativeButton(android.R.string.no, null).create();
            DialogUtils.show(context, d);
        } else {
            sendLocationAccessRequest(device);
        }
    }

    /**
     * Asks the server for the device's location. "success" shows a toast, and each known failure
     * result maps to its own dialog. Any other result shows the generic failure with the device
     * name. Parsing errors take the same path as network failures.
     */
    private void sendLocationAccessRequest(final ReceiverDeviceItem device) {
        progressDialog.show();
        new HttpRequest().setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/location" +
                "/access.do")).setMethod(HttpRequestOptions.HttpMethod.POST).setResponseBody
                (HttpRequestOptions.ResponseType.GSON).setUseUiThread(true).addParameterMap
                (DeviceSession.getReceiverTokenParameterMap(this)).addParameter
                ("deviceId", device.getDeviceId()).setListener(new HttpRequestOptions
                .HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest request) {
                progressDialog.hide();
                DialogUtils.showDialog(context, getString(StringRes
                        .src_a_rm_req_user_location_info_failed));
            }

            @Override
            public void onSuccess(HttpRequest request, Object response) {
                if (isFinishing()) {
                    return;
                }
                try {
                    progressDialog.hide();
                    JsonObject res = (JsonObject) response;
                    String result = res.get("result").getAsString();
                    if (result.equals("success")) {
                        JsonObject extras = res.getAsJsonObject("extras");
                        String uid = extras.get("uid").getAsString();

                        DialogUtils.showToast(context, getString(StringRes
                                .src_a_rm_req_user_location_info_success, device.getNickname()));
                    } else if (result.equals("disconnected")) {
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_not_connected_server));
                    } else if (result.equals("accessDenied")) {
                        DialogUtils.showDialog(context, getString(StringRes
                                .src_a_rm_req_user_location_info_access_denied));
                    } else if (result.equals("notAllowedSubscription")) {
                        DialogUtils.showDialog(context, getString(StringRes
                                .src_a_rm_not_allowed_subscription));
                    } else if (result.equals("emptySubscription")) {
                        DialogUtils.showDialog(context, getString(StringRes
                                .src_a_rm_empty_subscription));
                    } else {
                        DialogUtils.showDialog(context, getString(StringRes
                                .src_a_rm_req_user_location_info_failed, device.getNickname()));
                    }
                } catch (Exception e) {
                    log.error("", e);
                    onFailure(request);
                }
            }
        }).execute(this);
    }

    /**
     * Logs in the receiver side with the user session tokens. On "success" the returned id, token
     * and publish id are stored as the receiver session before the receiver service is started.
     */
    private void loginReceiverIntegration() {
        progressDialog.show();
        new HttpRequest().setUrl(app.getConfig().getHttpUrl(this, "/device/user/integration/receiver.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST).setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true).addParameterMap(DeviceSession.getUserTokenParameterMap(this))
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        progressDialog.hide();
                        DialogUtils.showDialog(context, getString(StringRes.src_rm_integration_login_failure));
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        progressDialog.hide();
                        try {
                            JsonObject res = (JsonObject) response;
                            if (res.get("result").getAsString().equals("success")) {
                                JsonObject extras = res.getAsJsonObject("extras");
                                String id = extras.get("id").getAsString();
                                String token = extras.get("token").getAsString();
                                String publishId = extras.get("publishId").getAsString();
                                DeviceSession.setReceiver(context, id, token, publishId);
                                startReceiverMainService(context);
                                DialogUtils.showDialog(context, getString(StringRes.src_rm_integration_login_success));
                            } else {
                                DialogUtils.showDialog(context, getString(StringRes.src_rm_integration_login_failed));
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            onFailure(request);
                        }
                    }
                }).execute(this);
    }

    /**
     * Cancels a running load task, releases every device drawable and saves the flag store.
     */
    @Override
    public void destroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        clearDeviceList();
        AppHelper.FlagStore.getInstance(this).save();
    }

    /**
     * Releases each device's images before clearing the list, so a reload never drops drawables
     * that are still held.
     */
    private void clearDeviceList() {
        for (ReceiverDeviceItem d : deviceList) {
            releaseDeviceImages(d);
        }
        deviceList.clear();
    }

    /**
     * Releases both drawables of each image store. The plain and badge drawables share one cropped
     * bitmap, so both are passed to releaseImage.
     */
    private void releaseDeviceImages(ReceiverDeviceItem d) {
        if (d.getProfileImageStore() != null) {
            ImageUtil.releaseImage(d.getProfileImageStore().badgeDrawable);
            ImageUtil.releaseImage(d.getProfileImageStore().drawable);
        }
        if (d.getProfileThumbnailImageStore() != null) {
            ImageUtil.releaseImage(d.getProfileThumbnailImageStore().badgeDrawable);
            ImageUtil.releaseImage(d.getProfileThumbnailImageStore().drawable);
        }
    }

    /**
     * Back closes an open drawer first. Otherwise it tells the map screen to close and finishes
     * this activity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lanravex.android.emergency.activity.receiver.ACTION_MAIN_MAP_ACT_CLOSE"));
            finish();
        }
    }

    /**
     * Builds the drawer header: the mode switch, status-bar padding, title and name texts,
     * settings and sync buttons, and the profile image with its popup menu.
     */
    private void initNavigationHeader() {
        navigationHeader = LayoutInflater.from(this).inflate(LayoutRes.activity_receiver_main_navigation_header, navigationView, false);
        navigationView.addHeaderView(navigationHeader);
        LinearLayout topLayout = navigationHeader.findViewById(ViewIds.topLayout);

        LinearLayout switchMainLayout = navigationHeader.findViewById(ViewIds.switchMainLayout);
        // The user/receiver switch appears only when the session's service type is receiver.
        if (DeviceSession.isServiceTypeReceiver(this)) {
            switchGroup = navigationHeader.findViewById(ViewIds.switchMainGroup);
            RadioButton switchUserMainBtn = navigationHeader.findViewById(ViewIds.switchUserMainBtn);
            RadioButton switchReceiverMainBtn = navigationHeader.findViewById(ViewIds.switchReceiverMainBtn);
            // The receiver button is checked before the listeners are attached, so this initial
            // check does not fire a switch. The listener acts only when the user button becomes
            // checked.
            switchReceiverMainBtn.setChecked(true);
            RadioButton.OnCheckedChangeListener rdoListener = new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b && compoundButton.getId() == ViewIds.switchUserMainBtn) {
                        switchToUserMain();
                    }
                }
            };
            switchUserMainBtn.setOnCheckedChangeListener(rdoListener);
            switchReceiverMainBtn.setOnCheckedChangeListener(rdoListener);
            switchMainLayout.setVisibility(View.VISIBLE);
        }

        // Pads the header top by the status bar height when that height is positive, so the header
        // is not drawn under the bar.
        int top = DeviceUtils.getStatusBarHeight(this);
        if (top > 0) {
            topLayout.setPadding(0, top, 0, 0);
        } else {
            topLayout.setPadding(0, 0, 0, 0);
        }

        TextView idText = navigationHeader.findViewById(ViewIds.idText);
        TextView nameText = navigationHeader.findViewById(ViewIds.nameText);
        ImageButton settingsButton = navigationHeader.findViewById(ViewIds.settingsAction);
        ImageButton syncButton = navigationHeader.findViewById(ViewIds.syncAction);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettings();
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sync button runs a server sync that keeps the current device, and only while
                // the service is valid.
                if (!checkServiceValid()) {
                    return;
                }
                refreshDeviceList();
            }
        });

        String name = getString(StringRes.src_a_rm_receiver);
        String id = DeviceSession.getReceiverId(this);

        idText.setText(name);
        // The header shows the receiver id unless the stored userInfo JSON has a "name". A parse
        // error is logged and the id kept.
        String userInfo = PrefUtils.get(context).getString("userInfo", null);
        if (userInfo != null) {
            try {
                JSONObject json = new JSONObject(userInfo);
                id = json.getString("name");
            } catch (Exception e) {
                log.error("", e);
            }
        }


        nameText.setText(id);
        profileImageView = navigationHeader.findViewById(ViewIds.userInfoAction);
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serviceInvalid) {
                    return;
                }
                // With the default image there is nothing to show or delete, so only the gallery
                // entry stays.
                if (profileImageDefault) {
                    profileMenu.getMenu().findItem(POPUP_MENU_SHOW).setVisible(false);
                    profileMenu.getMenu().findItem(POPUP_MENU_DELETE).setVisible(false);
                } else {
                    profileMenu.getMenu().findItem(POPUP_MENU_SHOW).setVisible(true);
                    profileMenu.getMenu().findItem(POPUP_MENU_DELETE).setVisible(true);
                }
                profileMenu.show();
            }
        });
        // The profile counts as default when setting the thumbnail reports failure.
        profileImageDefault = !AppHelper.setProfileThumbnailImage(this, profileImageView);

        // The popup constants serve as both item id and order. Show opens the saved full image,
        // type 1, and the gallery entry uses request code 2.
        profileMenu = new PopupMenu(context, profileImageView);
        profileMenu.getMenu().add(0, POPUP_MENU_SHOW, POPUP_MENU_SHOW, StringRes.src_a_rm_read);
        profileMenu.getMenu().add(0, POPUP_MENU_PIC_IMAGE, POPUP_MENU_PIC_IMAGE, StringRes.src_a_rm_gallery);
        profileMenu.getMenu().add(0, POPUP_MENU_DELETE, POPUP_MENU_DELETE, StringRes.src_a_rm_delete);
        profileMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!checkServiceValid()) {
                    return false;
                }
                switch (item.getItemId()) {
                    case POPUP_MENU_SHOW:
                        IntentLauncher.openGalleryFile(context, FileUtils.getFileToUri(context, AppHelper.getProfileFile(context, 1)));
                        return true;
                    case POPUP_MENU_PIC_IMAGE:
                        IntentLauncher.startActivityPicImage(context, 2);
                        return true;
                    case POPUP_MENU_DELETE:
                        clearProfileImage();
                        return true;

                }
                return false;
            }
        });
    }

    private void clearProfileImage() {
        updateProfileImage(null);
    }

    /**
     * Handles returns from the notice screen (1), image picking (2), settings (3) and security
     * (5).
     */
    @Override
    protected void activityResult(int reqCode, int returnCode, Intent data) {
        switch (reqCode) {
            case 1:
                updateNoticeIcon();
                updateDeviceBadges();
                break;

            case 2:
                // Only a successful pick uploads the chosen image.
                if (returnCode == RESULT_OK) {
                    log.debug("pic image >> " + data.getData());
                    updateProfileImage(data.getData());
                }
                break;

            case ACTIVITY_REQUESTCODE_SETTINGS:
                // When settings reports RESULT_OK with disabledReceiverIntegration set, receiver
                // mode ends and the startup activity restarts.
                boolean disableIntegration = data.getBooleanExtra("disabledReceiverIntegration", false);
                if (returnCode == RESULT_OK && disableIntegration) {
                    finish();

                    Intent intent = new Intent(this, app.getConfig()
                            .getStartUpActivity());
                    startActivity(intent);
                }
                break;

            case 5:
                if (returnCode == RESULT_OK) {
                    startActivity(new Intent(this, SecurityMainActivity.class));
                }
                break;
        }
    }

    private void openSettings() {
        startActivityForResult(new Intent(context, UserSettingsActivity.class),
                ACTIVITY_REQUESTCODE_SETTINGS);
    }

    /**
     * Uploads a new own profile image, or clears it when uri is null. The picked image must
     * resolve to a local path. A null path, or one starting with "http", is refused with a toast
     * before anything is sent.
     */
    private void updateProfileImage(Uri uri) {
        String imagePath = null;
        if (uri != null) {
            imagePath = IntentLauncher.getPickImagePath(context, uri);
            log.debug("imagePath = " + imagePath);
            if (imagePath == null) {
                log.error("selected image path >> is null.");
                Toast.makeText(this, StringRes.src_a_rm_could_not_load_image, Toast.LENGTH_LONG).show();
                return;
            }

            if (imagePath.startsWith("http") || imagePath.startsWith("https")) {
                Toast.makeText(this, StringRes.src_a_rm_could_not_load_image_by_web, Toast.LENGTH_LONG).show();
                log.error("http/https protocol not support.");
                return;
            }
        }

        // Builds full and thumbnail data at 110×110. Only non-null arrays are attached as
        // multipart parts. When the server replies with "success" they are saved locally, and a
        // null thumbnail restores the default image.
        final AppHelper.ProfileImageData profileData = AppHelper.createProfileImageData(imagePath,
                110, 110);
        log.debug("save image >> updateImageData >> image >> " + profileData.imageData +
                " thumbnailImage >> " + profileData.thumbnailImageData);
        progressDialog.show();

        HttpRequest r = new HttpRequest().setUrl(app.getConfig().getHttpUrl(this,
                "/device/receiver/profile/update.do")).setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON).setUseUiThread(true)
                .setMultipartRequest(true)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
                .addParameter("deviceId", DeviceSession.getDeviceId(this))
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        progressDialog.hide();
                        DialogUtils.showDialog(context, getString(StringRes
                                .src_a_rm_failed_update_profile));
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        progressDialog.hide();

                        JsonObject res = (JsonObject) response;
                        if (res.get("result").getAsString().equals("success")) {
                            AppHelper.saveProfileImage(context, 1, profileData.imageData);
                            AppHelper.saveProfileImage(context, 2, profileData.thumbnailImageData);
                            if (!isFinishing()) {
                                if (profileData.thumbnailImageData == null) {
                                    profileImageView.setImageResource(DrawableRes.img_left_profile);
                                    profileImageDefault = true;
                                } else {
                                    profileImageDefault = false;
                                    AppHelper.setProfileThumbnailImage(context, profileImageView);
                                }
                            }
                        } else {
                            DialogUtils.showDialog(context, getString(StringRes
                                    .src_a_rm_failed_update_profile));
                        }
                    }
                });

        if (profileData.imageData != null) {
            r.addMultipartData(new MultipartPart("profileImage", profileData.imageData));
        }
        if (profileData.thumbnailImageData != null) {
            r.addMultipartData(new MultipartPart("thumbnailImage", profileData.thumbnailImageData));
        }

        r.execute(this);
    }

    /**
     * Asks for the draw-overlay permission only when it is missing. The prompt cannot be dismissed
     * by tapping outside, and OK starts the permission request with code 4.
     */
    private void checkDrawOverlayPermission() {
        if (!PermissionUtils.isDrawOverlay(this)) {
            DialogUtils.show(this, new AlertDialog.Builder(this).setCancelable(false).setTitle(StringRes.src_a_s_req_get_permission).setMessage(Html.fromHtml(getString(StringRes.src_a_s_req_get_permission_draw_overlay, getString(StringRes.app_label)))).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PermissionUtils.checkDrawOverlay(ReceiverMainActivity.this, 4);
                }
            }).create());
        }
    }

    /**
     * The startup notice popup is skipped when the screen was opened by a mode switch.
     */
    private void showStartupNotice() {
        if (getIntent().getBooleanExtra("redirectSwitchMain", false)) {
            return;
        }
        UserMainActivity.showPopupNotice(this);
    }

    public void hiddenFabConnectBtn() {
        connectFab.setVisibility(View.GONE);
    }

    /**
     * Re-reads the invalid-service preference on each call, caches it in serviceInvalid and shows
     * the expiry dialog when set. Returns true only for a valid service.
     */
    private boolean checkServiceValid() {
        serviceInvalid = PrefUtils.get(this).getBoolean("invalidService", false);
        if (serviceInvalid) {
            DialogUtils.show(this, new AlertDialog.Builder(this).setCancelable(false).setIcon(MipmapResourceIds.ic_launcher_receiver).setTitle(StringRes.src_a_rm_service_expired).setMessage(StringRes.src_a_rm_service_expired_limited).setPositiveButton(android.R.string.ok, null).create());
        }
        return !serviceInvalid;
    }

    /**
     * Post-load work starts once loadedCount reaches 3 since the last reset and repeats on every
     * later call. The first time it offers the store rating dialog. Later calls refresh the
     * current tab instead. Each time it attaches the connect button to the list view, recomputes
     * badges and hides progress.
     */
    @Override
    public void onLoaded(ReceiverMainFragment.ListViewProvider p) {
        log.debug("receiver main activity onloaded >>>>>>>>>>>>>>>>>>>>>>>> " + p);
        if (++loadedCount >= 3) {
            if (ratingShown) {
                contentController.refreshCurrentTab();
            }

            if (!ratingShown) {
                ratingShown = true;
                if (ratingDialog == null || !ratingDialog.isShowing()) {
                    ratingDialog = AppHelper.showStoreRatingDialog(this);
                }
            }

            updateFabConnectButton(contentController.getListView());
            updateDeviceBadges();

            progressDialog.hide();
        }
    }

    /**
     * Hands the connect button, the fragment's list view and the handler to
     * DialogUtils.attachToViewAutoShow.
     */
    public void updateFabConnectButton(View view) {
        DialogUtils.attachToViewAutoShow(connectFab, view, handler);
    }

    @Override
    public void onRefreshed(ReceiverMainFragment.ListViewProvider p) {
        log.debug("onRefreshed >>>>>>>>>>>>>>>>>>>>>>>> " + p);
        progressDialog.hide();
    }

    public ReceiverMainFragment.FragmentType getCurrentType() {
        return contentController.getCurrentType();
    }

    /**
     * Never returns null; a missing id is reported as "empty".
     */
    public String getCurrentDeviceId() {
        return currentDeviceId == null ? "empty" : currentDeviceId;
    }

    /**
     * Same lookup as findDeviceById, returning null when no device is current or the list is
     * empty.
     */
    public ReceiverDeviceItem getCurrentDeviceItemVo() {
        if (currentDeviceId != null && !deviceList.isEmpty()) {
            for (ReceiverDeviceItem d : deviceList) {
                if (d.getDeviceId().equals(currentDeviceId)) {
                    return d;
                }
            }
        }
        return null;
    }

    public ReceiverMainFragment.FragmentType getRedirectMainFragmentType() {
        return redirectFragmentType;
    }

    public void setRedirectMainFragmentType(ReceiverMainFragment.FragmentType type) {
        redirectFragmentType = type;
    }

    void showShareLocation(ReceiverMainFragment.ShareLocationData data) {
        contentController.showShareLocationData(data);
    }

    void addSessionData(ReceiverMainFragment.ShareLocationData data) {
        showShareLocation(data);
    }

    public boolean isSafeReturn() {
        return safeReturnEnabled;
    }

    /**
     * Re-reads the preference on each call, so callers see the stored value even before resume
     * updates the field.
     */
    public boolean isShowMap() {
        showMap = PrefUtils.get(context).getBoolean("gimcheonShowMapEnable", false);
        return showMap;
    }

    /**
     * Clears the session and broadcasts the invalid-service action, which finishes this screen if
     * it is open. It then stops the receiver service.
     */
    public static void logoutReceiver(Context context) {
        DeviceSession.clear(context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lanravex.android.emergency.service.receiver.ACTION_INVALID_SERVICE"));
        stopReceiverMainService(context);
    }

    /**
     * Starts the receiver service only when it is not already running.
     */
    public static void startReceiverMainService(Context context) {
        if (!AppUtils.isServiceRunning(context, ReceiverMainService.class)) {
            context.startService(new Intent(context, ReceiverMainService.class));
        }
    }

    public static void stopReceiverMainService(Context context) {
        context.stopService(new Intent(context, ReceiverMainService.class));
    }

    /**
     * Lombok generates the builder, getter, setter, equals and hashCode. connectable comes from
     * the server device list and decides whether connectFab is shown for that device.
     */
    @Data
    @Builder
    public static class ReceiverDeviceExtrasVo {
        private boolean connectable;
    }

    /**
     * One drawer entry per stored device. It holds the menu item, the badge state, the display
     * name and the loaded image stores. It keeps its builder because the builder holds the
     * thumbnail path that loadThumbnailStore checks.
     */
    static class ReceiverDeviceItem {
        private MenuItem item;
        private boolean badge;
        private ReceiverDeviceItemBuilder builder;
        private final Context context;
        private int id;
        private String deviceId;
        private String nickname;
        private Long delDate;
        private ProfileImageStore profileImageStore;
        private ProfileImageStore profileThumbnailImageStore;
        private String subProductId;

        public ReceiverDeviceItem(ReceiverDeviceItemBuilder builder, Context context, int id, String deviceId, String nickname, Long delDate, String subProductId) {
            this.builder = builder;
            this.context = context;
            this.id = id;
            this.deviceId = deviceId;
            this.nickname = nickname;
            this.delDate = delDate;
            this.profileImageStore = profileImageStore;
            this.profileThumbnailImageStore = profileThumbnailImageStore;
            this.subProductId = subProductId;
        }

        /**
         * Loads the thumbnail only when the builder has a thumbnail pair. It reads the saved image
         * data, crops it to a circle, releases the intermediate bitmap and builds plain and badge
         * drawables over the same cropped bitmap. Without saved thumbnail data the store is left
         * unchanged.
         */
        private void loadThumbnailStore() {
            if (builder.getProfileThumbnailImagePair() != null) {
                AppHelper.ProfileImageData d = AppHelper.getReceiverDeviceProfileImage(context, deviceId);
                if (d != null && d.thumbnailImageData != null) {
                    profileThumbnailImageStore = new ProfileImageStore();
                    profileThumbnailImageStore.data = d.thumbnailImageData;
                    Bitmap b = BitmapUtil.toBitmap(profileThumbnailImageStore.data);
                    Bitmap b2 = BitmapUtil.getCropCircleImage(context, b);
                    ImageUtil.releaseImage(b);
                    profileThumbnailImageStore.drawable = new BitmapDrawable(context.getResources(), b2);
                    profileThumbnailImageStore.badgeDrawable = new BadgeDrawable.BadgeDrawableBuilder(context).setBitmap(b2).create();
                    profileThumbnailImageStore.path = builder.getProfileThumbnailImagePair().first;
                }
            }
        }

        public ReceiverDeviceItemBuilder getBuilder() {
            return builder;
        }

        public Long getDelDate() {
            return delDate;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public int getId() {
            return id;
        }

        public MenuItem getItem() {
            return item;
        }

        public String getNickname() {
            return nickname;
        }

        public ProfileImageStore getProfileImageStore() {
            return profileImageStore;
        }

        public ProfileImageStore getProfileThumbnailImageStore() {
            return profileThumbnailImageStore;
        }

        public String getSubProductId() {
            return subProductId;
        }

        public boolean isBadge() {
            return badge;
        }

        public void setBadge(boolean badge) {
            this.badge = badge;
        }

        public void setBuilder(ReceiverDeviceItemBuilder builder) {
            this.builder = builder;
        }

        public void setDelDate(Long delDate) {
            this.delDate = delDate;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setItem(MenuItem item) {
            this.item = item;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setProfileImageStore(ProfileImageStore profileImageStore) {
            this.profileImageStore = profileImageStore;
        }

        public void setProfileThumbnailImageStore(ProfileImageStore profileThumbnailImageStore) {
            this.profileThumbnailImageStore = profileThumbnailImageStore;
        }

        public void setSubProductId(String subProductId) {
            this.subProductId = subProductId;
        }

        /**
         * Fluent builder for ReceiverDeviceItem. The constructor sets context, id, device id and
         * display name; the other fields are optional.
         */
        public static class ReceiverDeviceItemBuilder {
            private Context context;
            private int itemId;
            private String deviceId;
            private String nickname;
            private Long delDate;
            private MenuItem menuItem;
            private Pair<String, byte[]> profileImagePair;
            private Pair<String, byte[]> profileThumbnailImagePair;
            private String subProductId;

            public ReceiverDeviceItemBuilder(Context context, int itemId, String deviceId, String nickname) {
                setContext(context);
                setId(itemId);
                setDeviceId(deviceId);
                setNickname(nickname);
            }

            /**
             * Building decodes the saved thumbnail, so it does file and bitmap work. The load task
             * calls it from doInBackground.
             */
            public ReceiverDeviceItem build() {
                ReceiverDeviceItem d = new ReceiverDeviceItem(this, context, itemId, deviceId, nickname, delDate, subProductId);
                d.loadThumbnailStore();
                return d;
            }

            public Long getDelDate() {
                return delDate;
            }

            public String getDeviceId() {
                return deviceId;
            }

            public int getId() {
                return itemId;
            }

            public MenuItem getItem() {
                return menuItem;
            }

            public String getNickname() {
                return nickname;
            }

            public Pair<String, byte[]> getProfileImagePair() {
                return profileImagePair;
            }

            public Pair<String, byte[]> getProfileThumbnailImagePair() {
                return profileThumbnailImagePair;
            }

            public String getSubProductId() {
                return subProductId;
            }

            public ReceiverDeviceItemBuilder setContext(Context context) {
                this.context = context;
                return this;
            }

            public ReceiverDeviceItemBuilder setDelDate(Long delDate) {
                this.delDate = delDate;
                return this;
            }

            public ReceiverDeviceItemBuilder setDeviceId(String deviceId) {
                this.deviceId = deviceId;
                return this;
            }

            public ReceiverDeviceItemBuilder setId(int itemId) {
                this.itemId = itemId;
                return this;
            }

            public ReceiverDeviceItemBuilder setItem(MenuItem menuItem) {
                this.menuItem = menuItem;
                return this;
            }

            public ReceiverDeviceItemBuilder setNickname(String nickname) {
                this.nickname = nickname;
                return this;
            }

            public ReceiverDeviceItemBuilder setProfileImagePair(Pair<String, byte[]> profileImagePair) {
                this.profileImagePair = profileImagePair;
                return this;
            }

            public ReceiverDeviceItemBuilder setProfileThumbnailImagePair(Pair<String, byte[]> profileThumbnailImagePair) {
                this.profileThumbnailImagePair = profileThumbnailImagePair;
                return this;
            }

            public ReceiverDeviceItemBuilder setSubProductId(String subProductId) {
                this.subProductId = subProductId;
                return this;
            }
        }

        /**
         * Loaded image of one device: its raw bytes, the plain and badge drawables sharing one
         * bitmap, and the path it came from.
         */
        public static class ProfileImageStore {
            public Drawable badgeDrawable;
            public byte[] data;
            public Drawable drawable;
            public String path;
        }
    }

    /**
     * Rebuilds deviceList and the drawer submenu from the receiver_device table and chooses the
     * device to show. The activity is held through a WeakReference and every step checks it is
     * still alive. skipSelection keeps the current device and skips attaching the fragment;
     * otherwise the saved default is preferred and the fragment is attached.
     */
    private static class DeviceListLoadTask extends AsyncTask<Void, Void, String> {
        WeakReference<ReceiverMainActivity> activityRef;
        MenuItem menuItem;
        boolean skipSelection;
        final List<ReceiverDeviceItem> loadedList = new ArrayList<>();

        private DeviceListLoadTask(ReceiverMainActivity activity, MenuItem menuItem, boolean skipSelection) {
            this.activityRef = new WeakReference<>(activity);
            this.menuItem = menuItem;
            this.skipSelection = skipSelection;
        }

        @Override
        protected void onPreExecute() {
            ReceiverMainActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Clears the list, releasing its images, and empties the submenu on the UI thread
                // before the query runs.
                activity.clearDeviceList();
                menuItem.getSubMenu().clear();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            String deviceId = null;
            ReceiverMainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            // The cursor and database are closed in finally even if reading fails. A failure
            // leaves loadedList as read so far and returns the id chosen so far.
            SQLiteDatabase db = EmergencyDatabaseDao.getWritableDatabase(activity);
            Cursor c = null;
            try {
                // Rows come in registration order. Among rows with the same reg_date, "del_date is
                // null" is 0 for flagged rows and 1 for others, so flagged rows come first.
                c = db.rawQuery("select * from receiver_device order by reg_date asc, del_date is null", null);

                int count = c.getCount();
                activity.log.info("get receiver device count >> " + count);

                int i = 0;
                while (c.moveToNext()) {
                    String id = c.getString(c.getColumnIndex("device_id"));
                    String nickname = c.isNull(c.getColumnIndex("nickname")) ? null : c.getString(c.getColumnIndex("nickname"));
                    String name = c.getString(c.getColumnIndex("name"));
                    String model = c.getString(c.getColumnIndex("model"));
                    String subProductId = c.isNull(c.getColumnIndex("sub_product_id")) ? null : c.getString(c.getColumnIndex("sub_product_id"));

                    String profileImagePath = c.isNull(c.getColumnIndex("profile_image_path")) ? null : c.getString(c.getColumnIndex("profile_image_path"));
                    String profileThumbnailImagePath = c.isNull(c.getColumnIndex("profile_thumbnail_image_path")) ? null : c.getString(c.getColumnIndex("profile_thumbnail_image_path"));

                    Long delFlag = c.isNull(c.getColumnIndex("del_date")) ? null : c.getLong(c.getColumnIndex("del_date"));

                    // The row index i becomes the item id, so ids match positions in deviceList. A
                    // null nickname is shown as name(model), and both image pairs carry only the
                    // stored path.
                    ReceiverDeviceItem d = new ReceiverDeviceItem.ReceiverDeviceItemBuilder(activity, i, id, (nickname == null ? (name + "(" + model + ")") : nickname)).setDelDate(delFlag).setProfileImagePair(new Pair<>(profileImagePath, null)).setProfileThumbnailImagePair(new Pair<>(profileThumbnailImagePath, null)).setSubProductId(subProductId).build();
                    loadedList.add(d);

                    // With skipSelection, row 0 or the current id is chosen, and the last match
                    // wins. For example, with rows A, B and C and current C, A is chosen first and
                    // then replaced by C. Without skipSelection the saved default is chosen when
                    // one exists, else row 0.
                    if (skipSelection ? ((activity.currentDeviceId != null && activity.currentDeviceId.equals(id)) || i == 0) : (activity.defaultDeviceId != null ? activity.defaultDeviceId.equals(id) : i == 0)) {
                        deviceId = id;
                    }
                    i++;
                }
                // If the saved default is not in the table, the first row is used. An empty table
                // leaves the id null.
                if (activity.defaultDeviceId != null && deviceId == null && !loadedList.isEmpty()) {
                    deviceId = loadedList.get(0).getDeviceId();
                }
            } catch (Exception e) {
                activity.log.error("", e);
            } finally {
                SmartCityDatabaseHelper.close(c);
                SmartCityDatabaseHelper.close(db);
            }
            return deviceId;
        }

        /**
         * Runs on the UI thread: publishes the loaded items, sets currentDeviceId and builds one
         * menu item per device. The chosen device is checked, titled and given its connect-button
         * state.
         */
        @Override
        protected void onPostExecute(final String deviceId) {
            final ReceiverMainActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.deviceList.addAll(loadedList);
                activity.log.debug("first show load device id = " + deviceId);
                activity.currentDeviceId = deviceId;

                for (final ReceiverDeviceItem d : activity.deviceList) {
                    // Devices flagged as deleted show "(X) " before their name.
                    d.setNickname((d.getDelDate() != null ? "(X) " : "") + d.getNickname());
                    final MenuItem m = activity.addDeviceMenuItem(menuItem, d);
                    d.setItem(m);
                    if (d.getDeviceId().equals(activity.currentDeviceId)) {
                        m.setChecked(true);
                        activity.getSupportActionBar().setSubtitle(d.getNickname());
                        ReceiverDeviceExtrasVo extras = activity.deviceExtrasMap.get(d.getDeviceId());
                        activity.connectFab.setVisibility(extras == null || !extras.isConnectable() ? View.GONE : View.VISIBLE);
                        // currentDeviceId was set just above, so onNavigationItemSelected finds
                        // the same id and returns before calling selectDevice.
                        if (!skipSelection) {
                            activity.onNavigationItemSelected(m);
                        }
                    }
                    // A drawer click unchecks every device item, checks this one and routes it
                    // through onNavigationItemSelected.
                    m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            activity.log.debug("navigation menu item click >> " + menuItem.getItemId());

                            for (ReceiverDeviceItem _d : activity.deviceList) {
                                _d.getItem().setChecked(false);
                            }
                            m.setChecked(true);

                            activity.onNavigationItemSelected(m);
                            return true;
                        }
                    });
                }
                // A skip load finishes here by hiding progress and recomputing badges. A full load
                // attaches the fragment, allowing state loss because this can run after the state
                // is saved, and progress is then hidden by onLoaded.
                if (skipSelection) {
                    activity.progressDialog.hide();
                    activity.updateDeviceBadges();
                } else {
                    activity.getSupportFragmentManager().beginTransaction().replace(ViewIds.mainFrame, activity.contentController, "receiver_main_fragment").commitAllowingStateLoss();
                }
                // A pending forced sync runs once after a full load and is then cleared. Its own
                // reload is a skip load, so it cannot start another sync.
                if (activity.forceListSync && !skipSelection) {
                    activity.refreshDeviceList();
                    activity.forceListSync = false;
                }
            }
        }
    }

}
