/*
 * Provides the user settings screen: the activity places a preference fragment into its main
 * frame, and the fragment loads the settings XML, hides or removes entries according to the
 * configured feature flags, target and service type, and reacts to edits by writing preferences,
 * sending local broadcasts or calling server endpoints. Results flow back to the activity through
 * static setters on two private flags and through the public kakaoLogout field, which finish()
 * turns into the result intent and an optional Kakao logout. The record-folder picker is launched
 * on the activity with request code 1, and activityResult stores the chosen tree URI and refreshes
 * the fragment through the reference kept in begin(). The server calls POST with the user token
 * parameters and get their callbacks on the UI thread; most of them show the shared loading dialog
 * and branch on the JSON "result" field.
 */
package com.lanravex.android.emergency.activity.user;

import kotlin.jvm.functions.Function1;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.IntroGuideActivity;
import com.lanravex.android.emergency.activity.user.UserSettingsOrgSelectDialogFragment.OrganizationInfo;
import com.lanravex.android.emergency.service.PublicBroadcastToaster;
import com.lanravex.android.emergency.service.UserMainService;
import com.lanravex.android.emergency.ui.NumberPickerPreference;
import com.lanravex.android.emergency.ui.StringPickerPreference;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kakao.sdk.user.UserApiClient;

import app.config.ArrayResourceIds;
import app.config.ColorRes;
import app.config.DefaultPaths;
import app.config.EmergencyApplication;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.RawResourceIds;
import app.config.ResXml;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.widget.LoadingDialog;

import app.http.HttpRequest;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;

import kotlin.Unit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import app.util.ActivityUtils;
import app.util.AppUtils;
import app.util.BitUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.EventSender;
import app.util.FileUtils;
import app.util.NotificationUtils;
import app.util.PrefUtils;

/**
 * Activity shell around SettingsFragment; it owns the result flags that the fragment sets and that
 * finish() reports to whoever started this screen.
 */
public class UserSettingsActivity extends BaseActivity {

    /**
     * Set to true by the fragment when beginEmergencyCallWidgetCount changes; finish() copies it
     * into the result extra of the same name, and it is false if that entry was never changed.
     */
    private boolean emergencyCallWidgetCountChanged;
    /**
     * Set to true only after the server accepts the receiver integration disable request; finish()
     * reports it under the same extra name.
     */
    private boolean disabledReceiverIntegration;
    /**
     * Fragment created in begin(); activityResult passes it to refreshRecordFilePathSummary, so it
     * must already be set when the folder picker result arrives.
     */
    private SettingsFragment settingsFragment;
    /**
     * When true, finish() also signs out of the Kakao SDK session; the fragment sets it only after
     * the server logout call reports success.
     */
    public boolean kakaoLogout = false;

    /**
     * The themed action bar colour is applied only when a configuration target is set;
     * getSupportActionBar() is assumed to return an action bar here.
     */
    @Override
    protected void create() {
        if (app.getConfig().getTarget() != null) {
            setTheme(StyleIds.AppTheme);

            ColorDrawable colorDrawable = new ColorDrawable(getColor(ColorRes.color_primary_dark));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }

        setContentView(LayoutRes.activity_settings);

        // Watch checks start as soon as the screen is created; the watch switch handler later
        // decides from the isConnectWatch and watchAppinstalled preferences.
        EventSender.checkAppInstalled(context);
        // 이 단말에 워치 연결여부 조사
        EventSender.findConnectWear(context);
    }

    @Override
    protected void resume() {

    }

    @Override
    protected void pause() {

    }

    @Override
    public void destroy() {

    }

    /**
     * Fills the result before super.finish(), because setResult has to happen before the activity
     * finishes for the caller to receive it; RESULT_OK is returned whether or not any flag
     * changed. Both the up button and the fragment's server callbacks end the screen through here.
     */
    @Override
    public void finish() {
        // 설정화면이 종료될때 전달해줄 정보 setting
        Intent data = new Intent();
        data.putExtra("emergencyCallWidgetCountChanged", emergencyCallWidgetCountChanged);
        data.putExtra("disabledReceiverIntegration", disabledReceiverIntegration);

        setResult(Activity.RESULT_OK, data);

        // 카카오 logout
        if(kakaoLogout) {
            UserApiClient.getInstance().logout(new Function1()
            {
                public Unit invoke(Throwable throwable) {
                    return null;
                }

                @Override
                public Object invoke(Object o) {
                    return null;
                }
            });
        }

        super.finish();
    }

    @Override
    protected void register() {

    }

