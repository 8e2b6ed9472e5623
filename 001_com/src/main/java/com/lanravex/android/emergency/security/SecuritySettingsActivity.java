/*
 * Security settings screen that lets the user change the lock password type, open accessibility
 * settings for the monitoring service, and lock or unlock the device's settings apps under device
 * administration. The nested preference fragment handles preference changes and clicks by opening
 * system screens or PasswordActivity with numbered request codes, and the activity's
 * activityResult continues each flow: 1 after verification, 2 after registration, 3 after
 * accessibility settings, 4 after the device admin prompt. The fragment reads the activity's admin
 * component, policy manager and app-lock change flag directly, and the activity calls back into
 * the fragment to refresh a summary, hide an entry or lock apps. When the screen is destroyed
 * after any lock row changed, a local broadcast asks the app-lock list to reload.
 */
package com.lanravex.android.emergency.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mdm.AdminReceiver;
import com.lanravex.android.emergency.mdm.MdmAccessibilityService;

import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.ResXml;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.AppUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.FingerprintUtils;
import app.util.PermissionUtils;
import app.util.PrefUtils;

import app.widget.LoadingDialog;

import org.apache.log4j.Logger;

public class SecuritySettingsActivity extends BaseActivity {

    /**
     * Handles its own preference change and click callbacks; the activity keeps a reference to it
     * so request results can update its preferences.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        private static final Logger LOG = Logger.getLogger(SettingsFragment.class);

        /**
         * Type taken by the activity from the redirect extra; when non-null, onCreatePreferences
         * starts the selection flow for it at once. It is null through the no-arg constructor,
         * which the framework uses when it recreates a fragment.
         */
        private final FileLockUtils.PasswordType initialPasswordType;

        /**
         * Set in onCreatePreferences; every other method relies on it being the hosting
         * SecuritySettingsActivity.
         */
        private SecuritySettingsActivity activity;

        private EmergencyApplication appContext;

        private LoadingDialog lockHelper;

        private ListPreference passwordTypePreference;

        private Preference accessibilityPreference;

        private SwitchPreference appLockPreference;

        public SettingsFragment() {
            this(null);
        }

        public SettingsFragment(FileLockUtils.PasswordType initialPasswordType) {
            super();

            this.initialPasswordType = initialPasswordType;
        }

        public void updateSettingsValues(String key) {
            updateSettingsValues(key, null);
        }

        /**
         * Refreshes the password-type list only; any other key is ignored. A null value shows the
         * stored current type, otherwise the given type, so a choice can be displayed before it is
         * saved. The selected index is the enum ordinal, so the list entries must be in the same
         * order as the PasswordType constants.
         */
        public void updateSettingsValues(String key, Object value) {
            String summary;

            if (key.equals(passwordTypePreference.getKey())) {
                FileLockUtils.PasswordType passwordType = (value == null) ? FileLockUtils.getCurrentPasswordType(activity) : (FileLockUtils.PasswordType) value;

                switch (passwordType) {
                    case Pin: {
                        summary = getString(StringRes.src_a_ss_password_type_pin);
                        break;
                    }
                    case Pattern: {
                        summary = getString(StringRes.src_a_ss_password_type_pattern);
                        break;
                    }
                    case FingerPrint: {
                        summary = getString(StringRes.src_a_ss_password_type_fingerprint);
                        break;
                    }
                    case BioMetric: {
                        summary = getString(StringRes.src_a_ss_password_type_biometric);
                        break;
                    }
                    // Any constant not listed above leaves the summary empty while still selecting
                    // its index.
                    default: {
                        summary = null;
                        break;
                    }
                }

                passwordTypePreference.setSummary(summary);
                passwordTypePreference.setValueIndex(passwordType.ordinal());
            }
        }

