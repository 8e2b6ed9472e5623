/*
 * Hosts the user-side main screen: a navigation drawer whose items swap fragments in one frame or
 * open other activities and dialogs, plus a drawer header with the profile picture, account name
 * and license usage fetched from the server. updateUi builds the toolbar, drawer and header and
 * reads the device id, and begin then shows the main fragment, starts the foreground user service
 * and requests account info, so the fields set in updateUi must exist before begin,
 * requestUserInfo or any broadcast handler runs. currentFragment is the shared state that decides
 * which options menu onPrepareOptionsMenu inflates, how onOptionsItemSelected and onBackPressed
 * route input, and which screen service updates reach. Local broadcasts carry status both ways
 * between this screen and the background service, and results from other screens come back through
 * activityResult by request code.
 */
package com.lanravex.android.emergency.activity.user;

import tourguide.tourguide.TourGuide;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.CheckboxMessageDialog;
import com.lanravex.android.emergency.activity.IntroGuideActivity;
import com.lanravex.android.emergency.activity.MessageDialog;
import com.lanravex.android.emergency.activity.NoticeActivity;
import com.lanravex.android.emergency.activity.ShortCutActivity;
import com.lanravex.android.emergency.activity.UserManualActivity;
import com.lanravex.android.emergency.activity.WebViewFragment;
import com.lanravex.android.emergency.activity.friendalarm.FriendUserSafeReturnAct;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mdm.MdmSetupActivity;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.SelectedReceiverMessage;
import com.lanravex.android.emergency.mqtt.message.ShareLocationSyncMessage;
import com.lanravex.android.emergency.security.SecurityLauncher;
import com.lanravex.android.emergency.service.PublicBroadcastToaster;
import com.lanravex.android.emergency.service.UserMainService;
import com.lanravex.android.emergency.service.UserNotificationCenter;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.emergency.support.WorkScheduler;

import app.util.ActivityUtils;
import app.util.AppHelper;
import app.util.AppUtils;
import app.util.BitUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.DistanceFormatter;
import app.util.AppHelper.FlagStore.Flag;
import app.util.ImageUtil;
import app.util.IntentLauncher;
import app.util.LocationSettingsHelper;
import app.util.MapHelper;
import app.util.NotificationUtils;
import app.util.PermissionUtils;
import app.util.PrefUtils;
import app.util.TourGuideUtils;
import app.util.DeviceUtils;

import info.hoang8f.android.segmented.SegmentedGroup;

import app.widget.LoadingDialog;