    /**
     * Runs before the fragment is attached, so when MDM is registered the stored
     * customLockScreenEnable is already false when the switch reads its state. Each call replaces
     * mainFrame with a new fragment tagged "settings_fragment" and points settingsFragment at that
     * new instance.
     */
    @Override
    protected void begin() {
        // NOTE: MDM이 등록된 경우 커스텀 잠금화면은 강제로 false 처리
        if (PrefUtils.get(PrefUtils.def(this)).getBoolean("customLockScreenEnable", false)
                && DeviceSession.isMdmRegistered(this)) {
            PrefUtils.put(PrefUtils.def(this), "customLockScreenEnable", false);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(ViewIds.mainFrame, settingsFragment = new SettingsFragment(), "settings_fragment");
        transaction.commit();
    }

    /**
     * The subtitle and the up arrow are set here; the up arrow routes to onOptionsItemSelected,
     * which calls finish() so the result extras are filled.
     */
    @Override
    protected void updateUi() {
        getSupportActionBar().setSubtitle(StringRes.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void handleMessage(Message msg) {
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from openRecordFolderPicker, which starts the picker only below
        // Android 11. On RESULT_OK the tree URI is saved as receiverRecordFilePath only if
        // FileUtils can resolve it to a DocumentFile; otherwise nothing is stored and the summary
        // stays as it was. data is used without a null check.
        if (requestCode == 1) { // Android 11 미만에서만 호출됨
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = data.getData();

                DocumentFile documentFile = FileUtils.getDocumentFile(this, treeUri);
                if (documentFile != null) {
                    // Stored as the URI string; updateRecordFilePathSummary later parses it back
                    // with Uri.parse to show the real path.
                    PrefUtils.put(this, "receiverRecordFilePath", treeUri.toString());

                    log.debug("store document file >> docUri[" + documentFile.getUri() + "]");

                    SettingsFragment.refreshRecordFilePathSummary(settingsFragment);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button ends the screen through finish(), then still falls through to the
        // superclass, whose return value is what this method returns.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Collects the files FileUtils finds in internal storage, turns each into a content URI and
     * hands them all to one ACTION_SEND_MULTIPLE intent. A null or empty list only shows a toast
     * and returns; if every file is skipped by the name filter, the intent is still sent, with an
     * empty URI list.
     */
    private static void sendLogFiles(Context context, EmergencyApplication app) {
        ArrayList<Uri> uris = new ArrayList<>();

        List<File> files = FileUtils.getFilesFromAppInternalStorage(context);
        if ((files == null) || (files.isEmpty())) {
            DialogUtils.showToast(context, "로그 파일이 없습니다");
            return;
        }

        // convert from paths to Android friendly Parcelable Uri's
        for (int idx = 0; idx < files.size(); idx++) {
            File file = files.get(idx);

            // Files whose name contains this text are left out of the attachment list.
            if (file.getName().contains("스마트")) {
                continue;
            }
            // The authority is the package name plus ".provider"; FileProvider.getUriForFile
            // throws IllegalArgumentException when the file lies outside the paths that provider
            // is configured to share.
            Uri fileUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    file);
            uris.add(fileUri);
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("*/*");
        // setPackage limits which activities may handle the intent to that one package; the
        // chooser wraps it so the user still confirms the target.
        emailIntent.setPackage("com.google.android.gm");
        String subject = context.getString(StringRes.app_label) + "의 에러확인과 기능향상을 위해 로그파일을 전송합니다";

        // EXTRA_EMAIL takes a String array, here one address from the app configuration; the fixed
        // text goes in as the subject and the app-label sentence built above as the body.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{app.getConfig().getErrorReportEmailaddress()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "로그 파일을 전송합니다");
        emailIntent.putExtra(Intent.EXTRA_TEXT, subject);
        // Lets the receiving app read the content URIs attached as the stream extra.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uris);

        context.startActivity(Intent.createChooser(emailIntent, "메일 보내기..."));
    }

    /**
     * Package-level entry point that the fragment's version-tap handler calls after the fifth tap.
     */
    static void sendLogs(Context context, EmergencyApplication app) {
        sendLogFiles(context, app);
    }

    /**
     * Static setters let the nested fragment change the activity's private result flags, which
     * finish() then reports.
     */
    static void setDisabledReceiverIntegration(UserSettingsActivity target, boolean disabledReceiverIntegration) {
        target.disabledReceiverIntegration = disabledReceiverIntegration;
    }

    static void setEmergencyCallWidgetCountChanged(UserSettingsActivity target, boolean emergencyCallWidgetCountChanged) {
        target.emergencyCallWidgetCountChanged = emergencyCallWidgetCountChanged;
    }

    /**
     * Preference fragment that does all of the screen's work. Many preferences share the
     * onPreferenceChange and onPreferenceClick of this class, which dispatch on the preference
     * key; others get anonymous listeners in onCreatePreferences. Several of the fields below stay
     * null when onCreatePreferences returns early or skips a branch, so code that reads them
     * depends on the same conditions being met.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements
            Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        private final static Logger logger = Logger.getLogger(SettingsFragment.class);

        /**
         * Application object taken from the activity; its configuration supplies feature flags,
         * target, map default and server URLs.
         */
        private EmergencyApplication appContext;
        /**
         * Cast from getActivity() in onCreatePreferences, so this fragment only works when hosted
         * by UserSettingsActivity.
         */
        private UserSettingsActivity activity;
        private PreferenceCategory devOptsCategory;
        private PreferenceCategory normalCategory;
        private PreferenceCategory orgCategory;
        private PreferenceCategory watchCategory;
        private ListPreference devOptLocationTestClientPreference;
        private ListPreference alwaysOnShakenModePreference;
        private ListPreference alwaysOnScreamModePreference;
        private ListPreference autoRecordTimePreference;
        private ListPreference selectOnMapModePreference;
        private SwitchPreference devOptEnablePreference;
        private SwitchPreference detectVolumeLongPressedPreference;
        private SwitchPreference emergencyCallWidgetPreference;
        private SwitchPreference autoControlPreference;
        private SwitchPreference watchConnectPopupPreference;
        private SwitchPreference appAlarmVibratePreference;
        private SwitchPreference appAlarmSoundPreference;
        private SwitchPreference appAlarmNotDisturbPreference;
        private SwitchPreference customLockScreenPreference;
        private NumberPickerPreference beginEmergencyCallWidgetCountPreference;
        private SwitchPreference receiverRecordEnabledPreference;
        private Preference recordFilePathPreference;
        private Preference logoutPreference;
        private Preference disableIntegrationPreference;
        private Preference pinShortcutPreference;
        private Preference orgSelectPreference;
        private SwitchPreference emergencyCallForceNotificationPreference;
        private SwitchPreference emergencyCallForceNotificationSoundPreference;
        private SwitchPreference emergencyCallForceNotificationVibrationPreference;
        /**
         * One loading dialog shared by the server requests; each request shows it before sending
         * and hides it in its callbacks.
         */
        private LoadingDialog progressDialog;
        /**
         * Last vibration snackbar shown; kept so the next one can dismiss it first instead of
         * stacking.
         */
        private Snackbar snackbar;
        private NumberPickerPreference safeAreaCheckCyclePreference;
        private StringPickerPreference safeTrackingCyclePreference;
        /**
         * Serialises and parses the OrganizationInfo that is stored as JSON under the orgSelect
         * key.
         */
        private final Gson gson = new Gson();

        /**
         * Counts taps on the version entry; reset to 0 on the fifth tap, when the log files are
         * sent.
         */
        private int toastCount = 0;
        /**
         * Last toast from the version taps; cancelled on every tap so only the newest message
         * shows.
         */
        private Toast toast = null;

        /**
         * Builds the whole screen in one pass: load the XML, look up each preference by key,
         * attach listeners, restore values and then hide or remove entries according to flags.
         * Most lookups are used without a null check, so every key looked up here must exist in
         * the XML or a NullPointerException follows.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            activity = (UserSettingsActivity) getActivity();
            appContext = (EmergencyApplication) activity.getApplicationContext();
            progressDialog = new LoadingDialog(activity);

            addPreferencesFromResource(ResXml.user_settings);
            PreferenceScreen root = (PreferenceScreen) findPreference("settingsScreen");

            PreferenceCategory safeReturnCategory = (PreferenceCategory) findPreference("safeReturnCategory");

            devOptsCategory = (PreferenceCategory) findPreference("devOptsCategory");
            normalCategory = (PreferenceCategory) findPreference("normalCategory");
            watchCategory = (PreferenceCategory) findPreference("watchCategory");

            // For service type none the setup stops here, after only the three categories are
            // looked up, so no listeners are attached and the preference fields remain null.
            if (DeviceSession.isServiceTypeNone(activity)) {
                return;
            }

            // The developer-options switch is wired only when a target is configured; its stored
            // state immediately enables or disables the other entries in devOptsCategory.
            if (appContext.getConfig().getTarget() != null) {
                devOptEnablePreference = (SwitchPreference) findPreference("devOptEnable");
                devOptEnablePreference.setOnPreferenceChangeListener(this);
                setDevOptsEnabled(devOptEnablePreference.isChecked());

                detectVolumeLongPressedPreference = (SwitchPreference) findPreference("detectVolumeLongPressedEnable");
            }

            alwaysOnShakenModePreference = (ListPreference) findPreference("alwaysOnShakenMode");
            alwaysOnShakenModePreference.setOnPreferenceChangeListener(this);

            alwaysOnScreamModePreference = (ListPreference) findPreference("alwaysOnScreamMode");
            alwaysOnScreamModePreference.setOnPreferenceChangeListener(this);

            selectOnMapModePreference = (ListPreference) findPreference("selectOnMapMode");
            selectOnMapModePreference.setOnPreferenceChangeListener(this);
            selectOnMapModePreference.setVisible(true);

            // A stored map mode wins; when it is empty the configured default map type is used.
            // ListPreference.setValue also persists the value, so after an empty start the default
            // is written under selectOnMapMode.
            String selectOnMapModeValue = PrefUtils.get(activity).getString("selectOnMapMode", "");
            if (TextUtils.isEmpty(selectOnMapModeValue)) {
                selectOnMapModePreference.setValue(appContext.getConfig().getDefaultMapType());
            } else {
                selectOnMapModePreference.setValue(selectOnMapModeValue);
            }
            logger.debug("selectOnMap defaultValue: " + selectOnMapModePreference.getEntry());

            // The auto-record time entry keeps its listener but is hidden, so its branch in
            // onPreferenceChange only runs if it is shown again.
            autoRecordTimePreference = (ListPreference) findPreference("autoRecordTime");
            autoRecordTimePreference.setOnPreferenceChangeListener(this);
            autoRecordTimePreference.setVisible(false);

            devOptLocationTestClientPreference = (ListPreference) findPreference("devOptLocationTestClient");
            devOptLocationTestClientPreference.setOnPreferenceChangeListener(this);

            emergencyCallWidgetPreference = (SwitchPreference) findPreference("emergencyCallWidgetEnable");
            emergencyCallWidgetPreference.setOnPreferenceChangeListener(this);

            // Watch entries are wired only when the WatchUseEnable bit is present in the feature
            // flags; in the other branch usesWatch is false, so the call hides the whole watch
            // category.
            boolean usesWatch = BitUtils.bitwise(appContext.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.WatchUseEnable);
            if (usesWatch) {
                watchConnectPopupPreference = (SwitchPreference) findPreference("watchConnectPopupEnable");
                watchConnectPopupPreference.setOnPreferenceChangeListener(this);

                // 워치에 Play 스토어 앱 설치 링크 전송
                Preference watchSendLink = findPreference("watchSendLink");
                // The OK button only closes the dialog; the other button sends a store link for
                // the app package to the watch through EventSender.sendRemote and then shows a
                // toast. Returning false leaves the click to the framework's default handling.
                watchSendLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AlertDialog dialog;
                        dialog = new AlertDialog.Builder(activity)
                                .setTitle(StringRes.user_title_watch_connect)
                                .setMessage(StringRes.user_message_watch_connect)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setNegativeButton(StringRes.user_button_watch_connect, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String uri = "market://details?id=" + "com.lanravex.android.emergency.user";
                                        EventSender.sendRemote(activity, uri);
                                        DialogUtils.showToast(activity, "워치를 확인해주세요");
                                    }
                                })
                                .create();
                        dialog.show();

                        return false;
                    }
                });
                // 워치 사용 가이드 화면
                Preference watchUserGuide = findPreference("watchUserGuide");
                // Opens the intro guide in watch mode by passing the watchGuide extra; NEW_TASK is
                // set on the intent.
                watchUserGuide.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(activity, IntroGuideActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("watchGuide", true);
                        startActivity(intent);

                        return false;
                    }
                });

            } else {
                watchCategory.setVisible(usesWatch);
            }

            // The auto-control switch is looked up and then removed from normalCategory, so it
            // never appears on this screen.
            autoControlPreference = (SwitchPreference) findPreference("autoControlEnable");
            normalCategory.removePreference(autoControlPreference);

            Preference shortCutsAppAlarmSetting = findPreference("shortCutsAppAlarmSetting");
            // Opens the system notification settings for this app, using the intent that
            // NotificationUtils builds.
            shortCutsAppAlarmSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(NotificationUtils.getAppNotificatonSettingsIntent(activity));
                    return false;
                }
            });

            // Alarm switches are restored from the preferences with defaults vibrate on, sound on
            // and quiet hours off; the three entries are hidden further down but keep their
            // listeners.
            boolean appAlarmVibrate = PrefUtils.get(activity).getBoolean("appAlarmVibrate", true);
            boolean appAlarmSound = PrefUtils.get(activity).getBoolean("appAlarmSound", true);
            boolean appAlarmNotDisturb = PrefUtils.get(activity).getBoolean("appAlarmNotDisturb", false);

            appAlarmVibratePreference = findPreference("appAlarmVibrate");
            appAlarmVibratePreference.setOnPreferenceChangeListener(this);
            appAlarmVibratePreference.setChecked(appAlarmVibrate);

            appAlarmSoundPreference = findPreference("appAlarmSound");
            appAlarmSoundPreference.setOnPreferenceChangeListener(this);
            appAlarmSoundPreference.setChecked(appAlarmSound);

            appAlarmNotDisturbPreference = findPreference("appAlarmNotDisturb");
            appAlarmNotDisturbPreference.setOnPreferenceChangeListener(this);
            appAlarmNotDisturbPreference.setChecked(appAlarmNotDisturb);

            // Quiet hours are stored as four-digit HHmm strings, default "0000" to "0700";
            // splitting after two characters turns "0700" into "07:00". A stored string shorter
            // than two characters would make substring throw.
            String startTime = PrefUtils.get(activity).getString("appAlarmNotDisturbTimeStart", "0000");
            String endTime = PrefUtils.get(activity).getString("appAlarmNotDisturbTimeEnd", "0700");

            String startTimeStr = startTime.substring(0, 2) + ":" + startTime.substring(2);
            String endTimeStr = endTime.substring(0, 2) + ":" + endTime.substring(2);
            appAlarmNotDisturbPreference.setSummary("시작: " + startTimeStr + " ~ 종료: " + endTimeStr);

            appAlarmSoundPreference.setVisible(false);
            appAlarmVibratePreference.setVisible(false);
            appAlarmNotDisturbPreference.setVisible(false);

            Preference appInfoVersionPref = findPreference("appInfoVersion");
            appInfoVersionPref.setSummary(getAppInfoString(appContext));
            // Taps one and two do nothing visible; taps three and four show how many remain (5 - 3
            // = 2, then 1); the fifth shows a toast, sends the log files and resets the counter.
            // Returning true marks the click as handled.
            appInfoVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // 5번 탭하면 로그 파일을 메일로 전송
                    toastCount++;

                    if (toast != null) {
                        toast.cancel();
                    }

                    if (toastCount == 5) {
                        toast = Toast.makeText(requireContext(), "모드가 해제되었습니다.", Toast.LENGTH_SHORT);
                        toast.show();

                        sendLogs(requireActivity(), appContext);
                        toastCount = 0;

                    } else if (toastCount >= 3) {
                        toast = Toast.makeText(requireContext(), "기능을 해제하려면 " + (5 - toastCount) + "번 더 탭하세요.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    return true;
                }
            });

            // The change listener on orgSelect is not fed by the preference's own UI, because its
            // click opens a selection dialog instead; changeOrganization calls it directly once
            // the server accepts a change. newValue is an OrganizationInfo, or null to clear the
            // selection.
            orgCategory = (PreferenceCategory) findPreference("orgCategory");
            orgSelectPreference = findPreference("orgSelect");
            orgSelectPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    logger.debug("onChanged newValue = " + newValue);

                    // The previous organization is read before anything is written, so the
                    // broadcast can carry the old orgId next to the new one.
                    OrganizationInfo before = getCurrentOrganizationInfo(activity, gson);
                    OrganizationInfo after = (OrganizationInfo) newValue;

                    // Clearing removes orgSelect and broadcasts ACTION_CHANGED_ORGANIZATION with
                    // active=false; a new choice is stored as JSON and broadcast with active=true
                    // and newOrgId. In both cases orgId is added only when an organization was
                    // selected before.
                    if (after == null) {
                        PrefUtils.remove(PrefUtils.def(activity), "orgSelect");

                        Intent statusIntent = new Intent("com.lanravex.android.emergency.service.ACTION_CHANGED_ORGANIZATION");
                        statusIntent.putExtra("active", false);
                        if (before != null) {
                            statusIntent.putExtra("orgId", before.orgId);
                        }
                        LocalBroadcastManager.getInstance(SettingsFragment.this.getContext()).sendBroadcast(statusIntent);

                    } else {
                        String jsonOrgInfo = gson.toJson(after);

                        PrefUtils.put(PrefUtils.def(activity), "orgSelect", jsonOrgInfo);

                        Intent statusIntent = new Intent("com.lanravex.android.emergency.service.ACTION_CHANGED_ORGANIZATION");
                        statusIntent.putExtra("active", true);
                        if (before != null) {
                            statusIntent.putExtra("orgId", before.orgId);
                        }
                        statusIntent.putExtra("newOrgId", after.orgId);
                        LocalBroadcastManager.getInstance(SettingsFragment.this.getContext()).sendBroadcast(statusIntent);
                    }

                    // Returning false keeps the framework from applying newValue itself; storage
                    // and summary are handled entirely above.
                    orgSelectPreference.setSummary(after == null ? getString(StringRes.src_a_us_no_select) : after.orgName);
                    return false;
                }
            });
            // Shows the organization dialog; a selection, possibly null, goes through
            // applyOrganization to the server, and the stored value only changes once that request
            // succeeds.
            orgSelectPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UserSettingsOrgSelectDialogFragment fragment = new UserSettingsOrgSelectDialogFragment();
                    fragment.setOnSelectedListener(new UserSettingsOrgSelectDialogFragment.OnSelectedListener() {
                        @Override
                        public void onSelected(OrganizationInfo organizationInfo) {
                            logger.debug("selected org id >> " + (organizationInfo != null ? organizationInfo.orgId : null));
                            applyOrganization(organizationInfo);
                        }
                    });
                    fragment.show(getFragmentManager(), "user_license_select_dialog_fragment");
                    return false;
                }
            });

            // Initial summary comes from the stored JSON, or the "no selection" text when nothing
            // is stored.
            OrganizationInfo orgInfo = getCurrentOrganizationInfo(activity, gson);
            orgSelectPreference.setSummary(orgInfo == null ? getString(StringRes.src_a_us_no_select) : orgInfo.orgName);

            // Shows the current user id as the summary; confirming the dialog starts logoutRequest
            // while holding the activity's monitor.
            logoutPreference = findPreference("userLogout");
            logoutPreference.setSummary(DeviceSession.getUserId(activity));
            logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(StringRes.src_marker_text_friend_logout)
                            .setMessage(StringRes.src_a_us_confirm_logout_user)
                            .setPositiveButton(StringRes.src_marker_text_friend_logout, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>> 이미지 업데이트 안함");
                                    synchronized (activity) {
                                        logoutRequest();
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, null)
                            .create();

                    DialogUtils.show(activity, dialog);
                    return false;
                }
            });

            // 회원탈퇴
            Preference leaveMembershipPreference = findPreference("leaveMembership");
            // Leaving membership asks for confirmation with an HTML-formatted message before
            // leaveUserRequest is sent.
            leaveMembershipPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(StringRes.src_a_us_user_leave_title)
                            .setMessage(Html.fromHtml(getString(StringRes.src_a_us_user_leave_message)))
                            .setPositiveButton(StringRes.src_a_us_user_leave_title, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    leaveUserRequest();
                                }
                            }).setNegativeButton(android.R.string.cancel, null)
                            .create();

                    DialogUtils.show(activity, dialog);
                    return false;
                }
            });

            // The safe-area check cycle is an int in minutes, default 10; the summary is the
            // string resource formatted with that number.
            safeAreaCheckCyclePreference = (NumberPickerPreference) findPreference("safeAreaCheckCycleTime");
            safeAreaCheckCyclePreference.setOnPreferenceChangeListener(this);
            int safeAreaCheckCycleTime = PrefUtils.get(activity).getInt("safeAreaCheckCycleTime", 10);
            safeAreaCheckCyclePreference.setValue(safeAreaCheckCycleTime);
            safeAreaCheckCyclePreference.setSummary(getString(StringRes.layout_us_press_safe_area_min, safeAreaCheckCycleTime));

            safeTrackingCyclePreference = (StringPickerPreference) findPreference("safeTrackingCheckCycleTime");
            safeTrackingCyclePreference.setOnPreferenceChangeListener(this);

            // For the target compared here, the minute picker is hidden and the string picker is
            // shown. The stored value is seconds as a string, mapped to a display entry: "60" to
            // entry 0, "300" to entry 1, "600" to entry 2, "1800" to entry 3; any other value is
            // shown as stored. For example "300" shows the second entry of
            // safe_tracking_cycle_entries.
            if (! TextUtils.isEmpty(appContext.getConfig().getTarget())
                    && appContext.getConfig().getTarget().equals("gimcheon")) {
                safeAreaCheckCyclePreference.setVisible(false);
                String safeAreaCheckTime = PrefUtils.get(activity).getString("safeTrackingCheckCycleTime", "60");
                String[] safeTrackingCycleEntries = getResources().getStringArray(ArrayResourceIds.safe_tracking_cycle_entries);

                if (safeAreaCheckTime.equals("60")) {
                    safeAreaCheckTime = safeTrackingCycleEntries[0];
                } else if (safeAreaCheckTime.equals("300")) {
                    safeAreaCheckTime = safeTrackingCycleEntries[1];
                } else if (safeAreaCheckTime.equals("600")) {
                    safeAreaCheckTime = safeTrackingCycleEntries[2];
                } else if (safeAreaCheckTime.equals("1800")) {
                    safeAreaCheckTime = safeTrackingCycleEntries[3];
                }
                safeTrackingCyclePreference.setValue(safeAreaCheckTime);
                safeTrackingCyclePreference.setSummary(safeAreaCheckTime);

            } else {
                safeTrackingCyclePreference.setVisible(false);
                safeAreaCheckCyclePreference.setVisible(true);
            }

            // 알림 채널별 설정 화면 이동
            Preference broadcastAlarmPreference =  findPreference("broadcastAlarmSetting");
            broadcastAlarmPreference.setVisible(false);
            broadcastAlarmPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.O)
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                    final ArrayAdapter<String> adptArray = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item);
                    adptArray.add(getString(StringRes.src_s_rm_channel_name_message));
                    adptArray.add(getString(StringRes.src_s_rm_channel_recv_base_message));
                    adptArray.add(getString(StringRes.src_s_rm_channel_name_emergency_message));
                    adptArray.add(getString(StringRes.src_s_rm_channel_name_share_location));
                    adptArray.add(getString(StringRes.src_s_rm_channel_name_share_location_running));
                    adptArray.add(getString(StringRes.src_s_rm_channel_brodcast));

                    SpannableString s = new SpannableString(getString(StringRes.layout_us_category_setting_pos_alarm));

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(StringRes.layout_us_category_setting_pos_alarm));

                    builder.setAdapter(adptArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                            NotificationChannel recvChannel = null;
                            if(id == 0){
                                recvChannel = mNotificationManager.getNotificationChannel("notification.receiver.BASE_MESSAGE");
                                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification.receiver.BASE_MESSAGE");
                            }else if(id == 1){
                                recvChannel = mNotificationManager.getNotificationChannel("notification.receiver.BASE_MESSAGE");
                                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification.receiver.BASE_MESSAGE");
                            }else if(id == 2){
                                recvChannel = mNotificationManager.getNotificationChannel("notification.receiver.EMERGENCY_MESSAGE");
                                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification.receiver.EMERGENCY_MESSAGE");
                            }else if (id == 3){
                                recvChannel = mNotificationManager.getNotificationChannel("notification.receiver.SHARELOCATION");
                                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification.receiver.SHARELOCATION");
                            } else if (id == 4) {
                                recvChannel = mNotificationManager.getNotificationChannel("notification.receiver.SHARELOCATION_RUNNING");
                                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification.receiver.SHARELOCATION_RUNNING");
                            }else if (id == 5) {
                                recvChannel = mNotificationManager.getNotificationChannel("notification.receiver.BRODCAST");
                                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification.receiver.BRODCAST");
                            }else if (id == 6) {
                                recvChannel = mNotificationManager.getNotificationChannel("notification.user.MDM");
                                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification.user.MDM");
                            }
                            if(recvChannel != null) {
                                startActivity(intent);
                             }else{
                                DialogUtils.showDialog(activity, getString(StringRes.src_non_alarm_channel_popup));
                             }
                        }
                    });

                    builder.show();
                    return true;
                }
            });

            // The lock-screen switch shares the change handler, which rejects enabling it while
            // MDM is registered.
            customLockScreenPreference = (SwitchPreference) findPreference("customLockScreenEnable");
            customLockScreenPreference.setOnPreferenceChangeListener(this);

            // Shake and scream mode entries are hidden when their detection feature bit is missing
            // from the flags.
            if (!BitUtils.bitwise(appContext.getConfig().getFeatureFlags(),
                    FeatureFlags.FeatureFlag.ShakenDetectEnabled)) {
                alwaysOnShakenModePreference.setVisible(false);
            }
            if (!BitUtils.bitwise(appContext.getConfig().getFeatureFlags(),
                    FeatureFlags.FeatureFlag.ScreamDetectEnabled)) {
                alwaysOnScreamModePreference.setVisible(false);
            }

            // NOTE: 기관 모드 또는 앱프리 모드에서는 기관 선택 항목을 없애줍니다.
            if (BitUtils.bitwise(appContext.getConfig().getFeatureFlags(),
                    FeatureFlags.FeatureFlag.OrgMode, FeatureFlags.FeatureFlag.AppFreeMode)) {
                orgCategory.removeAll();
                orgCategory.setVisible(false);
            }

            // Without the lock-screen feature bit, the stored customLockScreenEnable value is
            // removed as well as hidden, so an earlier setting does not stay in effect.
            if (BitUtils.bitwise(appContext.getConfig().getFeatureFlags(),
                    FeatureFlags.FeatureFlag.OptsLockScreenEnabled)) {
                customLockScreenPreference.setVisible(true);
            } else {
                PrefUtils.remove(activity, "customLockScreenEnable");
                customLockScreenPreference.setVisible(false);
            }

            // With developer options disabled by flag, the whole category is emptied and hidden;
            // setDevOptsEnabled may already have run over it above.
            if (BitUtils.bitwise(appContext.getConfig().getFeatureFlags(),
                    FeatureFlags.FeatureFlag.DevOptsDisabled)) {
                devOptsCategory.removeAll();
                devOptsCategory.setVisible(false);
            }

            // The hidden-service notification entry is hidden on every path; its branch in
            // onPreferenceChange only broadcasts.
            Preference hiddenServiceNotificationPreference = findPreference("hiddenServiceNotification");
            hiddenServiceNotificationPreference.setVisible(false);

            // A change to this count marks the activity flag that finish() reports back to the
            // caller.
            beginEmergencyCallWidgetCountPreference = (NumberPickerPreference) findPreference("beginEmergencyCallWidgetCount");
            beginEmergencyCallWidgetCountPreference.setOnPreferenceChangeListener(this);

            PreferenceCategory receiverCategory = (PreferenceCategory) findPreference("receiverCategory");
            logger.debug("receiver > "+DeviceSession.isServiceTypeReceiver(activity));
            // Receiver-type sessions lose the alarm category and gain the record settings; for
            // other service types the receiver category is hidden and
            // receiverRecordEnabledPreference and recordFilePathPreference stay null.
            if (DeviceSession.isServiceTypeReceiver(activity)) {
                // NOTE: 수신전용에서는 알람설정 항목 제거
                PreferenceCategory receiverAlarmCategory = (PreferenceCategory) findPreference("receiverAlarmCategory");
                receiverAlarmCategory.removeAll();
                receiverAlarmCategory.setVisible(false);

                receiverRecordEnabledPreference = (SwitchPreference) findPreference("receiverRecordEnabled");
                recordFilePathPreference = findPreference("chooseReceiverRecordFilePath");

                if (!BitUtils.bitwise(appContext.getConfig().getFeatureFlags(),
                        FeatureFlags.FeatureFlag.ReceiverRecordEnabled)) {
                    receiverRecordEnabledPreference.setVisible(false);
                    recordFilePathPreference.setVisible(false);
                }

                // Calls the change handler directly with the switch's current state, before the
                // listener is attached, so the folder entry's enabled state matches the switch on
                // first display.
                onPreferenceChange(receiverRecordEnabledPreference, receiverRecordEnabledPreference.isChecked());
                updateRecordFilePathSummary();

                receiverRecordEnabledPreference.setOnPreferenceChangeListener(this);
                recordFilePathPreference.setOnPreferenceClickListener(this);

                // When started with directStartupActSettings, the record entries are hidden even
                // if the feature bit allowed them.
                boolean directStartupAct = activity.getIntent().getBooleanExtra("directStartupActSettings", false);
                if (directStartupAct) {
                    recordFilePathPreference.setVisible(false);
                    receiverRecordEnabledPreference.setVisible(false);
                    hiddenServiceNotificationPreference.setVisible(false);
                }

                // The integration disable entry gets the shared click handler but is hidden.
                disableIntegrationPreference = findPreference("disableIntegrationReceiver");
                disableIntegrationPreference.setOnPreferenceClickListener(this);
                disableIntegrationPreference.setVisible(false);

            } else {
                receiverCategory.setVisible(false);
            }

            // The pin-shortcut click is matched in onPreferenceClick by comparing against this
            // preference's own key.
            pinShortcutPreference = findPreference("emergencyCallPinShortcut");
            pinShortcutPreference.setOnPreferenceClickListener(this);

            // NOTE: 긴급알림 강제 알림 설정 (사용, 소리, 진동)
            emergencyCallForceNotificationPreference = (SwitchPreference) findPreference("emergencyCallForceNotificationEnable");
            emergencyCallForceNotificationSoundPreference = (SwitchPreference) findPreference("emergencyCallForceNotificationSound");
            emergencyCallForceNotificationVibrationPreference = (SwitchPreference) findPreference("emergencyCallForceNotificationVibration");

            // The sound and vibration sub-switches are enabled here only when the parent switch is
            // on; otherwise they keep whatever enabled state the XML gives them.
            if (emergencyCallForceNotificationPreference.isChecked()) {
                emergencyCallForceNotificationSoundPreference.setEnabled(true);
                emergencyCallForceNotificationVibrationPreference.setEnabled(true);
            }

            // Only the parent and the vibration switch get the change handler; the sound switch
            // has no listener of its own.
            emergencyCallForceNotificationPreference.setOnPreferenceChangeListener(this);
            emergencyCallForceNotificationVibrationPreference.setOnPreferenceChangeListener(this);

            Preference openSourceInfoPreference = findPreference("openSourceInfo");
            // Reads each raw license resource line by line, starting every line with a newline and
            // putting a dashed separator between resources, into a scrolling TextView inside the
            // custom dialog. An IOException is logged and whatever text was read so far is still
            // shown.
            openSourceInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogUtils.CustomDialogBuilder cdb = DialogUtils.getCustomAlertDialogBuilder(activity);

                    ScrollView sv = new ScrollView(activity);
                    TextView tv1 = new TextView(activity);

                    StringBuffer sb = new StringBuffer();

                    int[] resIds = {RawResourceIds.license_android};

                    for(int resId : resIds) {

                        if (sb.length() > 0) {
                            sb.append("\n\n\n------------------------------------------------------------------\n\n\n");
                        }

                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(
                                    new InputStreamReader(getResources().openRawResource(resId)));

                            String temp;
                            while ((temp = reader.readLine()) != null) {
                                sb.append("\n").append(temp);

                            }
                        } catch (IOException e) {
                            logger.error("", e);
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }

                    tv1.setText(sb.toString());

                    sv.addView(tv1);
                    cdb.layout.addView(sv);

                    AlertDialog dialog = cdb.builder.setTitle("Open Source")
                            .setPositiveButton(android.R.string.ok, null).create();
                    DialogUtils.show(activity, dialog);
                    return false;
                }
            });
        }

        /**
         * Runs when a dialog-style preference is opened. For selectOnMapMode it first broadcasts
         * the map type held in BaseActivity.defaultMapType at that moment. Number and string
         * picker preferences get their own dialog fragments, with this fragment as target so the
         * chosen value comes back here; all other preferences use the default dialog.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {

            logger.debug(">>>>>>>>> p : "+preference.getKey());

            if(preference.getKey().equals("selectOnMapMode")){
                // 현재 지도 타입 변경을 브로드캐스트
                Intent statusIntent = new Intent("com.lanravex.android.emergency.ACTION_CHANGE_MAP_TYPE");
                statusIntent.putExtra("mapType",  BaseActivity.defaultMapType.toString());
                LocalBroadcastManager.getInstance(activity).sendBroadcast(statusIntent);
                logger.debug(">>> channge map type  >> "+BaseActivity.defaultMapType.toString());
            }
            if (preference instanceof NumberPickerPreference) {
                final NumberPickerPreference.NumberPickerDialogFragment dialogFragment =
                        NumberPickerPreference.NumberPickerDialogFragment.newInstance(preference.getKey());
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), null);
                logger.debug(">>>>>>>>> 1 dialogFragment : "+preference.getKey());
            } else if (preference instanceof StringPickerPreference) {
                final StringPickerPreference.StringPickerDialogFragment dialogFragment =
                        StringPickerPreference.StringPickerDialogFragment.newInstance(preference.getKey());
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), null);
                logger.debug(">>>>>>>>>2  dialogFragment : "+preference.getKey());
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        /**
         * Shared change handler, dispatched on the preference key. Returning true lets the
         * framework store the new value; returning false rejects it. The alarm, quiet-hours and
         * cycle branches fall through to the final return false and store their values themselves
         * through PrefUtils.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            logger.debug("pref >> "+preference.getKey()+" v:"+newValue);
            if (preference.getKey().equals("devOptEnable")) {
                setDevOptsEnabled((Boolean) newValue);
                return true;

            } else if (preference.getKey().equals("alwaysOnShakenMode")) {
                String mode = (String) newValue;
                Intent statusIntent = new Intent("com.lanravex.android.emergency.service.ACTION_ALWAYS_ON_SHAKEN_MODE_CHANGED");
                statusIntent.putExtra("mode", mode);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(statusIntent);

                if ((mode.equals("alwaysOn")) || (mode.equals("none")) || mode.equals("onlySafeReturn")) {
                    DialogUtils.showDialog(activity, getString(StringRes.src_a_us_always_on_shaken_warning));
                }
                return true;
            }  else if (preference.getKey().equals("alwaysOnScreamMode")) {
                String mode = (String) newValue;
                Intent statusIntent = new Intent("com.lanravex.android.emergency.service.ACTION_ALWAYS_ON_SCREAM_MODE_CHANGED");
                statusIntent.putExtra("mode", mode);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(statusIntent);

                if ((mode.equals("alwaysOn")) || mode.equals("onlySafeReturn")) {
                    DialogUtils.showDialog(activity, getString(StringRes.src_a_us_always_on_scream_warning));
                }
                return true;
            }else if(preference.getKey().equals("selectOnMapMode")){

                // The broadcast carries BaseActivity.defaultMapType as it stands before the
                // assignments below. Afterwards "GoogleMap" selects MapType.GoogleMap and any
                // other value selects MapType.NaverMap, and the choice is written to the
                // preferences and to the static field.
                String selectModel = (String) newValue;

                // 현재 지도 타입 변경을 브로드캐스트
                Intent statusIntent = new Intent("com.lanravex.android.emergency.ACTION_CHANGE_MAP_TYPE");
                statusIntent.putExtra("mapType", BaseActivity.defaultMapType.toString());
                LocalBroadcastManager.getInstance(activity).sendBroadcast(statusIntent);
                logger.debug(">>> channge map type  >> "+BaseActivity.defaultMapType.toString());


                if(selectModel.equals("GoogleMap")) {
                    DialogUtils.showDialog(activity, getString(StringRes.src_a_us_select_on_map_change_googlemap));
                    PrefUtils.put(activity, "selectOnMapMode", BaseActivity.MapType.GoogleMap.toString());
                    BaseActivity.defaultMapType = BaseActivity.MapType.GoogleMap;
                }else{
                    DialogUtils.showDialog(activity, getString(StringRes.src_a_us_select_on_map_change_naver));
                    PrefUtils.put(activity, "selectOnMapMode", BaseActivity.MapType.NaverMap.toString());
                    BaseActivity.defaultMapType = BaseActivity.MapType.NaverMap;
                }
                return true;

            }else if (preference.getKey().equals("autoRecordTime")) {
                // The new value is a seconds string; the dialog shows whole minutes by integer
                // division, so "90" gives 1. A non-numeric string makes Integer.valueOf throw
                // NumberFormatException.
                Integer newAutoTime = Integer.valueOf((String) newValue);

                PrefUtils.put(activity, "autoRecordTime", newAutoTime);
                DialogUtils.showDialog(activity, getString(StringRes.src_a_us_set_auto_rec_time, (newAutoTime / 60)));
                return true;
            } else if (preference.getKey().equals("devOptLocationTestClient")) {
                return true;

            } else if (preference.getKey().equals("emergencyCallWidgetEnable")) {
                // Switching the widget on or off sends a show/hide broadcast on the action name
                // that PublicBroadcastToaster.getPrivateAction builds.
                Boolean checked = (Boolean) newValue;
                Intent statusIntent = new Intent(PublicBroadcastToaster.getPrivateAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_SHOW_HIDE_EMERGENCY"));
                statusIntent.putExtra("force", (checked ? "show" : "hide"));
                LocalBroadcastManager.getInstance(activity).sendBroadcast(statusIntent);
                return true;

            } else if (preference.getKey().equals("watchConnectPopupEnable")) {
                // The change is accepted only when both the watch-connected and
                // watch-app-installed flags are true; it then stores watchServiceUse and sends the
                // new state as "true" or "false". If connected without the app, a toast appears
                // and installation is checked again; in any other case the toast asks for a
                // connection. Rejection returns false, so the switch keeps its old state.
                boolean isWatchConnect = PrefUtils.get(activity).getBoolean("isConnectWatch", false);
                boolean isWatchAppinstalled= PrefUtils.get(activity).getBoolean("watchAppinstalled", false);

                logger.debug(">>>>>>>>>>>>>> isWatchConnect :" + isWatchConnect + ", isWatchAppinstalled: "+isWatchAppinstalled);
                if(isWatchConnect && isWatchAppinstalled){
                    Boolean checked = (Boolean) newValue;
                    PrefUtils.put(activity, "watchServiceUse", checked);
                    EventSender.sendData(activity, EventSender.EventType.EmergencyDisable, String.valueOf(checked));
                    return true;
                }else {
                    if(isWatchConnect && !isWatchAppinstalled) {
                        DialogUtils.showToast(activity, getString(StringRes.src_a_us_watchapp_install_first));
                        EventSender.checkAppInstalled(activity);
                    }else {
                        DialogUtils.showToast(activity, getString(StringRes.src_a_us_is_watch_connected));
                    }
                    return false;
                }
            } else if (preference.getKey().equals("hiddenServiceNotification")) {
                Intent statusIntent = new Intent("com.lanravex.android.emergency.service.ACTION_HIDDEN_SERVICE_NOTIFICATION");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(statusIntent);
                return true;

            } else if (preference.getKey().equals("beginEmergencyCallWidgetCount")) {
                UserSettingsActivity.setEmergencyCallWidgetCountChanged(activity, true);
                return true;

            } else if (preference.getKey().equals("customLockScreenEnable")) {
                Boolean checked = (Boolean) newValue;
                if (DeviceSession.isMdmRegistered(activity)) {
                    if (checked) {
                        DialogUtils.showToast(activity, getString(StringRes.src_a_us_lock_Screen_enable_with_mdm));
                    } else {
                        customLockScreenPreference.setChecked(false);
                    }
                    return false;
                } else {
                    return true;
                }

            } else if (preference.getKey().equals("receiverRecordEnabled")) {
                // The folder entry is usable only while recording is enabled.
                Boolean enabled = (Boolean) newValue;
                recordFilePathPreference.setEnabled(enabled);
                return true;

            } else if (preference.getKey().equals("emergencyCallForceNotificationEnable")) {
                // The sound and vibration sub-switches follow the parent's new state, and any
                // continuous emergency alarm is cancelled by broadcast.
                Boolean enabled = (Boolean) newValue;

                emergencyCallForceNotificationSoundPreference.setEnabled(enabled);
                emergencyCallForceNotificationVibrationPreference.setEnabled(enabled);

                Intent stopAlarmIntent = new Intent("com.lanravex.android.emergency.service.receiver.ACTION_EMERGENCY_CALL_CONTINUOUS_ALARM_CANCEL");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(stopAlarmIntent);
                return true;

            } else if (preference.getKey().equals("emergencyCallForceNotificationVibration")) {
                // Every attempt to change the vibration switch dismisses the previous snackbar,
                // shows the notice again and returns false, so the switch cannot be changed from
                // this screen.
                if (snackbar != null) {
                    snackbar.dismiss();
                    snackbar = null;
                }

                snackbar = DialogUtils.showSnackbar(getView(),
                        getString(StringRes.src_a_ue_emergency_call_force_notificeiton_required_vibration));
                return false;

            } else if (preference.getKey().equals("appAlarmVibrate")) {
                // These alarm branches write the new state and set the switch by hand, then reach
                // the final return false.
                Boolean enabled = (Boolean) newValue;

                PrefUtils.put(activity, "appAlarmVibrate", enabled);
                appAlarmVibratePreference.setChecked(enabled);

            } else if (preference.getKey().equals("appAlarmSound")) {
                Boolean enabled = (Boolean) newValue;

                appAlarmSoundPreference.setChecked(enabled);
                PrefUtils.put(activity, "appAlarmSound", enabled);

            } else if (preference.getKey().equals("appAlarmNotDisturb")) {
                // Enabling quiet hours opens the time dialog with the current HHmm strings; its
                // String callback stores the new times and rebuilds the "HH:MM" summary, and the
                // int overload does nothing. The switch state and the preference are written at
                // once, before the dialog is answered; turning the switch off stores false and
                // opens nothing.
                Boolean enabled = (Boolean) newValue;

                String startTime = PrefUtils.get(activity).getString("appAlarmNotDisturbTimeStart", "0000");
                String endTime = PrefUtils.get(activity).getString("appAlarmNotDisturbTimeEnd", "0700");

                if (enabled) {
                    NotDisturbDialogFragment notDisturbDialogFragment = new NotDisturbDialogFragment();
                    notDisturbDialogFragment.initialize(startTime, endTime, new NotDisturbDialogFragment.TimeSetListener() {
                        @Override
                        public void onSetTime(String startTime, String endTime) {
                            PrefUtils.put(activity, "appAlarmNotDisturbTimeStart", startTime);
                            PrefUtils.put(activity, "appAlarmNotDisturbTimeEnd", endTime);

                            String startTimeStr = startTime.substring(0, 2) + ":" + startTime.substring(2);
                            String endTimeStr = endTime.substring(0, 2) + ":" + endTime.substring(2);
                            appAlarmNotDisturbPreference.setSummary("시작: " + startTimeStr + " ~ 종료: " + endTimeStr);
                            logger.debug(">>>>>>>>>>>>>>>>>> userSetting startTiume: "+startTimeStr+", endTime: "+endTimeStr);
                        }

                        public void onSetTime(int startTimeHour, int startTimeMinute, int endTimeHour, int endTimeMinute) {
                        }
                    });
                    notDisturbDialogFragment.show(activity.getSupportFragmentManager(), "device_location_alarm_dialog");
                }

                appAlarmNotDisturbPreference.setChecked(enabled);
                PrefUtils.put(activity, "appAlarmNotDisturb", enabled);

            } else if (preference.getKey().equals("safeAreaCheckCycleTime")) {
                // The picker delivers an Integer in minutes; after storing it, the value and
                // summary are updated and the safe-area check alarm is scheduled again through
                // UserMainService.
                Integer newValueMin = (Integer) newValue;

                PrefUtils.put(activity, "safeAreaCheckCycleTime", newValueMin);

                safeAreaCheckCyclePreference.setValue(newValueMin);
                safeAreaCheckCyclePreference.setSummary(getString(StringRes.layout_us_press_safe_area_min, newValueMin));
                UserMainService.setSafeAreaCheckAlarmManager(activity);

            } else if (preference.getKey().equals("safeTrackingCheckCycleTime")) {
                // The raw seconds string is stored first, then swapped for its display entry using
                // the same mapping as in onCreatePreferences; for example "600" is stored, while
                // the picker value and summary become the third entry.
                String newValueTime = (String) newValue;
                PrefUtils.put(activity, "safeTrackingCheckCycleTime", newValueTime);

                String[] safeTrackingCycleEntries = getResources().getStringArray(ArrayResourceIds.safe_tracking_cycle_entries);
                if (newValueTime.equals("60")) {
                    newValueTime = safeTrackingCycleEntries[0];
                } else if (newValueTime.equals("300")) {
                    newValueTime = safeTrackingCycleEntries[1];
                } else if (newValueTime.equals("600")) {
                    newValueTime = safeTrackingCycleEntries[2];
                } else if (newValueTime.equals("1800")) {
                    newValueTime = safeTrackingCycleEntries[3];
                }
                safeTrackingCyclePreference.setValue(newValueTime);
                safeTrackingCyclePreference.setSummary(newValueTime);
                logger.debug(">>>>>>>>>>>>>>>>>> userSetting safeTrackingCycleTime: "+newValueTime);
            }
            return false;
        }

        /**
         * Shared click handler, dispatched on the key. The folder picker and test-client entries
         * return true; the integration and pin-shortcut branches return false after doing their
         * work. The last comparison reads pinShortcutPreference, which is set only after the
         * service-type check in onCreatePreferences.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().equals("devOptLocationTestClient")) {

                return true;

            } else if (preference.getKey().equals("chooseReceiverRecordFilePath")) {
                openRecordFolderPicker();
                return true;

            } else if (preference.getKey().equals("disableIntegrationReceiver")) {

                // Asks for confirmation first; the server request runs only after the positive
                // button is pressed.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(getString(StringRes.src_f_us_disable_integration_confirm))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                disableIntegrationReceiverRequest();
                            }
                        }).setNegativeButton(android.R.string.no, null)
                        .create();

                DialogUtils.show(activity, dialog);

            } else if (preference.getKey().equals(pinShortcutPreference.getKey())) {
                UserMainActivity.createPinShortcut(activity, true);
            }

            return false;
        }

        /**
         * From Android 11 on, only an explanatory dialog is shown. Below that, the document-tree
         * picker opens with persistable read and write grants, started on the activity rather than
         * the fragment so the result reaches the activity's activityResult under request code 1.
         */
        private void openRecordFolderPicker() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11 이상에서는 안내 메시지만 표시
                DialogUtils.showDialog(activity, getString(StringRes.src_a_rs_old_android_version_record_file_path_title),
                        getString(StringRes.src_a_rs_old_android_version_11_title));

            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(intent, 1);
            }
        }

        /**
         * Enables or disables every entry in the developer category except the developer switch
         * itself; an entry without a key would make getKey().equals throw.
         */
        private void setDevOptsEnabled(boolean enabled) {
            for (int idx = 0; idx < devOptsCategory.getPreferenceCount(); idx++) {
                Preference p = devOptsCategory.getPreference(idx);
                if (!p.getKey().equals("devOptEnable")) {
                    p.setEnabled(enabled);
                }
            }
        }

        /**
         * Sends the chosen orgId, or null to clear it, to the organization change endpoint.
         * Callbacks first check ActivityUtils.isSafe on this fragment. On "success" the orgSelect
         * change listener is invoked with the selection so storage, broadcast and summary are
         * updated, and a confirmation is shown; "failure" and any parsing exception lead to
         * onFailure; any other result only hides the dialog.
         */
        private void changeOrganization(OrganizationInfo selectedOrgInfo) {
            progressDialog.show();

            final String url = appContext.getConfig().getHttpUrl(activity, "/device/user/organization/change.do");
            HttpRequest request = new HttpRequest();
            request.setUrl(url)
                    .setMethod(HttpMethod.POST)
                    .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                    .addParameter("orgId", selectedOrgInfo == null ? null : selectedOrgInfo.orgId)
                    .setResponseBody(ResponseType.GSON) // NOTE: using JsonObject class
                    .setUseUiThread(true) // NOTE: Using UI (Main) Thread
                    .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                    .setListener(new HttpResponseListener() {
                        @Override
                        public void onFailure(HttpRequest request) {
                            if (ActivityUtils.isSafe(SettingsFragment.this)) {
                                progressDialog.hide();
                                DialogUtils.showDialog(SettingsFragment.this.activity,
                                        getString(StringRes.src_a_us_failed_change_organization));
                            }
                        }

                        @Override
                        public void onSuccess(HttpRequest request, Object responseObject) {
                            if (ActivityUtils.isSafe(SettingsFragment.this)) {
                                progressDialog.hide();

                                try {
                                    JsonObject jsonObject = (JsonObject) responseObject;
                                    String result = jsonObject.get("result").getAsString();
                                    if (result.equals("success")) {
                                        orgSelectPreference.getOnPreferenceChangeListener().onPreferenceChange(orgSelectPreference, selectedOrgInfo);
                                        DialogUtils.showDialog(SettingsFragment.this.activity,
                                                getString(StringRes.src_a_us_completed_change_organization));
                                    } else if (result.equals("failure")) {
                                        onFailure(request);
                                    }
                                } catch (Exception e) {
                                    logger.error("", e);
                                    onFailure(request);
                                }
                            }
                        }
                    })
                    .execute(activity);
        }

        /**
         * Requests that receiver integration be disabled. On "success" it clears the receiver
         * session data, broadcasts the unsubscribe action, sets the activity's
         * disabledReceiverIntegration flag and shows a dialog that cannot be cancelled, whose OK
         * finishes the activity so the flag is reported. An exception while reading the response
         * goes to onFailure.
         */
        private void disableIntegrationReceiverRequest() {
            progressDialog.show();

            final String url = appContext.getConfig().getHttpUrl(activity, "/device/user/integration/receiver/disable.do");
            HttpRequest request = new HttpRequest();
            request.setUrl(url)
                    .setMethod(HttpMethod.POST)
                    .setResponseBody(ResponseType.GSON) // NOTE: using JsonObject class
                    .setUseUiThread(true) // NOTE: Using UI (Main) Thread
                    .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                    .setListener(new HttpResponseListener() {
                        @Override
                        public void onFailure(HttpRequest request) {
                            progressDialog.hide();
                            DialogUtils.showDialog(SettingsFragment.this.activity,
                                    getString(StringRes.src_f_us_disable_integration_failed));
                        }

                        @Override
                        public void onSuccess(HttpRequest request, Object responseObject) {
                            progressDialog.hide();

                            try {
                                JsonObject jsonObject = (JsonObject) responseObject;
                                String result = jsonObject.get("result").getAsString();
                                if (result.equals("success")) {
                                    DeviceSession.clearReceiver(SettingsFragment.this.activity);

                                    {
                                        Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_RECEIVER_INTEGRATION_UNSUBSCRIBE");
                                        LocalBroadcastManager.getInstance(SettingsFragment.this.activity).sendBroadcast(intent);
                                    }

                                    UserSettingsActivity.setDisabledReceiverIntegration(SettingsFragment.this.activity, true);

                                    AlertDialog dialog = new AlertDialog.Builder(SettingsFragment.this.activity)
                                            .setCancelable(false)
                                            .setTitle(getString(StringRes.src_f_us_disable_integration_title))
                                            .setMessage(getString(StringRes.src_f_us_disable_integration_success))
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    activity.finish();
                                                }
                                            }).create();

                                    DialogUtils.show(SettingsFragment.this.activity, dialog);
                                }
                            } catch (Exception e) {
                                logger.error("", e);
                                onFailure(request);
                            }
                        }
                    })
                    .execute(activity);
        }

        /**
         * Requests account removal. On "success" a dialog appears, and its OK logs the user out
         * locally and closes every activity in the task affinity; other results only hide the
         * loading dialog, and exceptions go to onFailure.
         */
        private void leaveUserRequest() {
            progressDialog.show();

            final String url = appContext.getConfig().getHttpUrl(activity, "/device/user/leave.do");
            HttpRequest request = new HttpRequest();
            request.setUrl(url)
                    .setMethod(HttpMethod.POST)
                    .setResponseBody(ResponseType.GSON) // NOTE: using JsonObject class
                    .setUseUiThread(true) // NOTE: Using UI (Main) Thread
                    .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                    .setListener(new HttpResponseListener() {
                        @Override
                        public void onFailure(HttpRequest request) {
                            progressDialog.hide();
                            DialogUtils.showDialog(SettingsFragment.this.activity,
                                    getString(StringRes.src_a_us_user_leave_failed));
                        }

                        @Override
                        public void onSuccess(HttpRequest request, Object responseObject) {
                            progressDialog.hide();

                            try {
                                JsonObject jsonObject = (JsonObject) responseObject;
                                String result = jsonObject.get("result").getAsString();
                                if (result.equals("success")) {
                                    AlertDialog dialog = new AlertDialog.Builder(SettingsFragment.this.activity)
                                            .setTitle(getString(StringRes.src_a_us_user_leave_success))
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    UserMainActivity.logoutUser(SettingsFragment.this.activity);
                                                    activity.finishAffinity();
                                                }
                                            }).create();

                                    DialogUtils.show(SettingsFragment.this.activity, dialog);
                                }
                            } catch (Exception e) {
                                logger.error("", e);
                                onFailure(request);
                            }
                        }
                    })
                    .execute(activity);
        }

        /**
         * Requests server logout. Any successful HTTP response is treated as done without reading
         * a result field: local logout, a broadcast that cancels the continuous emergency alarm,
         * kakaoLogout set so finish() signs out of Kakao, then finish() and finishAffinity(). An
         * exception in these steps is logged and handled as a failure.
         */
        private void logoutRequest() {
            progressDialog.show();

            final String url = appContext.getConfig().getHttpUrl(activity, "/device/user/logout.do");
            HttpRequest request = new HttpRequest();
            request.setUrl(url)
                    .setMethod(HttpMethod.POST)
                    .setResponseBody(ResponseType.GSON) // NOTE: using JsonObject class
                    .setUseUiThread(true) // NOTE: Using UI (Main) Thread
                    .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                    .setListener(new HttpResponseListener() {
                        @Override
                        public void onFailure(HttpRequest request) {
                            progressDialog.hide();
                            DialogUtils.showDialog(SettingsFragment.this.activity,
                                    getString(StringRes.src_a_us_failed_logout));
                        }

                        @Override
                        public void onSuccess(HttpRequest request, Object responseObject) {

                            progressDialog.hide();
                            try {
                                UserMainActivity.logoutUser(SettingsFragment.this.activity);

                                {
                                    Intent intent = new Intent("com.lanravex.android.emergency.service.receiver.ACTION_EMERGENCY_CALL_CONTINUOUS_ALARM_CANCEL");
                                    LocalBroadcastManager.getInstance(SettingsFragment.this.activity).sendBroadcast(intent);
                                }

                                logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> user Setting activity 사용자 로그아웃 완료");
                                activity.kakaoLogout = true;
                                activity.finish();
                                activity.finishAffinity();
                            } catch (Exception e) {
                                logger.error("", e);
                                onFailure(request);
                            }
                        }
                    })
                    .execute(activity);
        }

        /**
         * Builds the version line from the package info and the MQTT host; with versionName V,
         * versionCode 7 and host H the result is "V(7), (H, release)".
         */
        public static String getAppInfoString(EmergencyApplication app) {
            PackageInfo packageInfo = AppUtils.getPackageInfo(app, app.getPackageName());
            StringBuilder sb = new StringBuilder().append(packageInfo.versionName).append("(").append(packageInfo.versionCode).append(")")
                    .append(", (").append(app.getConfig().getMqttHost(app)).append(", release").append(")");
            return sb.toString();
        }

        /**
         * Reads the organization stored as JSON under orgSelect in the default preferences;
         * returns null when nothing is stored. Malformed JSON makes Gson throw instead of
         * returning null.
         */
        public static OrganizationInfo getCurrentOrganizationInfo(Context context, Gson gson) {
            OrganizationInfo orgInfo = null;

            SharedPreferences prefs = PrefUtils.def(context);
            String orgSelect = prefs.getString("orgSelect", null);
            if (orgSelect != null) {
                orgInfo = gson.fromJson(orgSelect, OrganizationInfo.class);
            }
            return orgInfo;
        }

        /**
         * The only path from a dialog selection to the server call; nothing is stored until
         * changeOrganization succeeds.
         */
        private void applyOrganization(OrganizationInfo organizationInfo) {
            changeOrganization(organizationInfo);
        }

        /**
         * A stored tree URI is shown as the real path that FileUtils resolves from it. Without
         * one, the summary shows the default folder: from Android 11 on, the common document
         * directory named here; below that, DEFAULT_RECORD_FILE_PATH. recordFilePathPreference
         * must be set, which happens only in the receiver branch of onCreatePreferences.
         */
        private void updateRecordFilePathSummary() {
            int currentApiVersion = android.os.Build.VERSION.SDK_INT;

            String docUriStr = PrefUtils.get(activity).getString("receiverRecordFilePath", null);
            if (docUriStr != null) {
                Uri docUri = Uri.parse(docUriStr);
                String path = FileUtils.getRealPath(activity, docUri);
                recordFilePathPreference.setSummary(path);

            } else {
                if (currentApiVersion >= Build.VERSION_CODES.R) {
                    recordFilePathPreference.setSummary(getString(StringRes.src_a_rs_record_file_path_summary,
                            FileUtils.commonDocumentDirPath("sosea_media").getAbsolutePath()));
                } else {
                    recordFilePathPreference.setSummary(getString(StringRes.src_a_rs_record_file_path_summary,
                            DefaultPaths.DEFAULT_RECORD_FILE_PATH.getAbsolutePath()));
                }
            }
        }

        /**
         * Static bridge that lets the activity refresh the summary; the instance passed in must
         * not be null.
         */
        private static void refreshRecordFilePathSummary(SettingsFragment instance) {
            instance.updateRecordFilePathSummary();
        }

        /**
         * Sends a multipart POST to the profile update endpoint with only the user token
         * parameters, without the loading dialog or the isSafe check that other requests use.
         * Failures are ignored; on success the result field is compared and the extras object is
         * read.
         */
        public void logOutProfileImageReset() {

            final String url = appContext.getConfig().getHttpUrl(activity, "/device/user/profile/update.do");
            HttpRequest request = new HttpRequest();
            request.setUrl(url)
                    .setMethod(HttpMethod.POST)
                    .setResponseBody(ResponseType.GSON) // NOTE: using JsonObject class
                    .setUseUiThread(true)
                    .setMultipartRequest(true)
                    .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                    .setListener(new HttpResponseListener() {
                        @Override
                        public void onFailure(HttpRequest request) {
                        }

                        @Override
                        public void onSuccess(HttpRequest request, Object responseObject) {
                            JsonObject jsonObject = (JsonObject) responseObject;
                            if (jsonObject.get("result").getAsString().equals("success")) {
                                JsonObject extraObject = jsonObject.getAsJsonObject("extras");

                            }

                        }
                    }).execute(activity);
        }

    }

}