        /**
         * Decides whether the framework may store the picked type: it returns true only when
         * switching to Pin from another type, which needs no verification. Other cases return
         * false so the list keeps its old value, and the change is completed through request codes
         * 1 and 2 instead.
         */
        private boolean onPasswordTypeSelected(FileLockUtils.PasswordType passwordType) {

            FileLockUtils.PasswordType oldPasswordType = FileLockUtils.getCurrentPasswordType(activity);

            switch (passwordType) {
                case Pin: {

                    // Re-selecting Pin while Pin is active asks for verification first; a
                    // successful result under code 1 then leads on to registering a new one.
                    if (oldPasswordType.equals(passwordType)) {

                        Intent passwordInputIntent = new Intent(activity, PasswordActivity.class);
                        passwordInputIntent.putExtra("inputType", FileLockUtils.PasswordMode.Verify);
                        passwordInputIntent.putExtra("passwordType", passwordType);

                        activity.startActivityForResult(passwordInputIntent, 1);
                    } else {
                        updateSettingsValues(passwordTypePreference.getKey(), passwordType);

                        return true;
                    }
                    break;
                }
                // Pattern always goes through verification, whether or not it is already the
                // current type.
                case Pattern: {

                    Intent passwordInputIntent = new Intent(activity, PasswordActivity.class);
                    passwordInputIntent.putExtra("inputType", FileLockUtils.PasswordMode.Verify);
                    passwordInputIntent.putExtra("passwordType", passwordType);

                    activity.startActivityForResult(passwordInputIntent, 1);
                    break;
                }
                case FingerPrint: {
                    // 1. 현재 타입이 지문인 경우
                    // 2. 지문 감지를 사용할수 없는 경우
                    if (oldPasswordType.equals(passwordType)) {

                    } else {
                        return checkFingerprint();
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            return false;
        }

        /**
         * Adds or removes a lock row for each settings app, counting only real changes: locking
         * skips apps that already have a row and counts inserts that did not return -1, unlocking
         * counts deletes that removed at least one row. For example, with three settings apps of
         * which one is already locked, locking inserts two rows and count ends at 2. The dialog,
         * switch state and stored preference are updated even when count stays 0.
         */
        private void setAppLocks(boolean locked) {

            int count = 0;

            for (ResolveInfo resolveInfo : AppUtils.getSettingsApps(activity)) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                String packageName = activityInfo.packageName;
                String label = activityInfo.loadLabel(activity.getPackageManager()).toString();

                if (locked) {
                    if (EmergencyDatabaseDao.getAppLock(activity, packageName) == null) {
                        if (EmergencyDatabaseDao.insertAppLock(activity, packageName, null, label) != -1L) {
                            count++;
                        }
                    }
                } else {
                    if (EmergencyDatabaseDao.deleteAppLock(activity, packageName) > 0) {
                        count++;
                    }
                }

            }

            if (count > 0) {
                // 변경된 경우 화면 종료 시 앱 잠금 목록 갱신을 알림
                activity.appLockChanged = true;
            }

            if (locked) {
                DialogUtils.showDialog(activity, getString(StringRes.src_a_ss_prevent_delete_app_force_stop_onoff_i));
            } else {
                DialogUtils.showDialog(activity, getString(StringRes.src_a_ss_prevent_delete_app_force_stop_onoff_r));
            }

            // Set here explicitly because onPreferenceChange returns false for this switch, so the
            // framework does not flip it itself.
            appLockPreference.setChecked(locked);
            PrefUtils.put(PrefUtils.def(activity), appLockPreference.getKey(), locked);

        }

        private void lockAllApps() {
            setAppLocks(true);
        }

        private void unlockAllApps() {
            setAppLocks(false);
        }

        /**
         * Locks at once when admin rights are already active; otherwise asks the system to
         * activate the admin component, and request code 4 locks after the user accepts.
         */
        private void requestDeviceAdmin() {

            if (activity.devicePolicyManager.isAdminActive(activity.adminComponent)) {
                lockAllApps();
            } else {
                // 디바이스 관리자가 활성화 되어있지 않은경우 관리자 설정 요청
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, activity.adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, activity.adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(StringRes.src_a_mss_req_permission_mdm_device_admin));

                activity.startActivityForResult(intent, 4);
            }
        }

        /**
         * Called from onPreferenceChange before the switch changes, so isChecked still holds the
         * old state: checked means the user is turning protection off, unchecked means turning it
         * on.
         */
        private void onAppLockToggled() {

            if (appLockPreference.isChecked()) {

                if (!DeviceSession.isMdmRegistered(activity)) {
                    // MDM 등록이 되어 있지 않은 상태에서 디바이스 관리자가 설정되어 있는 경우
                    // 디바이스 관리자를 삭제함

                    if (activity.devicePolicyManager.isAdminActive(activity.adminComponent)) {
                        activity.devicePolicyManager.removeActiveAdmin(activity.adminComponent);
                    }
                }

                unlockAllApps();
            } else {
                requestDeviceAdmin();
            }
        }

        /**
         * Always returns false, so the list value is never stored here; on Success it opens
         * fingerprint verification under request code 1, otherwise it shows the reason text from
         * FingerprintUtils and logs the result type.
         */
        private boolean checkFingerprint() {

            FingerprintUtils.FingerprintResultType fingerprintResultType = FingerprintUtils.getFingerPrintResultType(activity);

            if (fingerprintResultType == FingerprintUtils.FingerprintResultType.Success) {
                Intent passwordInputIntent = new Intent(activity, PasswordActivity.class);
                passwordInputIntent.putExtra("inputType", FileLockUtils.PasswordMode.Verify);
                passwordInputIntent.putExtra("passwordType", FileLockUtils.PasswordType.FingerPrint);

                activity.startActivityForResult(passwordInputIntent, 1);
            } else {
                DialogUtils.showDialog(activity, getString(StringRes.src_a_ss_error_use_fingerprint), FingerprintUtils.getResultTypeString(activity, fingerprintResultType));
                LOG.warn("finger print result type == " + fingerprintResultType);

                return false;
            }

            return false;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The cast requires the fragment to be hosted by SecuritySettingsActivity.
            activity = (SecuritySettingsActivity) getActivity();
            appContext = (EmergencyApplication) activity.getApplicationContext();

            lockHelper = new LoadingDialog(activity);

            addPreferencesFromResource(ResXml.security_settings);

            passwordTypePreference = (ListPreference) findPreference("securityPasswordType");
            passwordTypePreference.setOnPreferenceChangeListener(this);

            accessibilityPreference = findPreference("securityRequestAccessbilityService");
            accessibilityPreference.setOnPreferenceClickListener(this);

            // The accessibility entry is only shown while the service is off; request code 3 hides
            // it once the user turns the service on.
            if (PermissionUtils.isAccessibilitySettingsOn(activity, MdmAccessibilityService.class)) {
                accessibilityPreference.setVisible(false);
            }

            appLockPreference = (SwitchPreference) findPreference("securityAppLockProtectApp");
            appLockPreference.setOnPreferenceChangeListener(this);
            // A saved on state is shown as off when device admin rights are no longer active,
            // since locking depends on them.
            if (appLockPreference.isChecked()) {
                if (!activity.devicePolicyManager.isAdminActive(activity.adminComponent)) {
                    appLockPreference.setChecked(false);
                }
            }

            // Fills the summary and selection from the stored password type.
            updateSettingsValues(passwordTypePreference.getKey());

            // A redirect from another screen starts the change flow for that type as soon as the
            // preferences are built.
            if (initialPasswordType != null) {
                onPasswordTypeSelected(initialPasswordType);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            LOG.debug("pref >> " + preference.getKey() + " v:" + newValue);

            if (preference.getKey().equals("test")) {
                Boolean startService = (Boolean) newValue;

                return true;
            } else if (preference.getKey().equals(passwordTypePreference.getKey())) {
                // The list entry values must be PasswordType constant names, or valueOf throws
                // IllegalArgumentException.
                return onPasswordTypeSelected(FileLockUtils.PasswordType.valueOf((String) newValue));
            } else if (preference.getKey().equals(appLockPreference.getKey())) {
                Boolean locked = (Boolean) newValue;
                onAppLockToggled();
            }

            return false;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            if (preference.getKey().equals("test")) {

                return true;
            } else if (preference.getKey().equals(accessibilityPreference.getKey())) {
                // The protect detector is paused while the user is in system settings and resumed
                // when request code 3 returns.
                FileLockUtils.protectDetectorPause(activity);
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                activity.startActivityForResult(intent, 3);
            }

            return false;
        }
    }

    /**
     * Created in begin; activityResult calls into it, so results rely on begin having run.
     */
    private SettingsFragment settingsFragment;

    /**
     * Set by setAppLocks when any lock row was inserted or deleted; read in destroy.
     */
    private boolean appLockChanged;

    /**
     * Created in create and read by the fragment, so they must be set before the fragment builds
     * its preferences.
     */
    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

        // Code 1: the password was verified, and the type returned in the result is then opened in
        // Register mode under code 2. On RESULT_OK, data must carry the passwordType extra.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                FileLockUtils.PasswordType passwordType = (FileLockUtils.PasswordType) data.getSerializableExtra("passwordType");

                log.debug("retry >> " + passwordType);

                Intent passwordInputIntent = new Intent(this, PasswordActivity.class);
                passwordInputIntent.putExtra("inputType", FileLockUtils.PasswordMode.Register);
                passwordInputIntent.putExtra("passwordType", passwordType);

                startActivityForResult(passwordInputIntent, 2);
            }

        } else if (requestCode == 2) {

            if (resultCode == RESULT_OK) {
                // Code 2: registration succeeded, so the summary is reloaded from the stored
                // current type rather than from a passed value.
                settingsFragment.updateSettingsValues("securityPasswordType");
            }

        } else if (requestCode == 3) {
            // Code 3: the detector is resumed whatever the result code, matching the pause in
            // onPreferenceClick; the service state is then checked directly instead of relying on
            // the result.
            FileLockUtils.protectDetectorResume(this);

            if (PermissionUtils.isAccessibilitySettingsOn(this, MdmAccessibilityService.class)) {
                settingsFragment.accessibilityPreference.setVisible(false);
            } else {
                DialogUtils.showDialog(context, getString(StringRes.src_a_sm_failed_permission_accessbillity_title), getString(StringRes.src_a_sm_failed_permission_accessbillity_msg));
            }

        } else if (requestCode == 4) {
            // Code 4: the admin state is checked again before all settings apps are locked.
            if (resultCode == RESULT_OK) {
                if (devicePolicyManager.isAdminActive(adminComponent)) {
                    settingsFragment.lockAllApps();
                }
            }
        }
    }

    @Override
    protected void begin() {
        // Optional extra; when present the fragment opens the change flow for this type right
        // after building its preferences.
        FileLockUtils.PasswordType initialPasswordType = (FileLockUtils.PasswordType) getIntent().getSerializableExtra("redirectChangePasswordType");

        getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.mainFrame, settingsFragment = new SettingsFragment(initialPasswordType), "settings_fragment")
                .commit();
    }

    @Override
    protected void create() {
        setContentView(LayoutRes.activity_settings);

        adminComponent = new ComponentName(this, AdminReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @Override
    public void destroy() {
        if (appLockChanged) {
            // Tells the app-lock list, through a local broadcast, to reload only when this screen
            // changed lock rows.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lanravex.android.emergency.security.ACTION_SECURITY_MAIN_RELOAD_APP_LOCK_LIST"));
        }
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow closes the screen; the item is still passed on to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void register() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void updateUi() {

        // Shows the settings title with the security subtitle and enables the up arrow handled in
        // onOptionsItemSelected.
        getSupportActionBar().setTitle(StringRes.settings);
        getSupportActionBar().setSubtitle(StringRes.src_f_um_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

}