import app.widget.BadgeTextView;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.http.MultipartPart;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, UserMainFragment.CompletionListener {

	/**
	 * Request codes passed to startActivityForResult and matched in activityResult; the codes 4, 9
	 * and 10 are used there as bare literals alongside these, so a new code must not collide with
	 * any of them.
	 */
	public static final int ACTIVITY_REQUESTCODE_ADD_DESTINATION = 1;
	public static final int ACTIVITY_REQUESTCODE_LOCATION_SOURCE_SETTINGS = 2;
	public static final int ACTIVITY_REQUESTCODE_LOCATION_SOURCE_SETTINGS_FOR_SAFERETURN = 3;
	public static final int ACTIVITY_REQUESTCODE_SEARCH_PLACE = 5;
	public static final int ACTIVITY_REQUESTCODE_SECURITY_PASSWORD = 7;
	public static final int ACTIVITY_REQUESTCODE_SETTINGS = 6;
	public static final int ACTIVITY_REQUEST_CODE_DRAW_OVERLAY = 8;
	/**
	 * Popup menu item ids for the profile picture; each id is also used as its order when added in
	 * initNavigationHeader, and the click handler switches on them. They are menu ids, not request
	 * codes, so sharing the value 3 with a request code is not a conflict.
	 */
	public static final int POPUP_MENU_DELETE = 3;
	public static final int POPUP_MENU_PIC_IMAGE = 2;
	public static final int POPUP_MENU_SHOW = 1;
	/**
	 * Used as the permission request code for POST_NOTIFICATIONS and matched in
	 * onRequestPermissionsResult; it is a request code, whatever its name says.
	 */
	public static final int RESULT_CODE_POST_NOTIFICATIONS = 15151;


	/**
	 * Local broadcast actions handled by this screen; each must also be added to the filter in
	 * register or handleBroadcastMessage never sees it.
	 */
	public static final String ACTION_SELETED_RECEIVER = "com.lanravex.android.emergency.ACTION_SELETED_RECEIVER";
	public static final String ACTION_USER_INFO_CHANGED = "com.lanravex.android.emergency.ACTION_USER_INFO_CHANGED";
	public static final String ACTION_USER_SHARE_LOCATION_SYNC = "com.lanravex.android.emergency.ACTION_USER_SHARE_LOCATION_SYNC";
	public static final String ACTION_RELOAD_PROFILE_IMAGE = "com.lanravex.android.emergency.ACTION_RELOAD_PROFILE_IMAGE";
	public static final String ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS_RESULT = "com.lanravex.android.emergency.ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS_RESULT";
	public static final String ACTION_RECEIVER_LIST_RELOAD = "com.lanravex.android.emergency.ACTION_RECEIVER_LIST_RELOAD";

	/**
	 * Mirrors whether the service is playing the alert signal; only the PLAY_SIGNAL started,
	 * stopped and status broadcasts change it, and isPlaySignalAndStop reads it to decide whether
	 * to send a stop request.
	 */
	private boolean playingSignal;
	/**
	 * The in-flight account info request; requestUserInfo cancels it before starting another, so
	 * an older response cannot overwrite a newer one.
	 */
	private HttpRequest userInfoRequest;
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private ProgressDialog progressDialog;
	private LoadingDialog loadingDialog;
	private View headerView;
	private SegmentedGroup switchMainGroup;
	private Fragment mainFragment;
	private Fragment destinationFragment;
	private SafeReturnFragment2 safeReturnFragment;
	private UserShareLocationFragment shareLocationFragment;
	/**
	 * Read from DeviceSession in updateUi; null means the device is not registered, which keeps
	 * the drawer locked and makes begin finish the activity.
	 */
	private String deviceId;
	private UserReceiverManageFragment receiverManageFragment;
	private ControlLogFragment controlLogFragment;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * When true, requestUserInfo shows only the small header spinner and a failure shows an error;
	 * when false it shows the blocking loading dialog and a failure ends the activity. create sets
	 * it true, and requestUserInfo sets it true before each request.
	 */
	private boolean userInfoLoaded;
	/**
	 * The fragment last placed in the main frame by onNavigationItemSelected; menu building,
	 * options handling and some broadcasts branch on its type, while back handling and other
	 * broadcasts ask ActivityUtils for the fragment actually in the frame.
	 */
	private Fragment currentFragment;
	/**
	 * True when no profile thumbnail is shown; the profile popup then hides its view and delete
	 * entries.
	 */
	private boolean profileImageEmpty;
	private PopupMenu profilePopupMenu;
	private ImageView profileImageView;
	private TextReportDialogFragment textReportDialog;
	/**
	 * One-shot flag: set when the text report finds no receivers and the user agrees to manage
	 * them, passed to the next receiver management fragment and cleared right after.
	 */
	private boolean needReceiverInit;
	/**
	 * Tour guide overlay built from onPrepareOptionsMenu on the receiver screen; cleaned up on
	 * back from other screens and before opening the invitation screen.
	 */
	private TourGuide tourGuide;
	private TextView copyrightText;
	private AlertDialog storeRatingDialog;


	private final Gson gson = new Gson();

	public static boolean showPopupNotice(final Activity activity) {
		return showPopupNotice(activity, 0);
	}

	/**
	 * Walks the notice list stored as JSON in preferences and opens only the first entry whose
	 * show rule passes, returning true. With no stored list, no due entry or any parse error it
	 * returns false. A non-zero request code opens the notice for a result so the caller can
	 * continue afterwards, as begin does with code 10.
	 */
	public static boolean showPopupNotice(final Activity activity, int activityReqeustCode) {

		try {

			String showPopupNoticeInfoJson = PrefUtils.get(activity).getString("showPopupNoticeInfo", null);

			if (showPopupNoticeInfoJson != null) {

				JsonParser parser = new JsonParser();

				JsonArray jsonArray = parser.parse(showPopupNoticeInfoJson).getAsJsonArray();

				for (int i = 0; i < jsonArray.size(); i++) {

					JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

					long seq = jsonObject.get("seq").getAsLong();
					String title = jsonObject.get("title").getAsString();
					int showPopupNoticeInfoTime = jsonObject.get("dontShowInterval").getAsInt();
					// dontShowInterval is in days; for example 3 days becomes 259,200,000
					// milliseconds.
					long showPopupNoticeIntercalTime = TimeUnit.MILLISECONDS.convert(showPopupNoticeInfoTime, TimeUnit.DAYS);
					// The last shown time is one preference shared by all entries and is not
					// written in this method, so every entry is compared against the same
					// timestamp.
					final long lastShowPopupNoticeInfoTime = PrefUtils.get(activity).getLong("showPopupNoticeInfoTime", 0L);
					final long currentTimeMillis = System.currentTimeMillis();


					/**
					 * 1.showPopupNoticeInfoTime 이 -1인 경우 열지 않음
					 * 2.showPopupNoticeInfoTime 값이 0인 경우 메세지 없이 무조건 열기, 단, 저장되었던 showPopupNoticeInfoTime 이 0인 경우는 열기
					 * 3.양수일 때 마지막으로 열었던 시간에서 숫자의 일자만큼 '더한' 시간을 초과해야 오픈. 즉, 그 시간 이내면 열지 않음
					 */

					if (showPopupNoticeInfoTime == -1 || (showPopupNoticeInfoTime == 0 && lastShowPopupNoticeInfoTime != 0) || (showPopupNoticeInfoTime > 0 && (currentTimeMillis - lastShowPopupNoticeInfoTime) <= showPopupNoticeIntercalTime)) {

						// Examples: an interval of -1 is never shown; an interval of 0 is shown
						// only while no show time was ever stored; with an interval of 3 and a
						// last show 2 days ago (172,800,000 ms, under 259,200,000) the entry is
						// skipped, and after 4 days it opens.
						continue;
					}

					Intent intent = new Intent(activity, NoticeActivity.NoticeViewActivty.class);
					intent.putExtra("popupNotice", true);
					intent.putExtra("popupNoticeDontShowInternal", showPopupNoticeInfoTime);
					intent.putExtra("seq", seq);
					intent.putExtra("title", title);

					if (activityReqeustCode == 0) {
						activity.startActivity(intent);
					} else {
						activity.startActivityForResult(intent, activityReqeustCode);
					}

					// Returning here means at most one notice opens per call, even if later
					// entries are also due.
					return true;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static void startUserMainService(Context context) {
		startUserMainService(context, new Intent());
	}

	/**
	 * Starts the service only when AppUtils reports it is not running, so repeated calls from
	 * begin do not restart it. The caller's intent is reused with its target class overwritten, so
	 * extras put on it reach the service. ContextCompat uses a foreground start on newer
	 * platforms, which obliges the service to promote itself to the foreground promptly.
	 */
	public static void startUserMainService(Context context, Intent intent) {

		if (!AppUtils.isServiceRunning(context, UserMainService.class)) {
			intent.setClass(context, UserMainService.class);
			ContextCompat.startForegroundService(context, intent);
		}
	}

	public boolean onNavigationItemSelected(int itemId) {
		return onNavigationItemSelected(itemId, true);
	}

	/**
	 * Central screen switch for drawer items, also called from begin, back handling, dialogs and
	 * activityResult. Fragment items replace the content of mainFrame, record currentFragment,
	 * show the toolbar, lock the drawer closed and turn the drawer indicator off; activity items
	 * only launch. Every path that does not return early ends by invalidating the options menu, so
	 * onPrepareOptionsMenu rebuilds it for the new screen. Passing false for closeNavigationView
	 * lets begin select the main item without touching the drawer.
	 */
	@SuppressWarnings({"UnnecessaryReturnStatement", "Convert2MethodRef"})
	public boolean onNavigationItemSelected(int itemId, boolean closeNavigationView) {

		if (closeNavigationView && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}

		log.debug("currentFragment >> " + currentFragment);

		// Main screen: the toolbar is hidden, and the drawer is unlocked with its indicator only
		// when a device id exists; without one the subtitle asks to register instead.
		if (itemId == ViewIds.mainAction) {

			setStatusBarColorRes(ColorRes.color_primary_dark_user);

			getSupportActionBar().setTitle(StringRes.app_name);

			toolbar.setVisibility(View.GONE);

			// When the current fragment already implements EmergencyCallStatusListener the replace
			// is skipped, and so is the menu invalidation at the end of the method.
			if (currentFragment instanceof EmergencyCallStatusListener) {

				return true;
			}

			// The main and destination fragments are created once in begin and reused here, so
			// their state survives leaving and coming back; share location, receiver management
			// and control log get a new instance on each visit.
			getSupportFragmentManager().beginTransaction().replace(ViewIds.mainFrame, this.mainFragment, "main_fragment").commit();
			currentFragment = this.mainFragment;

			if (deviceId == null) {

				getSupportActionBar().setSubtitle(StringRes.register);
			} else {

				drawerToggle.setDrawerIndicatorEnabled(true);

				getSupportActionBar().setSubtitle(null);

				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}

		} else if (itemId == ViewIds.destinationSettingsAction) {

			setStatusBarColorRes(ColorRes.color_primary_dark);

			// Returning early keeps a repeated tap from replacing the fragment with itself.
			if (currentFragment instanceof UserDestinationFragment) {
				return true;
			}

			getSupportFragmentManager().beginTransaction().replace(ViewIds.mainFrame, this.destinationFragment, "destination_fragment").commit();

			currentFragment = this.destinationFragment;

			if (deviceId != null)
				drawerToggle.setDrawerIndicatorEnabled(false);

			toolbar.setVisibility(View.VISIBLE);
			setActionBarTitle(StringRes.app_name, StringRes.src_a_um_manage_dest_point);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		} else if (itemId == ViewIds.safeReturnAction) {

			setStatusBarColorRes(ColorRes.color_primary_dark);

			if (currentFragment instanceof SafeReturnFragment2) {
				return true;
			}

			// When GPS is off, the helper shows a prompt to open location settings with request
			// code 3 and this item gives up; activityResult selects safe return again once GPS is
			// on.
			if (!LocationSettingsHelper.validAndShowRedirectLocationEnabled(this, getString(StringRes.src_a_um_turn_off_or_not_high_accuracy_location_usage), ACTIVITY_REQUESTCODE_LOCATION_SOURCE_SETTINGS_FOR_SAFERETURN, LocationManager.GPS_PROVIDER)) {
				return true;
			}

			if (deviceId != null) {
				drawerToggle.setDrawerIndicatorEnabled(false);
			}

			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			// Safe return opens a separate activity in a new task; this branch does not change
			// currentFragment or replace the frame.
			Intent intent = new Intent(this, FriendUserSafeReturnAct.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		} else if (itemId == ViewIds.shareLocationAction) {

			setStatusBarColorRes(ColorRes.color_primary_dark);

			if (currentFragment instanceof UserShareLocationFragment) {
				return true;
			}

			if (!LocationSettingsHelper.validAndShowRedirectLocationEnabled(this, getString(StringRes.src_a_um_turn_off_or_not_high_accuracy_location_usage), ACTIVITY_REQUESTCODE_LOCATION_SOURCE_SETTINGS_FOR_SAFERETURN, LocationManager.GPS_PROVIDER)) {
				return true;
			}

			// A new instance is built on every visit instead of reusing the one stored in the
			// field.
			this.shareLocationFragment = new UserShareLocationFragment();

			getSupportFragmentManager().beginTransaction().replace(ViewIds.mainFrame, this.shareLocationFragment, "share_location_fragment").commit();

			currentFragment = this.shareLocationFragment;

			if (deviceId != null)
				drawerToggle.setDrawerIndicatorEnabled(false);

			toolbar.setVisibility(View.VISIBLE);
			setActionBarTitle(StringRes.app_name, StringRes.src_a_um_sharelocation);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		} else if (itemId == ViewIds.textReportAction) {

			// Text report is a dialog over the current screen, so the drawer lock, toolbar and
			// currentFragment stay as they were.
			showTextReportDialog();

		} else if (itemId == ViewIds.receiverManageAction) {

			setStatusBarColorRes(ColorRes.color_primary_dark);

			drawerToggle.setDrawerIndicatorEnabled(false);

			toolbar.setVisibility(View.VISIBLE);

			setActionBarTitle(StringRes.app_name, StringRes.src_a_um_manage_receiver);

			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			// initialize receives needReceiverInit, which is cleared right away so only the visit
			// that follows the text report prompt sees it set.
			this.receiverManageFragment = new UserReceiverManageFragment();

			this.receiverManageFragment.initialize(needReceiverInit);

			needReceiverInit = false;

			getSupportFragmentManager().beginTransaction().replace(ViewIds.mainFrame, this.receiverManageFragment, "receiver_manage_fragment").commit();

			currentFragment = this.receiverManageFragment;

		} else if (itemId == ViewIds.settingsAction) {

			// Settings return with ACTIVITY_REQUESTCODE_SETTINGS, where activityResult may redraw
			// the header switch or the widget count.
			startActivityForResult(new Intent(context, UserSettingsActivity.class), ACTIVITY_REQUESTCODE_SETTINGS);

		} else if (itemId == ViewIds.noticeAction) {

			// request code 9: notice screen
			startActivityForResult(new Intent(this, NoticeActivity.class), 9);

		} else if (itemId == ViewIds.controlLogAction) {

			setStatusBarColorRes(ColorRes.color_primary_dark);

			drawerToggle.setDrawerIndicatorEnabled(false);

			toolbar.setVisibility(View.VISIBLE);
			setActionBarTitle(StringRes.app_name, StringRes.src_a_um_control_log);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			this.controlLogFragment = new ControlLogFragment();

			getSupportFragmentManager().beginTransaction().replace(ViewIds.mainFrame, this.controlLogFragment, "user_control_log_fragment").commit();

			currentFragment = this.controlLogFragment;

		} else if (itemId == ViewIds.licenseAction) {

			startActivity(new Intent(this, UserLicenseActivity.class));

		} else if (itemId == ViewIds.mdmAction) {

			startActivity(new Intent(this, MdmSetupActivity.class));

		} else if (itemId == ViewIds.mediaStreamManageAction) {

			startActivity(new Intent(this, UserMediaStreamManageActivity.class));

		} else if (itemId == ViewIds.introGuideAction) {

			startActivity(new Intent(this, IntroGuideActivity.class));

		} else if (itemId == ViewIds.manualAction) {

			// With no configured target the bundled manual screen opens; otherwise a PDF under
			// /res/pdf on the configured server opens in an external browser, and any failure
			// building or launching the URL is only logged.
			if (app.getConfig().getTarget() == null && TextUtils.isEmpty(app.getConfig().getTarget())) {
				// default
				Intent intent = new Intent(this, UserManualActivity.class);
				intent.putExtra("defaultApp", "user");

				startActivity(intent);
			} else {
				try {

					// URLEncoder encodes spaces as '+', which in a URL path must be %20, hence the
					// replacement; this file name has no characters that need encoding, so it
					// passes through unchanged.
					final String manualUrl = app.getConfig().getHttpUrl(this, "/res/pdf/" + URLEncoder
							.encode("app-manual-android.pdf", StandardCharsets.UTF_8).replaceAll("\\+",
									"%20"));

					IntentLauncher.goUrlExternalWebBrowser(this, manualUrl);
				} catch (Exception e) {
					log.error("", e);
				}
			}
		} else if (itemId == ViewIds.invitationAction) {
			// The invitation screen class comes from app.getConfig(), the same class applyUserInfo
			// and the receiver management menu open.
			startActivity(new Intent(this.context, app.getConfig().getUserInvitationActivity()));
		}

		supportInvalidateOptionsMenu();

		return true;
	}

	/**
	 * NavigationView callback; delegates to the id-based overload, so drawer taps and programmatic
	 * selections share one code path and both close an open drawer.
	 */
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		log.debug("onNavigationItemSelected() >> " + item.getTitle());

		return onNavigationItemSelected(item.getItemId());
	}

	/**
	 * Builds the receiver list for a text report from the JSON cached in preferences under
	 * receiversInfoJson. Entries with a non-empty line number are kept and their numbers joined
	 * into one display string; for two receivers numbered A and B the first adds "A", the second
	 * adds " ," then "B", giving "A ,B". With no default organisation id and no usable receivers,
	 * a dialog offers receiver management instead of the report.
	 */
	private void showTextReportDialog() {

		String receiversInfoJson = PrefUtils.get(this).getString("receiversInfoJson", null);


		List<UserReceiverManageFragment.BaseReceiverVo> receivers = new ArrayList<>();
		StringBuilder strings = new StringBuilder();
		String targetStrings;

		if (receiversInfoJson != null) {

			for (UserReceiverManageFragment.BaseReceiverVo vo : gson.fromJson(receiversInfoJson, UserReceiverManageFragment.BaseReceiverVo[].class)) {

				// Receivers without a line number cannot take part in a text report and are
				// skipped.
				if (vo.getLineNumber() == null) {
					continue;
				}

				if (receivers.size() > 0) {
					strings.append(" ,");
				}

				if (!TextUtils.isEmpty(vo.getLineNumber())) {
					receivers.add(vo);
					strings.append(vo.getLineNumber());
				}
			}
		}

		// When a default organisation id is configured, the report dialog opens even with an empty
		// receiver list.
		if (app.getConfig().getDefaultOrgId() == null && receivers.isEmpty()) {
			DialogUtils.show(this, new AlertDialog.Builder(this)
					.setMessage(getString(StringRes.src_a_um_empty_receiver_line_number))

					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {

							// Marks the receiver screen to be initialized for this case before
							// switching to it.
							needReceiverInit = true;

							onNavigationItemSelected(ViewIds.receiverManageAction);
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.create());

			return;
		}

		targetStrings = strings.toString();

		// The dialog is kept in textReportDialog so location access results that arrive later by
		// broadcast can be delivered to it.
		this.textReportDialog = new TextReportDialogFragment();
		this.textReportDialog.setReceivers(receivers);
		this.textReportDialog.setStrings(targetStrings);
		this.textReportDialog.show(getSupportFragmentManager(), "text_report_dialog_fragment");
	}


	/**
	 * Lets the main fragment redraw the service state; on any other screen it does nothing.
	 */
	private void refreshServiceUi() {
		if (this.currentFragment instanceof UserMainFragment) {
			((UserMainFragment) this.currentFragment).updateServiceUi();
		}
	}

	/**
	 * Chooses between two header controls: a device already integrated as a receiver gets the
	 * user/receiver segmented switch, any other device gets a button that starts integration. For
	 * a receiver with unsynced receiver messages counted in the local database, an "N" badge is
	 * attached to the switch layout and the main fragment is told to recheck.
	 */
	private void updateSwitchLayout() {

		LinearLayout layout = (LinearLayout) headerView.findViewById(ViewIds.switchMainLayout);
		Button userIntegrationButton = (Button) headerView.findViewById(ViewIds.userIntegrationBtn);
		boolean isServiceTypeReceiver = DeviceSession.isServiceTypeReceiver(this);


		if (isServiceTypeReceiver) {

			userIntegrationButton.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);

			int syncCount = EmergencyDatabaseDao.getReceiverDeviceMessageSyncCount(this);
			log.debug("syncCount >> " + syncCount);
			RadioButton switchUserMain = (RadioButton) headerView.findViewById(ViewIds.switchReceiverMainBtn);
			if (syncCount > 0) {
				BadgeTextView badgeTextView = new BadgeTextView(this, layout);
				badgeTextView.setBadgePosition(2);
				badgeTextView.setTextSize(9);
				badgeTextView.setText("N");
				badgeTextView.show();

				if (mainFragment instanceof UserMainFragment) {
					((UserMainFragment) mainFragment).newSyncRequestChecker();
				}
			}

		} else {

			userIntegrationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmUserIntegration();
				}
			});

			userIntegrationButton.setVisibility(View.VISIBLE);
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Entry point of the integration button: a device that is not a receiver is asked to confirm
	 * before the server request, while one that already is switches straight to the receiver main
	 * screen.
	 */
	private void confirmUserIntegration() {
		log.error(">>>>>>>>>>>>>>>>>>>>> userIntegrationReceiver");

		final boolean isServiceTypeReceiver = DeviceSession.isServiceTypeReceiver(UserMainActivity.this);

		if (!isServiceTypeReceiver) {

			DialogUtils.show(this, new AlertDialog.Builder(this)
					.setCancelable(false)
					.setMessage(getString(StringRes.src_um_integration_confirm))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							startReceiverIntegration();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.create());
		} else {
			switchReceiverMain();
		}
	}

	/**
	 * Requests a launcher pin for the emergency call shortcut at most once unless force is set.
	 * The preference is written before the attempt, so a failed or unsupported request still
	 * counts as done. The result is true whenever the attempt was made, even if the launcher
	 * cannot pin; false only means it was skipped.
	 */
	public static boolean createPinShortcut(Activity activity, boolean force) {

		if (!force && PrefUtils.get(activity).getBoolean("createEmergencyCallPinShortcut", false)) {
			return false;
		}

		PrefUtils.put(activity, "createEmergencyCallPinShortcut", Boolean.TRUE);

		try {

			// The id extra sent to ShortCutActivity differs between this pinned shortcut and the
			// dynamic one built in createDynamicShortcut.
			final String shortcutId = "emergencyCallPinShortcut";
			Intent intent = new Intent(activity, ShortCutActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("id", shortcutId);

			ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);

			if (shortcutManager.isRequestPinShortcutSupported()) {

				ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(activity, shortcutId)
						.setShortLabel(activity.getString(StringRes.src_um_shortcut_name))
						.setIcon(Icon.createWithResource(activity, DrawableRes.icon_soscall_shortcut))
						.setIntent(intent)
						.build();

				Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo);

				// The callback is an immutable broadcast PendingIntent wrapping the result intent
				// ShortcutManager creates for this shortcut; the system sends it once the pin
				// succeeds.
				PendingIntent successCallback = PendingIntent.getBroadcast(activity, 0,
						pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);

				shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Only asks when drawing over other apps is not yet allowed; the dialog cannot be dismissed
	 * without OK, which hands off to PermissionUtils with request code 8.
	 */
	private void showDrawOverlayPermission() {
		if (!PermissionUtils.isDrawOverlay(this)) {

			DialogUtils.show(this, new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(StringRes.src_a_s_req_get_permission)
					.setMessage(Html.fromHtml(getString(StringRes.src_a_s_req_get_permission_draw_overlay, getString(StringRes.app_label))))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							PermissionUtils.checkDrawOverlay(UserMainActivity.this, ACTIVITY_REQUEST_CODE_DRAW_OVERLAY);
						}
					})
					.create());
		}
	}

	/**
	 * Offers to uninstall a separate older receiver app when its package is installed and the user
	 * has not opted out. The checkbox value is stored only when Delete is pressed, so Cancel
	 * leaves the flag unset and the dialog returns on the next start.
	 */
	private void showOldReceiverAppDialog() {
		if (!AppHelper.FlagStore.getInstance(this).is(Flag.UserMainAlreadyExistsOldReceiverApp) && AppUtils.getPackageInfo(this, "com.lanravex.android.emergency.receiver") != null) {

			DialogUtils.CustomDialogBuilder customBuilder = DialogUtils.getCustomAlertDialogBuilder(this);
			final CheckBox checkBox = new CheckBox(this);
			checkBox.setText(StringRes.dont_show_again);

			AlertDialog dialog = customBuilder.builder.setTitle(getString(StringRes.src_um_integration_old_receiver_app_info_title))
					.setMessage(getString(StringRes.src_um_integration_old_receiver_app_info_message))
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(StringRes.delete, (dialogInterface, i) -> deleteOldReceiverApp(checkBox, dialogInterface, i))
					.create();

			customBuilder.layout.addView(checkBox);

			DialogUtils.show(this, dialog);
		}
	}

	/**
	 * Acts only while POST_NOTIFICATIONS is denied. An app whose target is below API 33 shows the
	 * in-app dialog that leads to settings; otherwise the system prompt is used and a denial comes
	 * back to onRequestPermissionsResult.
	 */
	private void checkAppAlarmPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {

			int targetVersion = getApplicationContext().getApplicationInfo().targetSdkVersion;
			log.debug(">>>>>>>>>>>>>>>> chekcAppAlarm sdk_version: " + Build.VERSION.SDK_INT + ", targetVersion " + targetVersion);

			if (targetVersion < Build.VERSION_CODES.TIRAMISU) {
				showAppAlarmPermission();
			} else {
				ActivityCompat.requestPermissions(UserMainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, RESULT_CODE_POST_NOTIFICATIONS);
			}
		}
	}

	/**
	 * Inflates the drawer header and wires its controls: the user/receiver switch, the name that
	 * opens UserInfoActivity, the profile picture popup, and the sync and settings buttons. The
	 * name comes from the userInfo JSON cached by applyUserInfo, so it shows before the server
	 * answers. updateSwitchLayout, applyUserInfo and requestUserInfo look up views in headerView,
	 * so this must run first.
	 */
	@SuppressLint("RestrictedApi")
	private void initNavigationHeader() {
		headerView = LayoutInflater.from(this).inflate(LayoutRes.activity_user_main_navigation_header, navigationView, false);
		navigationView.addHeaderView(headerView);

		// Any configured target replaces the header background with a fixed color.
		if (app.getConfig().getTarget() != null) {
			FrameLayout drawerLayoutHeader = headerView.findViewById(ViewIds.drawerLayout_header);
			drawerLayoutHeader.setBackgroundColor(Color.parseColor("#24324f"));
		}

		LinearLayout topLayout = (LinearLayout) headerView.findViewById(ViewIds.topLayout);
		switchMainGroup = (SegmentedGroup) headerView.findViewById(ViewIds.switchMainGroup);
		RadioButton switchUserMain = (RadioButton) headerView.findViewById(ViewIds.switchUserMainBtn);
		RadioButton switchReceiverMain = (RadioButton) headerView.findViewById(ViewIds.switchReceiverMainBtn);

		switchUserMain.setChecked(true);

		// Only checking the receiver button acts; checking the user button selects the screen
		// already shown.
		CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					if (compoundButton.getId() == ViewIds.switchReceiverMainBtn) {
						switchReceiverMain();
					}
				}
			}
		};

		switchUserMain.setOnCheckedChangeListener(switchListener);
		switchReceiverMain.setOnCheckedChangeListener(switchListener);

		updateSwitchLayout();

		// Pads the header top by the status bar height so its content starts below the status bar.
		int statusBarHeight = DeviceUtils.getStatusBarHeight(this);
		if (statusBarHeight > 0) {
			topLayout.setPadding(0, statusBarHeight, 0, 0);
		} else {
			topLayout.setPadding(0, 0, 0, 0);
		}

		String userInfoJson = PrefUtils.get(this).getString("userInfo", null);

		if (userInfoJson != null) {
			try {
				JSONObject userInfo = new JSONObject(userInfoJson);
				TextView nameText = (TextView) headerView.findViewById(ViewIds.nameText);

				nameText.setText(userInfo.getString("name"));

				nameText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						startActivity(new Intent(UserMainActivity.this.context, UserInfoActivity.class));
					}
				});

			} catch (Exception e) {
				log.error("", e);
			}
		}

		headerView.findViewById(ViewIds.userInfoAction).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});


		profileImageView = (ImageView) headerView.findViewById(ViewIds.userInfoAction);
		// profilePopupMenu is assigned further down; that works because this listener reads it
		// only on click, after the method has finished.
		profileImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// With no picture there is nothing to view or delete, so only the gallery pick
				// remains.
				if (profileImageEmpty) {
					profilePopupMenu.getMenu().findItem(POPUP_MENU_SHOW).setVisible(false);
					profilePopupMenu.getMenu().findItem(POPUP_MENU_DELETE).setVisible(false);
				} else {
					profilePopupMenu.getMenu().findItem(POPUP_MENU_SHOW).setVisible(true);
					profilePopupMenu.getMenu().findItem(POPUP_MENU_DELETE).setVisible(true);
				}

				profilePopupMenu.show();
			}
		});

		// setProfileThumbnailImage reports whether it placed an image, and its negation becomes
		// profileImageEmpty.
		profileImageEmpty = !AppHelper.setProfileThumbnailImage(this, profileImageView);

		profilePopupMenu = new PopupMenu(this.context, profileImageView);

		profilePopupMenu.getMenu().add(0, POPUP_MENU_SHOW, 1, getString(StringRes.src_a_um_read));
		profilePopupMenu.getMenu().add(0, POPUP_MENU_PIC_IMAGE, 2, getString(StringRes.src_a_um_gallery));
		profilePopupMenu.getMenu().add(0, POPUP_MENU_DELETE, 3, getString(StringRes.src_a_um_delete));

		profilePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {

				// A gallery pick returns with request code 4 to activityResult, which passes the
				// chosen Uri to updateProfileImage.
				switch (menuItem.getItemId()) {
					case POPUP_MENU_SHOW: {

						// profile image type 1: full image
						IntentLauncher.openGalleryFile(context, AppHelper.getProfileFile(context, 1));
						return true;
					}
					case POPUP_MENU_PIC_IMAGE: {

						// request code 4: image picked for the profile
						IntentLauncher.startActivityPicImage(context, 4);
						return true;
					}
					case POPUP_MENU_DELETE: {

						removeProfileImage();

						return true;
					}
				}

				return false;
			}
		});

		((ImageButton) headerView.findViewById(ViewIds.syncAction)).setOnClickListener(this::onSyncButtonClick);

		((ImageButton) headerView.findViewById(ViewIds.settingsAction)).setOnClickListener(this::onSettingsButtonClick);
	}

	/**
	 * 저장된 데이터 모두 삭제(디바이스 정보 초기화)
	 *
	 * @param context Context
	 */
	public static void logoutUser(Context context) {

		// Clears the local state in this order: files at the top level of the app's external files
		// directory, the emergency notification, scheduled work, the stored device session, a
		// broadcast that makes this activity finish through handleBroadcastMessage, and finally
		// the user service. File.delete removes only files and empty directories, so nested
		// content stays.
		File[] files = context.getExternalFilesDir(null).listFiles();

		for (File file : files) {
			file.delete();
		}

		// The hide request goes out on the private action name built by PublicBroadcastToaster,
		// with force set to hide.
		Intent intent = new Intent(PublicBroadcastToaster.getPrivateAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_SHOW_HIDE_EMERGENCY"));
		intent.putExtra("force", "hide");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		WorkScheduler.endAllWorker(context);

		DeviceSession.clear(context);

		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_INVALID_SERVICE"));

		stopUserMainService(context);
	}

	/**
	 * setDynamicShortcuts replaces the whole dynamic set with this one entry, so running it on
	 * every begin keeps exactly one dynamic shortcut; any failure is logged and ignored.
	 */
	private void createDynamicShortcut() {

		try {


			final String shortcutId = "emergencyCallShortcut";

			Intent intent = new Intent(this, ShortCutActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("id", shortcutId);

			ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

			ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId)
					.setShortLabel(getString(StringRes.src_um_shortcut_name))
					.setIcon(Icon.createWithResource(context, DrawableRes.img_main_sos))
					.setIntent(intent)
					.build();

			shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcut));

		} catch (Exception e) {

			log.error("", e);
		}
	}

	/**
	 * Deletion reuses the upload path with a null Uri, so the local images are replaced only after
	 * the server accepts the change.
	 */
	private void removeProfileImage() {

		updateProfileImage(null);
	}

	/**
	 * With the checkbox ticked the stored flag is flipped; the dialog only shows while the flag is
	 * off, so this turns it on and the dialog stops appearing. The uninstall request is made
	 * either way.
	 */
	private void deleteOldReceiverApp(CheckBox checkBox, DialogInterface dialogInterface, int i) {

		if (checkBox.isChecked()) {
			AppHelper.FlagStore.getInstance(context).flip(Flag.UserMainAlreadyExistsOldReceiverApp).save();
		}

		AppUtils.uninstallPackage(context, "com.lanravex.android.emergency.receiver");
	}

	/**
	 * The header sync button refetches account info, which also refreshes the license figures.
	 */
	private void onSyncButtonClick(View view) {

		requestUserInfo();
	}

	private void onSettingsButtonClick(View view) {

		startActivityForResult(new Intent(context, UserSettingsActivity.class), ACTIVITY_REQUESTCODE_SETTINGS);
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	/**
	 * A launch carrying redirectSwitchMain shows no popup notice.
	 */
	private boolean showPopupNoticeIfNeeded(int activityReqeustCode) {
		if (!getIntent().getBooleanExtra("redirectSwitchMain", false)) {
			return showPopupNotice(this, activityReqeustCode);
		}
		return false;
	}

	/**
	 * Picks the notice drawer icon from the newNoticeSyncRequest preference and lets the main
	 * fragment recheck its own indicator; called after the notice screen returns, when the main
	 * fragment completes and on new receiver message broadcasts.
	 */
	private void updateNoticeMenuIcon() {

		boolean newSyncRequest = PrefUtils.get(this).getBoolean("newNoticeSyncRequest", false);

		if (mainFragment instanceof UserMainFragment) {
			((UserMainFragment) mainFragment).newSyncRequestChecker();
		}

		navigationView.getMenu().findItem(ViewIds.noticeAction).setIcon(newSyncRequest ? DrawableRes.icon_left_5_new : DrawableRes.icon_left_5);

	}

	/**
	 * UserMainService 중지 요청
	 *
	 * @param context Context
	 */
	public static void stopUserMainService(Context context) {
		context.stopService(new Intent(context, UserMainService.class));
	}

	private void startReceiverIntegration() {

		requestReceiverIntegration(false);
	}

	/**
	 * POSTs the integration request with the user token. On a success result the receiver id,
	 * token and publish id from extras are stored in DeviceSession, the service is told to
	 * subscribe, the receiver service is started and the header switch appears. silent suppresses
	 * every user-facing dialog, which is how applyUserInfo integrates automatically; otherwise a
	 * success dialog leads to switchReceiverMain. A malformed response is logged and handled as a
	 * failure.
	 */
	private void requestReceiverIntegration(final boolean silent) {

		loadingDialog.show();

		// http request (request type=POST, url=/device/user/integration/receiver.do)

		new HttpRequest()
				.setUrl(app.getConfig().getHttpUrl(this, "/device/user/integration/receiver.do"))
				.setMethod(HttpRequestOptions.HttpMethod.POST)
				.setResponseBody(HttpRequestOptions.ResponseType.GSON)
				.setUseUiThread(true)
				.addParameterMap(DeviceSession.getUserTokenParameterMap(this))
				.setListener(new HttpRequestOptions.HttpResponseListener() {
					@Override
					public void onFailure(HttpRequest request) {

						if (!silent) {

							UserMainActivity.this.loadingDialog.hide();

							DialogUtils.showDialog(UserMainActivity.this.context, getString(StringRes.src_um_integration_failed));
						}
					}

					@Override
					public void onSuccess(HttpRequest request, Object result) {

						if (!silent) {

							UserMainActivity.this.loadingDialog.hide();
						}

						try {

							JsonObject jsonObject = (JsonObject) result;

							if (jsonObject.get("result").getAsString().equals("success")) {

								JsonObject extras = jsonObject.getAsJsonObject("extras");

								final String receiverId = extras.get("id").getAsString();
								final String receiverToken = extras.get("token").getAsString();
								final String receiverPublishId = extras.get("publishId").getAsString();

								DeviceSession.setReceiver(context, receiverId, receiverToken, receiverPublishId);

								LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_RECEIVER_INTEGRATION_SUBSCRIBE"));
								ReceiverMainActivity.startReceiverMainService(context);

								updateSwitchLayout();

								if (!silent) {

									AlertDialog alertDialog = new AlertDialog.Builder(context)
											.setCancelable(false)
											.setMessage(StringRes.src_um_integration_success)
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {

													switchReceiverMain();
												}
											})
											.create();

									DialogUtils.show(context, alertDialog);
								}
							} else {

								if (!silent) {

									DialogUtils.showDialog(context, getString(StringRes.src_um_integration_failed));
								}
							}
						} catch (Exception e) {

							log.error("", e);

							onFailure(request);
						}
					}
				})
				.execute(this);
	}

	/**
	 * Uploads a new profile picture, or clears it when uri is null. A picked Uri must resolve to a
	 * local path; an unresolved path or a web URL stops with a toast before any request. AppHelper
	 * turns the path into full and thumbnail data using the arguments 110 and 110, and each
	 * non-null part is attached as a multipart field. Only after the server reports success are
	 * both images saved locally and the header updated.
	 */
	private void updateProfileImage(Uri uri) {

		String imagePath = null;

		if (uri != null) {

			imagePath = IntentLauncher.getPickImagePath(context, uri);

			log.debug("imagePath = " + imagePath);

			if (imagePath == null) {

				log.error("selected image path >> is null.");

				Toast.makeText(this, StringRes.src_a_um_could_not_load_image, Toast.LENGTH_LONG).show();

				return;
			}


			// Remote images are refused; only files on the device are uploaded.
			if (imagePath.startsWith("http") || imagePath.startsWith("https")) {

				Toast.makeText(this, StringRes.src_a_um_could_not_load_image_by_web, Toast.LENGTH_LONG).show();

				log.error("http/https protocol not support.");

				return;
			}
		}

		final AppHelper.ProfileImageData profileImageData = AppHelper.createProfileImageData(imagePath, 110, 110);

		log.debug("save image >> updateImageData >> image >> " + profileImageData.imageData + " thumbnailImage >> " + profileImageData.thumbnailImageData);

		loadingDialog.show();

		// http request (request type=POST, url=/device/user/profile/update.do)
		HttpRequest request = new HttpRequest()
				.setUrl(app.getConfig().getHttpUrl(this, "/device/user/profile/update.do"))
				.setMethod(HttpRequestOptions.HttpMethod.POST)
				.setResponseBody(HttpRequestOptions.ResponseType.GSON)
				.setUseUiThread(true)
				.setMultipartRequest(true)
				.addParameterMap(DeviceSession.getUserTokenParameterMap(this))
				.setListener(new HttpRequestOptions.HttpResponseListener() {
					@Override
					public void onFailure(HttpRequest request) {

						loadingDialog.hide();

						DialogUtils.showDialog(UserMainActivity.this.context, getString(StringRes.src_a_um_failed_update_profile));
					}

					@Override
					public void onSuccess(HttpRequest request, Object result) {

						loadingDialog.hide();

						if (((JsonObject) result).get("result").getAsString().equals("success")) {

							// profile image types: 1 full image, 2 thumbnail
							AppHelper.saveProfileImage(context, 1, profileImageData.imageData);
							AppHelper.saveProfileImage(context, 2, profileImageData.thumbnailImageData);

							// The images are saved even if the activity is finishing, but views
							// are only touched while it is alive.
							if (!isFinishing()) {

								// A null thumbnail, as after a delete, restores the default
								// drawable and hides view and delete in the profile popup.
								if (profileImageData.thumbnailImageData == null) {
									profileImageView.setImageResource(DrawableRes.img_left_profile);
									profileImageEmpty = true;
								} else {
									profileImageEmpty = false;
									AppHelper.setProfileThumbnailImage(context, profileImageView);
								}
							}

						} else {

							DialogUtils.showDialog(context, getString(StringRes.src_a_um_failed_update_profile));
						}
					}
				});

		// Parts are attached only when present, so when both are null the request carries just the
		// token parameters.
		if (profileImageData.imageData != null) {
			request.addMultipartData(new MultipartPart("profileImage", profileImageData.imageData));
		}

		if (profileImageData.thumbnailImageData != null) {
			request.addMultipartData(new MultipartPart("thumbnailImage", profileImageData.thumbnailImageData));
		}

		request.execute(this);
	}

	private void setActionBarTitle(int title, int subtitle) {
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setSubtitle(subtitle);
	}

	/**
	 * Colors the footer text by the MQTT connection state; guarded because the broadcast can
	 * arrive while finishing or before the view has been found.
	 */
	private void updateConnectionIndicator(boolean connected) {

		if (!isFinishing() && copyrightText != null) {
			copyrightText.setTextColor(Color.parseColor(connected ? "#808080" : "#c82b29"));
		}
	}

	private void setStatusBarColorRes(int colorId) {

		getWindow().setStatusBarColor(ContextCompat.getColor(this, colorId));
	}

	/**
	 * Applies a successful account info response to the header and preferences. subProductInfo,
	 * subProductId and subProductLicenseType become null when missing or JSON null, while vo,
	 * license, lastUsedSpaceSize, remainDays, receiverCount and lastReceiverCount are required; a
	 * missing one throws, and requestUserInfo then treats the response as a failure. Side effects
	 * include silent receiver integration, storing the sub product id, user name and receiver
	 * count, a possible invitation redirect, and, without license info, stopping the service
	 * behind a blocking purchase dialog.
	 */
	private void applyUserInfo(JsonObject jsonObject) throws JSONException {

		FrameLayout licenseInfoLayout = (FrameLayout) headerView.findViewById(ViewIds.licenseInfoLayout);
		FrameLayout licenseDataLayout = (FrameLayout) headerView.findViewById(ViewIds.licenseDataLayout);

		LinearLayout licenseLayout = (LinearLayout) headerView.findViewById(ViewIds.licenseLayout);
		LinearLayout licenseEmptyLayout = (LinearLayout) headerView.findViewById(ViewIds.licenseEmptyLayout);

		JsonObject extras = jsonObject.getAsJsonObject("extras");

		String userSubProductLicenseTypeInfo = extras.has("subProductInfo") && !extras.get("subProductInfo").isJsonNull() ? extras.get("subProductInfo").getAsString() : null;
		String userSubProductId = extras.has("subProductId") && !extras.get("subProductId").isJsonNull() ? extras.get("subProductId").getAsString() : null;
		String userSubProductLicenseType = extras.has("subProductLicenseType") && !extras.get("subProductLicenseType").isJsonNull() ? extras.get("subProductLicenseType").getAsString() : null;

		JsonObject vo = extras.getAsJsonObject("vo");

		boolean enabledIntegrationReceiver = extras.has("enabledIntegrationReceiver") && extras.get("enabledIntegrationReceiver").getAsBoolean();

		// A server flag turns on receiver mode for a device that is not yet a receiver, without
		// any dialog.
		if (!DeviceSession.isServiceTypeReceiver(this) && enabledIntegrationReceiver) {

			requestReceiverIntegration(true);
		}

		DeviceSession.setCurrentSubProductId(this, userSubProductId);

		TextView nameText = (TextView) headerView.findViewById(ViewIds.nameText);
		String name = vo.get("name").getAsString();
		nameText.setText(name);

		// Only the name is cached, as the userInfo JSON that initNavigationHeader reads on the
		// next start.
		JSONObject userInfo = new JSONObject();
		userInfo.put("name", name);
		PrefUtils.put(this.context, "userInfo", userInfo.toString());

		// 법인 모드
		if (BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.OrgMode})) {
			// When the OrgMode flag matches, the whole license info block is hidden; otherwise its
			// data part is made visible.
			licenseInfoLayout.setVisibility(View.GONE);
		} else {
			licenseDataLayout.setVisibility(View.VISIBLE);
		}

		ProgressBar spaceProgressBar = (ProgressBar) headerView.findViewById(ViewIds.spaceProgressBar);
		TextView expireDateInfoText = (TextView) headerView.findViewById(ViewIds.expireDateInfoText);
		TextView receiverInfoText = (TextView) headerView.findViewById(ViewIds.receiverInfoText);
		TextView spaceInfoText = (TextView) headerView.findViewById(ViewIds.spaceInfoText);
		TextView maxSpaceInfoText = (TextView) headerView.findViewById(ViewIds.maxSpaceInfoText);
		String maxSpaceInfo;
		int percent;

		long maxSpace;
		long lastUsedSpaceSize;
		int lastReceiverCount;
		int maxReceiverCount;
		long licenseExpireDate;
		long remainDays;

		JsonObject license = extras.getAsJsonObject("license");

		licenseExpireDate = license.get("licenseExpireDate").getAsLong();
		maxSpace = license.get("licenseMaxSpace").getAsLong();
		lastUsedSpaceSize = extras.get("lastUsedSpaceSize").getAsLong();
		// Example: a 1,000,000-byte quota with 250,000 bytes used shows 750,000 remaining and 25
		// percent. Usage above the quota shows 0 remaining and a percent over 100, which the
		// progress bar clamps to its maximum.
		long remainSpace = maxSpace - lastUsedSpaceSize;
		maxSpaceInfo = String.format(getString(StringRes.src_a_um_max_space_info), DistanceFormatter.formatFileSize(this, remainSpace <= 0 ? 0 : remainSpace), DistanceFormatter.formatFileSize(this, maxSpace));
		// A zero quota is shown as 100 percent, which also avoids dividing by zero; the product is
		// taken in long arithmetic before dividing, so sizes beyond the int range are fine.
		percent = maxSpace == 0 ? 100 : (int) (((lastUsedSpaceSize) * 100L) / maxSpace);

		spaceProgressBar.setMax(100);
		spaceProgressBar.setProgress(percent);

		spaceInfoText.setText(
				DistanceFormatter.formatFileSize(this, lastUsedSpaceSize) + " (" + percent + "%)"
		);
		maxSpaceInfoText.setText(maxSpaceInfo);

		remainDays = extras.get("remainDays").getAsLong();

		int currentReceiverCount = extras.get("receiverCount").getAsInt();

		// Cached for other screens; leaving receiver management by back also overwrites it with
		// that fragment's count.
		PrefUtils.put(this, "currentReceiverCount", currentReceiverCount);

		// A pending invitation code is read and removed before deciding, so it can trigger at most
		// one redirect.
		String redirectInvitationCode = PrefUtils.get(this).getString("redirectInvitationCode", null);
		PrefUtils.remove(this, "redirectInvitationCode");

		// 법인 모드에서는 무조건 초대 팝업이 3초뒤에 표시되있어 예외 처리
		if ((currentReceiverCount == 0 || redirectInvitationCode != null) && TextUtils.isEmpty(app.getConfig().getTarget()) && !"gimcheon".equals(app.getConfig().getTarget())) {

			// The invitation screen opens when the user has no receivers or a code is pending, and
			// only when no target is configured. A pending code is attached as a deep link URI
			// with the code in the iv query parameter.
			Intent mayBeRedirectActivity = new Intent(this, app.getConfig().getUserInvitationActivity());

			if (redirectInvitationCode != null) {

				if (!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) {
					mayBeRedirectActivity.setData(Uri.parse("sosea-gimcheon://invitation_code?iv=" + redirectInvitationCode));
				} else {
					mayBeRedirectActivity.setData(Uri.parse("sosea://invitation_code?iv=" + redirectInvitationCode));
				}
			}

			startActivity(mayBeRedirectActivity);
		}

		lastReceiverCount = extras.get("lastReceiverCount").getAsInt();
		maxReceiverCount = license.get("licenseMaxReceiverCount").getAsInt();
		receiverInfoText.setText(String.format(getString(StringRes.src_a_um_receiver_info), lastReceiverCount, maxReceiverCount));

		// No license info: the user service is stopped, the empty license layout is shown and a
		// non-cancelable dialog offers subscription, cancel or settings, each of which finishes
		// this activity.
		if (userSubProductLicenseTypeInfo == null) {

			stopUserMainService(this);

			licenseLayout.setVisibility(View.GONE);
			licenseEmptyLayout.setVisibility(View.VISIBLE);

			// [보완] 라이선스 구매 안내 메세지 표시

			DialogUtils.show(this, new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(StringRes.src_a_um_purchase_license)
					.setMessage(StringRes.src_a_um_no_license_please_purchase_license)
					.setPositiveButton(StringRes.src_a_um_subscription, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent(UserMainActivity.this.context, UserLicenseActivity.class);
							intent.putExtra("redirectUserMain", true);
							startActivity(intent);
							finish();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							finish();
						}
					})
					.setNeutralButton(StringRes.settings, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent(UserMainActivity.this.context, UserSettingsActivity.class);
							startActivity(intent);
							finish();
						}
					})
					.create());
		} else {

			if ((userSubProductId.equals("free_subscribe") || userSubProductLicenseType.equals("J")) && !DateUtils.getDateTime("yyyyMMdd", new Date(licenseExpireDate)).equals("99991231")) {

				getString(StringRes.src_a_um_register_info_expire_date_remain_day, remainDays);
			}

			// The header shows the license description text from the server as it is.
			expireDateInfoText.setText(userSubProductLicenseTypeInfo);

			licenseLayout.setVisibility(View.VISIBLE);
			licenseEmptyLayout.setVisibility(View.GONE);

			// The storage figures are hidden under AppFreeMode and again in a specific demo
			// package.
			if (BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.AppFreeMode})) {
				spaceProgressBar.setVisibility(View.GONE);
				spaceInfoText.setVisibility(View.GONE);
				maxSpaceInfoText.setVisibility(View.GONE);
			}

			if (getPackageName().equals("com.lanravex.android.emergency.demo.user")) {
				spaceProgressBar.setVisibility(View.GONE);
				spaceInfoText.setVisibility(View.GONE);
				maxSpaceInfoText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hands the shared progress dialog to SecurityLauncher; its result returns as
	 * ACTIVITY_REQUESTCODE_SECURITY_PASSWORD, which activityResult only logs.
	 */
	void startSecurityCheck() {

		SecurityLauncher.getInstance().startSecurity(this, ACTIVITY_REQUESTCODE_SECURITY_PASSWORD, progressDialog);
	}

	/**
	 * Dispatches results by request code, including the bare literals 9 (notice screen), 4
	 * (profile image pick) and 10 (popup notice opened by begin). The branches for 9, 2, 3 and 10
	 * act without looking at resultCode.
	 */
	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 9) {

			// returned from the notice screen
			this.updateNoticeMenuIcon();

		} else if (requestCode == ACTIVITY_REQUESTCODE_ADD_DESTINATION) {

			// The destination is inserted into the local database first; insertUserDestination
			// returns -1 on failure, which shows an error instead. The fragment actually in the
			// frame then receives it: the destination list appends it, while safe return gets a
			// Destination with a shortened address and selects it.
			if (resultCode == Activity.RESULT_OK) {

				String alias = data.getStringExtra("alias");
				String address = data.getStringExtra("address");
				double latitude = data.getDoubleExtra("latitude", 0.0d);
				double longitude = data.getDoubleExtra("longitude", 0.0d);

				long id = EmergencyDatabaseDao.insertUserDestination(context, alias, address, latitude, longitude);

				if (id != -1) {

					DialogUtils.showDialog(this, getString(StringRes.src_a_um_add_dest_point), getString(StringRes.src_a_um_saved_add_dest_point, alias, address));

					Fragment currentFragment = ActivityUtils.getCurrentFragment(this, ViewIds.mainFrame);

					if (currentFragment instanceof UserDestinationFragment) {

						((UserDestinationFragment) currentFragment).addDestination(id, alias, address, latitude, longitude);

					} else if (currentFragment instanceof SafeReturnFragment2) {

						UserDestinationFragment.Destination destination = new UserDestinationFragment.Destination();
						destination.setSeq(id);
						destination.setAlias(alias);
						destination.setFullAddress(address);
						destination.setAddress(MapHelper.getLocaleSimpleAddress(address));
						destination.setLatitude(latitude);
						destination.setLongitude(longitude);

						this.safeReturnFragment.onDestSelected(destination);
					}

				} else {

					DialogUtils.showDialog(this, getString(StringRes.src_a_um_failed_save_dest_point));
				}
			}
		} else if (requestCode == ACTIVITY_REQUESTCODE_LOCATION_SOURCE_SETTINGS) {

			// Coming back from location settings only warns if location is still off.
			if (!LocationSettingsHelper.isLocationProviderEnabled(this)) {
				DialogUtils.showDialog(this, getString(StringRes.src_a_um_disabled_location_usage));
			}

		} else if (requestCode == ACTIVITY_REQUESTCODE_LOCATION_SOURCE_SETTINGS_FOR_SAFERETURN) {

			// Retries safe return once GPS is on; if it is still off nothing happens.
			if (LocationSettingsHelper.isLocationProviderEnabled(this, LocationManager.GPS_PROVIDER)) {
				onNavigationItemSelected(ViewIds.safeReturnAction);
			}

		} else if (requestCode == 4) {

			// image picked for the profile
			if (resultCode == Activity.RESULT_OK) {

				log.debug("pic image >> " + data.getData());

				updateProfileImage(data.getData());
			}
		} else if (requestCode == ACTIVITY_REQUESTCODE_SEARCH_PLACE) {

			if (resultCode == Activity.RESULT_OK) {

				// A search result is used only while safe return is current, and only its latitude
				// and longitude are forwarded.
				if (this.currentFragment instanceof SafeReturnFragment2) {

					double latitude = data.getDoubleExtra("latitude", 0d);
					double longitude = data.getDoubleExtra("longitude", 0d);
					String placeName = data.getStringExtra("placeName");
					String placeAddress = data.getStringExtra("placeAddress");

					this.safeReturnFragment.placeSelected(latitude, longitude);
				}
			}

		} else if (requestCode == ACTIVITY_REQUESTCODE_SETTINGS) {

			// Both flags count only with RESULT_OK: a disabled integration redraws the header
			// switch, and a changed widget count is pushed to the main fragment.
			boolean emergencyCallWidgetCountChanged = data.getBooleanExtra("emergencyCallWidgetCountChanged", false);
			boolean disabledReceiverIntegration = data.getBooleanExtra("disabledReceiverIntegration", false);

			if (resultCode == Activity.RESULT_OK && disabledReceiverIntegration) {
				updateSwitchLayout();
			}

			if (resultCode == Activity.RESULT_OK && emergencyCallWidgetCountChanged) {

				if (this.currentFragment instanceof UserMainFragment) {
					((UserMainFragment) this.currentFragment).updateEmergencyCallWidgetCount();
				}
			}
		} else if (requestCode == ACTIVITY_REQUESTCODE_SECURITY_PASSWORD) {

			log.debug("미사용으로 인한 주석처리 23.04.25");

		} else if (requestCode == 10) {

			// returned from the popup notice opened in begin()
			createPinShortcut(this, false);
		}
	}

	/**
	 * Startup sequence after the views exist: builds the main fragment from the class the app
	 * supplies and the destination fragment, shows the main screen for a registered device or
	 * finishes otherwise, starts the service and fetches account info. It then offers optional
	 * prompts (old receiver app, overlay permission, popup notice or pin shortcut, notification
	 * permission), forwards a playCall or playSignal request from the launching intent to the
	 * service, and broadcasts LOGIN_CLOSE.
	 */
	@Override
	protected void begin() {

		try {
			// A failure leaves mainFragment null and is only logged.
			this.mainFragment = (Fragment) app.getUserMainFragment().newInstance();
		} catch (Exception e) {
			log.error("failed create main fragment", e);
		}

		this.destinationFragment = new UserDestinationFragment();

		if (deviceId != null) {

			onNavigationItemSelected(ViewIds.mainAction, false);

			// A location check with request code 2 follows; on return activityResult only warns if
			// location is still off.
			LocationSettingsHelper.validAndShowRedirectLocationEnabled(this, getString(StringRes.src_a_um_disabled_location_usage_need_enable), ACTIVITY_REQUESTCODE_LOCATION_SOURCE_SETTINGS);
		} else {

			log.error("device is null. finished.");

			finish();
		}

		startUserMainService(this);

		requestUserInfo();

		showOldReceiverAppDialog();

		if (this.getIntent().getBooleanExtra("mainShowCheckDrawOverlay", false)) {
			showDrawOverlayPermission();
		}

		createDynamicShortcut();


		// With no target, a due popup notice opens with request code 10 and the pin shortcut is
		// offered when it returns; with none due, the shortcut is offered right away except in a
		// specific demo package. createPinShortcut itself limits this to one attempt.
		if ((app.getConfig().getTarget() == null && (TextUtils.isEmpty(app.getConfig().getTarget())))) {
			if (!showPopupNoticeIfNeeded(10)) {
				if (!getPackageName().equals("com.lanravex.android.emergency.demo.user")) {
					createPinShortcut(this, false);
				}
			}
		}

		boolean playCall = this.getIntent().getBooleanExtra("playCall", false);
		boolean playSignal = this.getIntent().getBooleanExtra("playSignal", false);
		String callType = this.getIntent().getStringExtra("callType");

		// playCall takes priority over playSignal; when callType is non-empty the execute request
		// carries callType W.
		if (playCall) {

			final Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL");

			if (!TextUtils.isEmpty(callType)) {
				intent.putExtra("callType", "W");
			}

			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} else if (playSignal) {

			final Intent intent = new Intent(PublicBroadcastToaster.getPrivateAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_PLAY_SIGNAL"));
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}

		// POST_NOTIFICATIONS exists only from API 33, so the check is skipped on older platforms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			checkAppAlarmPermission();
		}

		// LOGIN_CLOSE is sent on every begin, including when the device id is missing.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("LOGIN_CLOSE"));
	}

	public void closeNavigationView() {

		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	/**
	 * Records 1 as the last shown service type (switchReceiverMain writes 2), applies the theme
	 * before the layout so it takes effect, and locks portrait orientation.
	 */
	@Override
	protected void create() {

		PrefUtils.put(this, "lastShowServiceType", 1);

		setTheme(StyleIds.AppTheme_NoActionBar_UserMain);

		userInfoLoaded = true;

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(LayoutRes.activity_user_main_old);
	}

	@Override
	public void destroy() {
		ImageUtil.releaseCallbackImage(profileImageView);
	}

	/**
	 * Routes the broadcasts listed in register. Several service updates go to the fragment
	 * actually in the frame, found through ActivityUtils, so a message for a screen that is not
	 * shown is dropped; session invalidation and locale changes finish the activity.
	 */
	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {

		if (intent.getAction().equals(ACTION_SELETED_RECEIVER)) {

			Fragment fragment = ActivityUtils.getCurrentFragment(this, ViewIds.mainFrame);

			if (fragment instanceof UserReceiverManageFragment) {

				SelectedReceiverMessage selectedReceiverMessage = (SelectedReceiverMessage) intent.getSerializableExtra("msg");
				((UserReceiverManageFragment) fragment).seletedReceiver(selectedReceiverMessage);
			}

		} else if (intent.getAction().equals("com.lanravex.android.emergency.service.ACTION_INVALID_SERVICE")) {

			finish();

		} else if (intent.getAction().equals(ACTION_USER_INFO_CHANGED)) {

			requestUserInfo();

		} else if (intent.getAction().equals("com.lanravex.android.emergency.service.ACTION_USER_SERVICE_LOADED")) {

			// Once the service has loaded, asks it for the signal state; the answer arrives as
			// ACTION_PLAY_SIGNAL_RES_STATUS below.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_REQ_STATUS"));

		} else if (intent.getAction().equals("com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_STARTED")) {

			playingSignal = true;

			Fragment fragment = ActivityUtils.getCurrentFragment(this, ViewIds.mainFrame);

			if (fragment instanceof UserMainFragment) {

				((UserMainFragment) fragment).updatePlaySignal(true);
			}

		} else if (intent.getAction().equals("com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_STOPPED")) {

			playingSignal = false;

			Fragment fragment = ActivityUtils.getCurrentFragment(this, ViewIds.mainFrame);

			if (fragment instanceof UserMainFragment) {

				((UserMainFragment) fragment).updatePlaySignal(false);
			}

		} else if (intent.getAction().equals("com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_RES_STATUS")) {

			// The response sets playingSignal and the main fragment's signal state from its play
			// extra.
			boolean play = intent.getBooleanExtra("play", false);
			int playResId = intent.getIntExtra("playResId", -1);

			playingSignal = play;

			Fragment fragment = ActivityUtils.getCurrentFragment(this, ViewIds.mainFrame);

			if (fragment instanceof UserMainFragment) {

				((UserMainFragment) fragment).updatePlaySignal(playingSignal);
			}

		} else if (intent.getAction().equals(ACTION_USER_SHARE_LOCATION_SYNC)) {

			ShareLocationSyncMessage message = (ShareLocationSyncMessage) intent.getSerializableExtra("msg");

			if (message == null) {
				return;
			}

			// Only sync types 1 and 2 are forwarded, and only to a safe return fragment found in
			// the frame.
			if (message.getType() == 1 || message.getType() == 2) {

				Fragment fragment = ActivityUtils.getCurrentFragment(this, ViewIds.mainFrame);

				if (fragment instanceof SafeReturnFragment2) {

					((SafeReturnFragment2) fragment).requestLocationSync(message);
				}
			}
		} else if (intent.getAction().equals("com.lanravex.android.emergency.service.ACTION_EMERGENCY_CALL_STATUS")) {

			UserNotificationCenter.NotificationStatus status = (UserNotificationCenter.NotificationStatus) intent.getSerializableExtra("status");

			if (this.currentFragment instanceof BaseUserFragment) {
				((BaseUserFragment) mainFragment).updateEmergencyCallStatus(status);
			}

		} else if (intent.getAction().equals(ACTION_RELOAD_PROFILE_IMAGE)) {

			if (profileImageView != null) {
				profileImageEmpty = !AppHelper.setProfileThumbnailImage(this, profileImageView);
			}
		} else if (intent.getAction().equals(ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS_RESULT)) {

			String sessionId = intent.getStringExtra("sessionId");
			LocationAccessResultMessage msg = (LocationAccessResultMessage) intent.getSerializableExtra("msg");

			// A location access result is delivered only while the text report dialog is showing
			// and when both the session id and message are present.
			boolean showing = ActivityUtils.isShow(this.textReportDialog);
			log.debug(">>>>>>>>> sessionId=" + sessionId + " msg=" + msg + " isShow:" + showing);

			if (sessionId != null && msg != null && showing) {

				this.textReportDialog.receiveLocationAccessResult(sessionId, msg);
			}

		} else if (intent.getAction().equals("com.lanravex.android.emergency.service.ACTION_VALID_SERVICE_RESULT")) {

			// The validation result first dismisses the shared progress dialog; result 1 refreshes
			// the main fragment's service UI.
			if (!isFinishing()) {
				this.progressDialog.dismiss();
			}

			int type = intent.getIntExtra("result", -1);

			if (type == 1) {

				refreshServiceUi();
			}

		} else if (intent.getAction().equals("com.lanravex.android.emergency.service.ACTION_SERVICE_CONNECTION_STATUS")) {

			boolean connected = intent.getBooleanExtra("connected", false);

			updateConnectionIndicator(connected);
		} else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {

			// A locale change finishes the activity rather than updating it in place.
			finish();
		} else if (intent.getAction().equals(ACTION_RECEIVER_LIST_RELOAD)) {

			// On the main screen a receiver list change refetches account info, which updates the
			// receiver count; on receiver management the list reloads.
			if (this.currentFragment instanceof UserMainFragment) {

				requestUserInfo();
			} else if (this.currentFragment instanceof UserReceiverManageFragment) {
				((UserReceiverManageFragment) this.currentFragment).reload();
			}
		} else if (intent.getAction().equals("com.lanravex.android.emergency.service.receiver.ACTION_NEW_RECEIVER_MESSAGES")) {

			updateNoticeMenuIcon();
		}
	}

	@Override
	protected void handleMessage(Message msg) {

	}

	/**
	 * 신호음이 재생 중이면 중지를 요청한다.
	 */
	public boolean isPlaySignalAndStop() {

		// playingSignal changes only when the service broadcasts, and the stop is asynchronous, so
		// the flag stays true until ACTION_PLAY_SIGNAL_STOPPED arrives.
		if (playingSignal) {

			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_REQ_STOP"));

			return true;
		}

		return false;
	}

	/**
	 * Back first closes an open drawer. Otherwise the fragment in the frame decides: an
	 * EmergencyCallStatusListener finishes the activity, a web view can veto leaving, safe return
	 * and share location refuse while a session runs, receiver management first leaves selection
	 * mode and stores its available count, and anything else returns to the main screen.
	 */
	@Override
	public void onBackPressed() {

		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {

			Fragment fragment = ActivityUtils.getCurrentFragment(this, ViewIds.mainFrame);

			log.debug("current fragment >> " + fragment);

			if (fragment instanceof EmergencyCallStatusListener) {

				finish();

			} else if (fragment instanceof WebViewFragment) {

				boolean close = ((WebViewFragment) fragment).close();

				if (close) {

					onNavigationItemSelected(ViewIds.mainAction);
				}
			} else if (fragment instanceof SafeReturnFragment2) {

				SafeReturnFragment2 senderSafeReturnFragment = (SafeReturnFragment2) fragment;

				if (senderSafeReturnFragment.isStarted()) {

					DialogUtils.showDialog(this, getString(StringRes.src_a_um_current_status_is_safereturn));
				} else {

					senderSafeReturnFragment.close();

					onNavigationItemSelected(ViewIds.mainAction);
				}
			} else if (fragment instanceof UserShareLocationFragment) {

				UserShareLocationFragment senderShareLocationFragment = (UserShareLocationFragment) fragment;

				if (senderShareLocationFragment.isStarted()) {

					DialogUtils.showDialog(this, getString(StringRes.src_a_um_current_status_is_sharelocation));
				} else {

					senderShareLocationFragment.close();

					onNavigationItemSelected(ViewIds.mainAction);
				}
			} else if (fragment instanceof UserReceiverManageFragment) {

				UserReceiverManageFragment receiverManageFragment = (UserReceiverManageFragment) fragment;

				if (receiverManageFragment.getSelectedCount() > 0) {

					receiverManageFragment.clearSelectMode();
				} else {

					int availableCount = receiverManageFragment.getAvailableItemCount();

					// -1 means the fragment has no count to report, so the cached value stays.
					if (availableCount != -1) {
						PrefUtils.put(this, "currentReceiverCount", availableCount);
					}

					onNavigationItemSelected(ViewIds.mainAction);
				}
			} else {

				onNavigationItemSelected(ViewIds.mainAction);

				TourGuideUtils.cleanUp(this.tourGuide);
			}
		}
	}

	/**
	 * Called when the main fragment completes: asks the service for the signal state, refreshes
	 * the service UI, shows the store rating dialog unless one is already showing, and updates the
	 * notice icon. The finishing check comes after the broadcast, so the status request is sent
	 * even then.
	 */
	@Override
	public void onCompleted(Fragment fragment) {

		if (fragment instanceof UserMainFragment) {

			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_REQ_STATUS"));

			if (this.isFinishing()) {
				log.warn("activity is finished.");
				return;
			}

			refreshServiceUi();

			if (storeRatingDialog == null || !storeRatingDialog.isShowing()) {
				this.storeRatingDialog = AppHelper.showStoreRatingDialog(this);
			}

			updateNoticeMenuIcon();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(MenuRes.activity_user_main, menu);

		return true;
	}

	/**
	 * Handles toolbar items. Items independent of the screen are checked first, then safe return
	 * and share location items are delegated to their fragments, whose request methods return
	 * false to abort. Apart from those aborts, the uninstall item and a missing destination to
	 * save, every path falls through to super, including handled items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		log.debug("userMain onOptionsItemSelected() >> " + item.getItemId());

		if (item.getItemId() == android.R.id.home) {

			onBackPressed();
		} else if (item.getItemId() == ViewIds.uninstallAction) {

			return true;

		} else if (item.getItemId() == ViewIds.destAddAction) {

			Intent intent;

			// The add screen is chosen by BaseActivity.defaultMapType; both variants return
			// through ACTIVITY_REQUESTCODE_ADD_DESTINATION.
			if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
				intent = new Intent(this, UserDestinationAddActivity.class);
			} else {

				intent = new Intent(this, UserDestinationAddNaverMapActivity.class);
			}

			intent.putExtra("target", app.getConfig().getTarget());
			startActivityForResult(intent, ACTIVITY_REQUESTCODE_ADD_DESTINATION);

		} else if (item.getItemId() == ViewIds.receiverMgrCreateCertNumberAction) {

			TourGuideUtils.cleanUp(this.tourGuide);

			startActivity(new Intent(this, app.getConfig().getUserInvitationActivity()));
		} else if (item.getItemId() == ViewIds.receiverMgrDeleteAction) {

			// These items rely on receiverManageFragment and controlLogFragment having been set by
			// onNavigationItemSelected.
			this.receiverManageFragment.delete();

		} else if (item.getItemId() == ViewIds.searchAction) {

			this.controlLogFragment.showSearch();
		} else if (item.getItemId() == ViewIds.receiverAppShareAction) {

			this.receiverManageFragment.showShareReceiverAppDialog();
		} else if (this.currentFragment instanceof SafeReturnFragment2) {

			if (item.getItemId() == ViewIds.endAction) {

				if (!this.safeReturnFragment.requestStop()) {
					return true;
				}

			} else if (item.getItemId() == ViewIds.revertAction) {

				if (!this.safeReturnFragment.requestRevert()) {
					return true;
				}
			} else if (item.getItemId() == ViewIds.arrivalAction) {

				if (!this.safeReturnFragment.requestArrival()) {
					return true;
				}

				// Accepted actions invalidate the menu so onPrepareOptionsMenu redraws the visible
				// items for the new state.
				supportInvalidateOptionsMenu();
			} else if (item.getItemId() == ViewIds.myLocationEnableAction) {

				if (!this.safeReturnFragment.requestMyLocationEnabled(!item.isChecked())) {
					return true;
				}

				supportInvalidateOptionsMenu();

			} else if (item.getItemId() == ViewIds.moveCameraAllMarker || item.getItemId() == ViewIds.moveCameraCurrentMarker || item.getItemId() == ViewIds.moveCameraDisabled) {

				if (!this.safeReturnFragment.requestMoveCameraMode(item.getItemId())) {
					return true;
				}

				supportInvalidateOptionsMenu();

			} else if (item.getItemId() == ViewIds.saveDestAction) {

				// Saving needs a selected destination that is not already stored at the same
				// coordinates; the add screen then opens prefilled with its latitude and
				// longitude.
				UserDestinationFragment.Destination destination = this.safeReturnFragment.getSelectedDestination();

				if (destination == null) {
					DialogUtils.showDialog(context, getString(StringRes.src_a_um_first_specify_dest_save));

					return true;
				}

				long count = EmergencyDatabaseDao.getUserDestinationCount(context, destination.getLatitude(), destination.getLongitude());

				if (count > 0) {
					DialogUtils.showDialog(context, getString(StringRes.src_a_um_already_register_dest));
					return true;
				}

				Intent intent;

				if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
					intent = new Intent(this, UserDestinationAddActivity.class);
				} else {

					intent = new Intent(this, UserDestinationAddNaverMapActivity.class);
				}

				intent.putExtra("latitude", destination.getLatitude());
				intent.putExtra("longitude", destination.getLongitude());
				startActivityForResult(intent, ACTIVITY_REQUESTCODE_ADD_DESTINATION);

			} else if (item.getItemId() == ViewIds.emergencyCallAction) {

				// The emergency alarm asks for confirmation before broadcasting the execute
				// request to the service.
				DialogUtils.show(this, new AlertDialog.Builder(this).setTitle(StringRes.src_a_um_emergency_alarm)
						.setMessage(StringRes.src_a_um_q_triggered_emergency_alarm)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL");
								LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.create());
			} else if (item.getItemId() == ViewIds.playSignalAction) {

				final Intent intent = new Intent(PublicBroadcastToaster.getPrivateAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_PLAY_SIGNAL"));
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		} else if (this.currentFragment instanceof UserShareLocationFragment) {

			if (item.getItemId() == ViewIds.endAction) {

				if (!this.shareLocationFragment.requestStop()) {
					return true;
				}

			} else if (item.getItemId() == ViewIds.revertAction) {

				if (!this.shareLocationFragment.requestRevert()) {
					return true;
				}
			} else if (item.getItemId() == ViewIds.myLocationEnableAction) {

				if (!this.shareLocationFragment.requestMyLocationEnabled(!item.isChecked())) {
					return true;
				}

				supportInvalidateOptionsMenu();
			} else if (item.getItemId() == ViewIds.moveCameraAllMarker || item.getItemId() == ViewIds.moveCameraCurrentMarker || item.getItemId() == ViewIds.moveCameraDisabled) {

				if (!this.shareLocationFragment.requestMoveCameraMode(item.getItemId())) {
					return true;
				}

				supportInvalidateOptionsMenu();

			} else if (item.getItemId() == ViewIds.emergencyCallAction) {

				DialogUtils.show(this, new AlertDialog.Builder(this)
						.setMessage(StringRes.src_a_um_q_triggered_emergency_alarm)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL");
								LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.create());

			} else if (item.getItemId() == ViewIds.playSignalAction) {

				final Intent intent = new Intent(PublicBroadcastToaster.getPrivateAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_PLAY_SIGNAL"));
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inflates the menu for the current screen each time it is prepared, then sets visibility and
	 * titles from the fragment's state. Safe return and share location use four states: GPS not
	 * connected (locating), connected and not started while initialized (choosing), started and
	 * not initialized (running), and neither started nor initialized (ended).
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		log.error("current fragment >> " + this.currentFragment);

		if (this.currentFragment instanceof UserDestinationFragment) {

			getMenuInflater().inflate(MenuRes.activity_user_main_destination, menu);

		} else if (this.currentFragment instanceof SafeReturnFragment2) {

			getMenuInflater().inflate(MenuRes.activity_user_main_safereturn, menu);

			MenuItem endAction = menu.findItem(ViewIds.endAction);
			MenuItem arrivalAction = menu.findItem(ViewIds.arrivalAction);
			MenuItem emergencyCallAction = menu.findItem(ViewIds.emergencyCallAction);
			MenuItem playSignalAction = menu.findItem(ViewIds.playSignalAction);
			MenuItem revertAction = menu.findItem(ViewIds.revertAction);
			MenuItem saveDestAction = menu.findItem(ViewIds.saveDestAction);
			MenuItem myLocationEnableAction = menu.findItem(ViewIds.myLocationEnableAction);
			// Check marks follow the fragment's my-location setting and camera mode; one camera
			// item is checked when the mode equals one of the three ids.
			myLocationEnableAction.setChecked(this.safeReturnFragment.isMyLocationEnabled());

			MenuItem cameraMoveAllMarkerMenuItem = menu.findItem(ViewIds.moveCameraAllMarker);
			MenuItem cameraMoveCurrentMarkerMenuItem = menu.findItem(ViewIds.moveCameraCurrentMarker);
			MenuItem cameraMoveDisabledMenuItem = menu.findItem(ViewIds.moveCameraDisabled);

			if (this.safeReturnFragment.getMoveCameraMode() == ViewIds.moveCameraAllMarker) {
				cameraMoveAllMarkerMenuItem.setChecked(true);
			} else if (this.safeReturnFragment.getMoveCameraMode() == ViewIds.moveCameraCurrentMarker) {
				cameraMoveCurrentMarkerMenuItem.setChecked(true);
			} else if (this.safeReturnFragment.getMoveCameraMode() == ViewIds.moveCameraDisabled) {
				cameraMoveDisabledMenuItem.setChecked(true);
			}

			if (!this.safeReturnFragment.isGpsConnected()) {

				// 위치정보 측위 중

				setActionBarTitle(StringRes.src_a_um_safereturn, StringRes.src_a_um_listening_location);

				saveDestAction.setVisible(false);
				endAction.setVisible(false);
				arrivalAction.setVisible(false);
				emergencyCallAction.setVisible(false);
				playSignalAction.setVisible(false);
				revertAction.setVisible(false);

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			} else if (this.safeReturnFragment.isGpsConnected() && !this.safeReturnFragment.isStarted() && this.safeReturnFragment.isInitialized()) {

				// 신청 화면

				setActionBarTitle(this.safeReturnFragment.isShareLocation() ? StringRes.src_a_um_sharelocation : StringRes.src_a_um_safereturn, StringRes.src_a_um_select_type);

				// Saving a destination is offered only when the fragment is not in share location
				// mode.
				saveDestAction.setVisible(!this.safeReturnFragment.isShareLocation());
				endAction.setVisible(false);
				arrivalAction.setVisible(false);
				emergencyCallAction.setVisible(false);
				playSignalAction.setVisible(false);
				revertAction.setVisible(false);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			} else if (this.safeReturnFragment.isGpsConnected() && this.safeReturnFragment.isStarted() && !this.safeReturnFragment.isInitialized()) {

				// 서비스 중 화면

				getSupportActionBar().setTitle(this.safeReturnFragment.isShareLocation() ? StringRes.src_a_um_sharelocation_ing : StringRes.src_a_um_safereturn_ing);

				endAction.setVisible(true);
				arrivalAction.setVisible(!this.safeReturnFragment.isShareLocation());
				saveDestAction.setVisible(!this.safeReturnFragment.isShareLocation());
				emergencyCallAction.setVisible(true);
				playSignalAction.setVisible(true);
				revertAction.setVisible(false);

				getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			} else if (this.safeReturnFragment.isGpsConnected() && !this.safeReturnFragment.isStarted() && !this.safeReturnFragment.isInitialized()) {

				// 서비스 종료 화면

				getSupportActionBar().setTitle(this.safeReturnFragment.isShareLocation() ? StringRes.src_a_um_end_sharelocation : StringRes.src_a_um_end_safereturn);

				endAction.setVisible(false);
				arrivalAction.setVisible(false);
				saveDestAction.setVisible(!this.safeReturnFragment.isShareLocation());
				emergencyCallAction.setVisible(false);
				playSignalAction.setVisible(false);
				revertAction.setVisible(true);

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			} else {

				getSupportActionBar().setTitle(StringRes.src_a_um_safereturn);
				getSupportActionBar().setSubtitle("??????");

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

				endAction.setVisible(false);
				arrivalAction.setVisible(false);
				emergencyCallAction.setVisible(false);
				playSignalAction.setVisible(false);
				revertAction.setVisible(false);

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		} else if (this.currentFragment instanceof UserShareLocationFragment) {

			getMenuInflater().inflate(MenuRes.activity_user_main_share_location, menu);

			MenuItem endAction = menu.findItem(ViewIds.endAction);
			MenuItem emergencyCallAction = menu.findItem(ViewIds.emergencyCallAction);
			MenuItem playSignalAction = menu.findItem(ViewIds.playSignalAction);
			MenuItem revertAction = menu.findItem(ViewIds.revertAction);
			MenuItem myLocationEnableAction = menu.findItem(ViewIds.myLocationEnableAction);
			myLocationEnableAction.setChecked(this.shareLocationFragment.isMyLocationEnabled());

			MenuItem cameraMoveAllMarkerMenuItem = menu.findItem(ViewIds.moveCameraAllMarker);
			MenuItem cameraMoveCurrentMarkerMenuItem = menu.findItem(ViewIds.moveCameraCurrentMarker);
			MenuItem cameraMoveDisabledMenuItem = menu.findItem(ViewIds.moveCameraDisabled);

			if (this.shareLocationFragment.getMoveCameraMode() == ViewIds.moveCameraAllMarker) {
				cameraMoveAllMarkerMenuItem.setChecked(true);
			} else if (this.shareLocationFragment.getMoveCameraMode() == ViewIds.moveCameraCurrentMarker) {
				cameraMoveCurrentMarkerMenuItem.setChecked(true);
			} else if (this.shareLocationFragment.getMoveCameraMode() == ViewIds.moveCameraDisabled) {
				cameraMoveDisabledMenuItem.setChecked(true);
			}

			if (!this.shareLocationFragment.isGpsConnected()) {

				// 위치정보 측위 중

				setActionBarTitle(StringRes.src_a_um_sharelocation, StringRes.src_a_um_listening_location);

				endAction.setVisible(false);
				emergencyCallAction.setVisible(false);
				playSignalAction.setVisible(false);
				revertAction.setVisible(false);

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			} else if (this.shareLocationFragment.isGpsConnected() && !this.shareLocationFragment.isStarted() && this.shareLocationFragment.isInitialized()) {

				// 신청 화면

				setActionBarTitle(StringRes.src_a_um_sharelocation, StringRes.src_a_um_waiting);

				endAction.setVisible(false);
				emergencyCallAction.setVisible(false);
				playSignalAction.setVisible(false);
				revertAction.setVisible(false);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			} else if (this.shareLocationFragment.isGpsConnected() && this.shareLocationFragment.isStarted() && !this.shareLocationFragment.isInitialized()) {

				// 서비스 중 화면

				getSupportActionBar().setTitle(StringRes.src_a_um_sharelocation_ing);

				endAction.setVisible(true);
				emergencyCallAction.setVisible(true);
				playSignalAction.setVisible(true);
				revertAction.setVisible(false);

				getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			} else if (this.shareLocationFragment.isGpsConnected() && !this.shareLocationFragment.isStarted() && !this.shareLocationFragment.isInitialized()) {

				// 서비스 종료 화면

				getSupportActionBar().setTitle(StringRes.src_a_um_end_sharelocation);

				endAction.setVisible(false);
				emergencyCallAction.setVisible(false);
				playSignalAction.setVisible(false);
				revertAction.setVisible(true);

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			} else {

				getSupportActionBar().setTitle(StringRes.src_a_um_sharelocation);
				getSupportActionBar().setSubtitle("??????");

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

				endAction.setVisible(false);
				emergencyCallAction.setVisible(false);
				playSignalAction.setVisible(false);
				revertAction.setVisible(false);

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		} else if (this.currentFragment instanceof UserReceiverManageFragment) {
			log.error(">>>>>>>>>>>>>> UserReceiverManageFragment usermainactivity");
			getMenuInflater().inflate(MenuRes.activity_user_main_receiver_manage, menu);

			MenuItem createCertNumberAction = menu.findItem(ViewIds.receiverMgrCreateCertNumberAction);
			DialogUtils.setCustomActionBarMenuItem(this, createCertNumberAction);
			MenuItem deleteAction = menu.findItem(ViewIds.receiverMgrDeleteAction);

			// The tour guide points at the certificate-number action view and is built on every
			// preparation of this menu, with a viewable flag passed to TourGuideUtils.
			tourGuide = TourGuideUtils.Builder
					.create(this)
					.description(getString(StringRes.src_a_um_tour_guide_receiver_manage_cert_number_btn))
					.component(createCertNumberAction.getActionView())
					.viewable(TourGuideUtils.Builder.Viewable.builder().flag(TourGuideUtils.FLAG_DONT_SHOW_USER_RECEIVER_MANAGE_CERT_NUMBER).flip(true).build())
					.show();

			// With exactly one selection the title shows selected over total, for example "1 / 5";
			// with more, only the delete action changes and the title keeps its previous text.
			if (this.receiverManageFragment.getSelectedCount() == 1) {

				deleteAction.setVisible(true);

				getSupportActionBar().setTitle(this.receiverManageFragment.getSelectedCount() + " / " + this.receiverManageFragment.getItemCount());
				getSupportActionBar().setSubtitle(null);

			} else if (this.receiverManageFragment.getSelectedCount() > 1) {

				deleteAction.setVisible(true);

			} else {

				deleteAction.setVisible(false);

				getSupportActionBar().setTitle(StringRes.app_name);
				getSupportActionBar().setSubtitle(StringRes.src_a_um_manage_receiver);
			}

		} else if (this.currentFragment instanceof ControlLogFragment) {

			ControlLogFragment controlLogFragment = (ControlLogFragment) this.currentFragment;

			getMenuInflater().inflate(MenuRes.activity_user_main_control_log, menu);
		} else {

			getMenuInflater().inflate(MenuRes.activity_user_main, menu);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only a denial of the notification request reacts, by showing the in-app dialog leading
		// to settings; an empty result, as when the request is interrupted, is ignored.
		if (requestCode == RESULT_CODE_POST_NOTIFICATIONS) {

			if (permissions.length > 0) {
				int result = grantResults[0];

				if (result == PackageManager.PERMISSION_DENIED) {
					showAppAlarmPermission();
				}
			}
		}
	}

	/**
	 * Returns true without navigating; the toolbar navigation listener set in updateUi sends the
	 * arrow to onBackPressed instead.
	 */
	@Override
	public boolean onSupportNavigateUp() {

		log.debug("-");

		return true;
	}

	public void openNavigationView() {
		if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.openDrawer(GravityCompat.START);
		}
	}

	@Override
	protected void pause() {

	}

	/**
	 * Lists every action handleBroadcastMessage compares; registerPrivateBroadcastReceiver in
	 * BaseActivity does the registration.
	 */
	@Override
	protected void register() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_SELETED_RECEIVER);
		intentFilter.addAction("com.lanravex.android.emergency.service.ACTION_INVALID_SERVICE");
		intentFilter.addAction(ACTION_USER_INFO_CHANGED);
		intentFilter.addAction("com.lanravex.android.emergency.service.ACTION_USER_SERVICE_LOADED");
		intentFilter.addAction("com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_STARTED");
		intentFilter.addAction("com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_STOPPED");
		intentFilter.addAction("com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_RES_STATUS");
		intentFilter.addAction(ACTION_USER_SHARE_LOCATION_SYNC);
		intentFilter.addAction("com.lanravex.android.emergency.service.ACTION_EMERGENCY_CALL_STATUS");
		intentFilter.addAction(ACTION_RELOAD_PROFILE_IMAGE);
		intentFilter.addAction(ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS_RESULT);
		intentFilter.addAction("com.lanravex.android.emergency.service.ACTION_VALID_SERVICE_RESULT");
		intentFilter.addAction("com.lanravex.android.emergency.service.ACTION_SERVICE_CONNECTION_STATUS");
		intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		intentFilter.addAction(ACTION_RECEIVER_LIST_RELOAD);
		intentFilter.addAction("com.lanravex.android.emergency.service.receiver.ACTION_NEW_RECEIVER_MESSAGES");

		registerPrivateBroadcastReceiver(intentFilter);
	}

	/**
	 * Fetches account info with a GET and the user token, canceling any earlier request first.
	 * Responses are ignored once the activity is finishing. A success result goes to
	 * applyUserInfo; expiredSession clears the sub product id, shows a dialog that finishes on OK
	 * and logs the device out; other result strings only hide the loaders. An exception while
	 * applying is handled as a failure, which ends the activity on a first load and otherwise
	 * shows an error and hides the loaders.
	 */
	public void requestUserInfo() {

		LinearLayout licenseLayout = (LinearLayout) headerView.findViewById(ViewIds.licenseLayout);
		LinearLayout licenseEmptyLayout = (LinearLayout) headerView.findViewById(ViewIds.licenseEmptyLayout);
		ProgressBar licenseLoadingProgressBar = (ProgressBar) headerView.findViewById(ViewIds.licenseLoadingProgressBar);

		log.debug(">>>>>>>>>>>>>>>>>>>>>> requestUserInfo " + userInfoLoaded);

		if (userInfoLoaded) {
			licenseLoadingProgressBar.setVisibility(View.VISIBLE);
		} else {
			loadingDialog.show();
		}

		// Hides whichever loading indicator was shown; shared by the success path and the
		// non-fatal failure path.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {

				if (licenseLoadingProgressBar.getVisibility() == View.VISIBLE) {
					licenseLoadingProgressBar.setVisibility(View.GONE);
				}

				loadingDialog.hide();
			}
		};

		// Set before the response, so a later call uses the inline spinner even if this one fails.
		userInfoLoaded = true;

		// http request (request type=GET, url=/device/user/getRegisterInfo.do)

		if (userInfoRequest != null) {

			userInfoRequest.cancel();
			userInfoRequest = null;
		}

		userInfoRequest = new HttpRequest()
				.setUrl(app.getConfig().getHttpUrl(this, "/device/user/getRegisterInfo.do"))
				.setMethod(HttpRequestOptions.HttpMethod.GET)
				.setResponseBody(HttpRequestOptions.ResponseType.GSON)
				.setUseUiThread(true)
				.addParameterMap(DeviceSession.getUserTokenParameterMap(this))
				.setListener(new HttpRequestOptions.HttpResponseListener() {

					@Override
					public void onFailure(HttpRequest request) {

						if (UserMainActivity.this.isFinishing()) {
							return;
						}

						if (!userInfoLoaded) {

							AlertDialog dialog = new AlertDialog.Builder(UserMainActivity.this.context)
									.setCancelable(false)
									.setMessage(StringRes.src_a_um_failed_get_user_info_try_again)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											UserMainActivity.this.finish();
										}
									})
									.create();

							DialogUtils.show(UserMainActivity.this.context, dialog);

							return;
						}

						DialogUtils.showDialog(UserMainActivity.this.context, getString(StringRes.src_a_um_failed_get_user_info));

						runnable.run();
					}

					@Override
					public void onSuccess(HttpRequest request, Object result) {

						if (UserMainActivity.this.isFinishing()) {
							return;
						}

						try {

							JsonObject jsonObject = ((JsonObject) result);

							String type = jsonObject.get("result").getAsString();

							if (type.equals("success")) {

								applyUserInfo(jsonObject);

							} else if (type.equals("expiredSession")) {

								DeviceSession.setCurrentSubProductId(UserMainActivity.this.context, null);

								AlertDialog dialog = new AlertDialog.Builder(UserMainActivity.this.context)
										.setCancelable(false)
										.setMessage(StringRes.src_s_um_expired_user_shutdown)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												UserMainActivity.this.finish();
											}
										})
										.create();

								DialogUtils.show(UserMainActivity.this.context, dialog);
								// logoutUser also broadcasts ACTION_INVALID_SERVICE, which
								// handleBroadcastMessage answers with finish().
								UserMainActivity.logoutUser(UserMainActivity.this.context);
							}

							runnable.run();

							refreshServiceUi();

						} catch (Exception e) {

							log.error("", e);
							onFailure(request);
						}
					}
				});

		userInfoRequest.execute(this);
	}

	@Override
	protected void resume() {

	}

	/**
	 * Skipped once the user has ticked the checkbox, stored under
	 * dontShowAppNotificationPermission through the dialog's pref key. The settings button opens
	 * the app's notification settings and finishes this activity; setCancelable(false) blocks back
	 * and outside taps.
	 */
	public void showAppAlarmPermission() {

		if (!PrefUtils.get(context).getBoolean("dontShowAppNotificationPermission", false)) {

			// 설정 버튼 클릭시 앱 설정 화면으로 이동
			CheckboxMessageDialog dialog = new CheckboxMessageDialog();
			dialog.initialize(new MessageDialog.MessageDialogOptions()
					.setPrefKey("dontShowAppNotificationPermission")
					.setShowTitleResId(StringRes.dialog_shortcuts_app_alarm_title)
					.setShowMessageResId(StringRes.dialog_shortcuts_app_alarm_message)
					.setShowCheckboxTextResId(StringRes.dont_show_again)
					.setOnNegativeListener(StringRes.dialog_shortcuts_app_alarm_btn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(NotificationUtils.getAppNotificatonSettingsIntent(context));
							finish();
						}
					})
			);

			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "startup_app_alarm");
		}
	}

	/**
	 * Leaves for the receiver side and records 2 as the last shown type. The very first switch
	 * goes through the configured start-up activity and clears firstIntegration; later switches
	 * open ReceiverMainActivity directly with redirectSwitchMain set and no transition animation.
	 * The switch group is disabled first so further checks during the hand-off cannot start a
	 * second switch.
	 */
	public void switchReceiverMain() {

		switchMainGroup.setEnabled(false);

		PrefUtils.put(context, "lastShowServiceType", 2);

		boolean firstIntegration = PrefUtils.get(context).getBoolean("firstIntegration", true);

		if (firstIntegration) {

			PrefUtils.put(context, "firstIntegration", Boolean.FALSE);

			startActivity(new Intent(context, app.getConfig().getStartUpActivity()));
			finish();
			return;
		}

		Intent intent = new Intent(context, ReceiverMainActivity.class);
		intent.putExtra("redirectSwitchMain", true);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
		closeNavigationView();
	}

	/**
	 * Builds the screen chrome and reads the device id; begin, requestUserInfo and the header
	 * helpers depend on the fields set here. The drawer starts locked closed and is unlocked when
	 * the main screen is selected for a registered device. Menu items are hidden by feature flags
	 * from the config and from the startupFeatureFlags preference, and the package name check near
	 * the end can override them.
	 */
	@SuppressLint("RestrictedApi")
	@Override
	protected void updateUi() {

		loadingDialog = new LoadingDialog(this);

		deviceId = DeviceSession.getDeviceId(this);

		toolbar = findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);

		// The toolbar starts hidden; fragment screens show it and the main screen hides it again.
		toolbar.setVisibility(View.GONE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);

		drawerLayout = (DrawerLayout) findViewById(ViewIds.drawerLayout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		navigationView = (NavigationView) findViewById(ViewIds.navigationView);
		navigationView.setItemIconTintList(null);

		initNavigationHeader();

		navigationView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

			}
		});
		navigationView.setNavigationItemSelectedListener(this);

		int startupFeatureFlags = PrefUtils.get(context).getInt("startupFeatureFlags", 0);

		// When BitUtils.bitwise matches value 1 in startupFeatureFlags, media streams and license
		// are hidden; value 2 or the MDMDisabled flag hides MDM setup.
		if (BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.AppFreeMode}) || BitUtils.bitwise(startupFeatureFlags, new int[]{1})) {
			navigationView.getMenu().findItem(ViewIds.mediaStreamManageAction).setVisible(false);
		}

		if (BitUtils.bitwise(startupFeatureFlags, new int[]{1})) {
			navigationView.getMenu().findItem(ViewIds.licenseAction).setVisible(false);
		}

		if (BitUtils.bitwise(startupFeatureFlags, new int[]{2}) || BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.MDMDisabled})) {
			navigationView.getMenu().findItem(ViewIds.mdmAction).setVisible(false);
		}

		// The demo package and any package containing emergency.user force media streams visible
		// and license hidden, overriding the checks above.
		if (getPackageName().equals("com.lanravex.android.emergency.demo.user") || getPackageName().contains("emergency.user")) {
			navigationView.getMenu().findItem(ViewIds.mediaStreamManageAction).setVisible(true);
			navigationView.getMenu().findItem(ViewIds.licenseAction).setVisible(false);
		}

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, StringRes.app_name, StringRes.app_name) {

			@Override
			public void onDrawerClosed(View drawerView) {

				// On closing, the user status bar color returns only for screens without a
				// toolbar; fragment screens keep the color they set.
				if (!(UserMainActivity.this.currentFragment instanceof SafeReturnFragment2) && !(UserMainActivity.this.currentFragment instanceof UserShareLocationFragment) && !(UserMainActivity.this.currentFragment instanceof UserDestinationFragment) && !(UserMainActivity.this.currentFragment instanceof UserReceiverManageFragment) && !(UserMainActivity.this.currentFragment instanceof ControlLogFragment)) {
					setStatusBarColorRes(ColorRes.color_primary_dark_user);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {

				// Opening the drawer refetches account info only while userInfoLoaded is false.
				if (!userInfoLoaded) {
					requestUserInfo();
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerStateChanged(int newState) {
				// Starting to open (settling while still closed) switches the status bar to the
				// opaque color.
				if (newState == DrawerLayout.STATE_SETTLING && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
					setStatusBarColorRes(ColorRes.color_primary_dark_opaque_user);
				}
			}

			@Override
			public boolean onOptionsItemSelected(MenuItem item) {

				log.debug("-");

				return super.onOptionsItemSelected(item);
			}
		};
		// With the drawer indicator disabled the toolbar shows an up arrow, and this listener
		// sends it to onBackPressed so arrow and system back behave the same.
		drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.debug("drawer toggle clicked. " + v);
				onBackPressed();
			}
		});
		// syncState is posted to the drawer's message queue so it runs after the current setup has
		// finished.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});
		drawerLayout.addDrawerListener(drawerToggle);

		if (deviceId == null) {

			drawerToggle.setDrawerIndicatorEnabled(false);

			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		copyrightText = findViewById(ViewIds.copyrightText);
		// Sets the initial footer color from the current MQTT state; later changes arrive as
		// ACTION_SERVICE_CONNECTION_STATUS.
		updateConnectionIndicator(app.isMqttConnected());


		getIntent().getBooleanExtra("redirectSwitchMain", false);

		boolean redirectSecurityMain = getIntent().getBooleanExtra("redirectSecurityMain", false);

		// A launch flagged redirectSecurityMain starts the security check right away.
		if (redirectSecurityMain) {
			this.startSecurityCheck();
		}
	}
}
