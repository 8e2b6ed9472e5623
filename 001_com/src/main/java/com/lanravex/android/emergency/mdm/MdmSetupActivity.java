/*
 * Walks the user through enabling device management one requirement at a time, then shows the
 * server's management info page in a web view. After the server confirms the service is valid,
 * each step checks one requirement: device admin, usage access, accessibility service, the helper
 * app, and the battery-optimization exemption. A step either moves on to the next check or opens a
 * system screen with a request code, and activityResult routes each returning code back into the
 * chain. The last step registers or restarts the management service and loads the info page. While
 * the device-admin or accessibility screen is open, the app-lock detector is paused by local
 * broadcast, and it is resumed when that step passes or the activity is destroyed.
 */
package com.lanravex.android.emergency.mdm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.webkit.HaWebView;
import com.google.gson.JsonObject;

import app.widget.LoadingDialog;
import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.util.AppUtils;
import app.util.BackgroundExecutor;
import app.util.DeviceSession;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.PermissionUtils;
import com.lanravex.android.emergency.webkit.JavaScriptBridge;

public class MdmSetupActivity extends BaseActivity {

    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private LoadingDialog progressDialog;
    private HaWebView webView;

    /**
     * True between a pause broadcast and its matching resume, so a resume is sent at most once per
     * pause and never without an earlier pause.
     */
    private boolean appLockDetectorPaused;

    @Override
    protected void create() {
        setContentView(LayoutRes.activity_webview);

        adminComponent = new ComponentName(this, AdminReceiver.class);
        // adminComponent names the receiver that both device-admin activation and the
        // isAdminActive check refer to.
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

    }

    @Override
    protected void register() {

    }

    @Override
    protected void updateUi() {
        progressDialog = new LoadingDialog(this);
        // The loading dialog gets a 30-second timeout, given in milliseconds.
        progressDialog.setTimeout(30 * 1000); //30sec

        webView = (HaWebView) findViewById(ViewIds.webView);
    }

    @Override
    protected void begin() {
        // Setup starts with the server check, which relies on progressDialog having been built in
        // updateUi.
        validateService();
    }

    @Override
    protected void resume() {

    }

    @Override
    protected void pause() {

    }

    @Override
    public void destroy() {
        // Resumes the detector if a step paused it and the user left before that step completed,
        // for example after declining device admin.
        resumeAppLockDetector();
    }

    /**
     * Shows the loading dialog, then asks the server, with the user's token parameters, whether
     * the service is valid. Callbacks run on the UI thread, so they can touch dialogs directly.
     */
    private void validateService() {
        progressDialog.show();

        // 모바일 디바이스 서비스 유효 검사
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/user/mdm/service/valid.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(this))
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        getProgressDialog().hide();

                        DialogUtils.showDialog(context, null, getString(StringRes.src_a_mss_valid_service_failed), 0, true);
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object data) {
                        getProgressDialog().hide();

                        try {
                            JsonObject resp = (JsonObject) data;
                            String result = resp.get("result").getAsString();

                            // Only "success" continues setup. "empty" and "disabled" tell the
                            // running service to terminate and show why, while any other value
                            // just hides the dialog and leaves the screen idle.
                            if (result.equals("success")) {
                                continueAfterValidation();
                            } else if (result.equals("empty")) {
                                LocalBroadcastManager.getInstance(context)
                                        .sendBroadcast(new Intent("com.lanravex.android.emergency.mdm.service.ACTION_TERMINATE"));

                                DialogUtils.showDialog(context, null, getString(StringRes.src_a_mss_valid_service_empty_receiver), 0, true);
                            } else if(result.equals("disabled")) {
                                LocalBroadcastManager.getInstance(context)
                                        .sendBroadcast(new Intent("com.lanravex.android.emergency.mdm.service.ACTION_TERMINATE"));

                                DialogUtils.showDialog(context, null, getString(StringRes.src_a_mss_valid_service_disabled_mdm), 0, true);
                            }
                        } catch (Exception e) {
                            // A malformed reply, such as one without a "result" field, lands here
                            // and is handled like a network failure.
                            log.error("", e);

                            onFailure(request);
                        }
                    }
                })
                .execute(this);
    }

    private void continueAfterValidation() {
        ensureDeviceAdmin();
    }

    private void ensureDeviceAdmin() {
        // Device admin is requested through the system activation screen with request code 2. The
        // detector is paused first and is resumed in activityResult only when activation is
        // granted.
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            pauseAppLockDetector();

            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(StringRes.src_a_mss_req_permission_mdm_device_admin));

            startActivityForResult(intent, 2);
        } else {
            checkUsageAccess();
        }
    }

    /**
     * Request code 1 brings the user back here through activityResult, so this check repeats until
     * usage access is granted or the user cancels, which finishes the activity.
     */
    private void checkUsageAccess() {
        if (!PermissionUtils.isGrantedUsageAccessSettings(context)) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(getString(StringRes.src_a_mss_req_permission_mdm_title))
                    .setMessage(getString(StringRes.src_a_mss_req_permission_mdm_usage_access, getString(StringRes.app_label)))
                    .setPositiveButton(StringRes.src_a_mss_req_permission_mdm_grant_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            startActivityForResult(intent, 1);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();

            DialogUtils.show(context, dialog);
        } else {
            ensureAccessibilityPermission();
        }
    }

    private void ensureAccessibilityPermission() {
        // The dialog cannot be cancelled and offers only OK, so the user's only way forward is
        // accessibility settings. Returning with code 4 asks again until the service is on.
        if (!PermissionUtils.isAccessibilitySettingsOn(this, MdmAccessibilityService.class)) {
            //Dialog 띄우고 설정창으로 이동
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(StringRes.src_a_mss_req_permission_mdm_title))
                    .setMessage(getString(StringRes.src_a_mss_req_permission_mdm_accessbility, getString(StringRes.app_label)))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pauseAppLockDetector();

                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            startActivityForResult(intent, 4);
                        }
                    }).create();

            DialogUtils.show(this, dialog);
        } else {
            checkBatteryOptimization();
        }
    }

    /**
     * Starts the helper, then feeds request code 3 straight into activityResult without opening
     * any screen. That branch checks that the helper package is installed before moving on to
     * battery optimization.
     */
    private void checkBatteryOptimization() {
        // 도우미 앱 단계 (3): 도우미를 띄우고, 설치되어 있지 않으면 알린다
        HelperReceiver.startUp(this);
        activityResult(3, Activity.RESULT_OK, null);
    }

    private void ensureBatteryOptimization() {
        // Opening the exemption settings may throw on some devices. The catch falls back to a
        // device utility given the same request code 5, so the result still comes back to
        // activityResult.
        if (!DeviceUtils.isIgnoringBatteryOptimizations(this, getPackageName())) {
            //Dialog 띄우고 설정창으로 이동
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(StringRes.src_a_mss_req_permission_mdm_title))
                    .setMessage(getString(StringRes.src_a_mss_req_permission_mdm_battery_optimization, getString(StringRes.app_label)))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                startActivityForResult(intent, 5);
                            } catch (Exception ignore) {
                                DeviceUtils.checkAndRedirectIgnoringBatteryOptimizations(context, getPackageName(), 5);
                            }
                        }
                    }).create();

            DialogUtils.show(this, dialog);
        } else {
            enableMdm();
        }
    }

    private void enableMdm() {
        // An already registered device only restarts the service. A first-time device is marked
        // enabled, starts the remote client, uploads its installed apps in the background, and
        // broadcasts a native lock status with unlock false. Both paths then load the info page.
        if (DeviceSession.isMdmRegistered(this)) {
            //UPDATE
            startMdmService(this);
        } else {
            //INSERT
            DeviceSession.mdmEnable(this);
            app.startServiceRemoteClient();
            
            syncInstalledApps();

            Intent intent = new Intent("com.lanravex.android.emergency.mdm.service.ACTION_NATIVE_LOCK_STATUS");
            intent.putExtra("unlock", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        showMdmInfo();
    }

    private void syncInstalledApps() {
		// The sync runs on the background executor and its outcome is only logged, so setup
		// neither waits for it nor reacts to a failed sync.
		BackgroundExecutor.execute(new SyncTaskInstalledApplication(context, new BaseAsyncTask.OnFinishedListener() {
			@Override
			public void onFinished(BaseAsyncTask task, boolean result) {
				log.info("[SyncApps] finished.");
			}
		}, true));
	}

    public static void startMdmService(Context context) {
        Intent intent = new Intent(context, MdmService.class);
        startService(context, intent);
    }

    public static void startService(Context context, Intent intent) {
        // ContextCompat calls startForegroundService on Android 8.0 and later, where the started
        // service has to call startForeground soon after it starts.
        ContextCompat.startForegroundService(context, intent);
    }

    private void showMdmInfo() {
        HaWebView.WebViewSettings settings = new HaWebView.WebViewSettings();
        // Only methods marked @JavascriptInterface can be called from the page, so debug and close
        // are exposed and simple is not. close lets the page end this activity.
        settings.setJavaScriptBridge(new JavaScriptBridge() {
            @Override
            public void simple() {
            }

            @JavascriptInterface
            public void debug(String text) {
                logger.debug("webview >> debug >> " + text);
            }

            @JavascriptInterface
            public void close() {
                finish();
            }
        });

        // The same token parameters used for the validity check are appended as a query string, so
        // the page request carries the user token in its URL.
        String trustQuery = HttpRequestOptions.buildQueryString(DeviceSession.getUserTokenParameterMap(this));
        final String mdmInfoUrl = app.getConfig().getHttpUrl(context, "/device/user/mdm/info.do?" + trustQuery);

        progressDialog.show();

        webView.load(settings, new HaWebView.WebViewCallback() {
            @Override
            public boolean onPageStarted(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                log.debug("progrss >> " + progress);

                // The dialog follows load progress: any value below 100 shows it, 100 hides it,
                // and a load error hides it too.
                if (progress == 100) {
                    getProgressDialog().hide();
                } else {
                    getProgressDialog().show();
                }
            }

            @Override
            public void onOpenFileChooser(Intent i, int requestCode) {

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                log.debug("error");
                getProgressDialog().hide();
            }

            @Override
            public void onJsAlert(String url, String message) {

            }
        }, mdmInfoUrl);
    }

    private LoadingDialog getProgressDialog() {
        return progressDialog;
    }

    @Override
    protected void handleBroadcastMessage(Context receiver, Intent intent) {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        log.debug("activityResult requestCode:" + requestCode + " resultCode:" + resultCode);

        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                resumeAppLockDetector();
                checkUsageAccess();
            } else {
                // Declining device admin ends the chain with a message, and the detector stays
                // paused until destroy.
                DialogUtils.showDialog(context, getString(StringRes.src_a_mss_req_permission_mdm_title),
                        getString(StringRes.src_a_mss_req_permission_mdm_failed_grant_device_admin), 0, true);
            }
        } else if (requestCode == 1) {
            // Usage access is checked again whatever the result code, and the check itself decides
            // whether to ask again.
            checkUsageAccess();
        } else if (requestCode == 4) {
            if (PermissionUtils.isAccessibilitySettingsOn(this, MdmAccessibilityService.class)) {
                resumeAppLockDetector();
                checkBatteryOptimization();
            } else {
                ensureAccessibilityPermission();
            }
        } else if (requestCode == 3) {
            // Code 3 comes from checkBatteryOptimization itself, and a missing helper package
            // stops setup with a message.
            if (AppUtils.getPackageInfo(this, "com.lanravex.android.emergency.mdm.helper") == null) {
                DialogUtils.showDialog(context, null, getString(StringRes.src_a_mss_req_permission_mdm_failed_grant_helper_app), 0, true);
            } else {
                ensureBatteryOptimization();
            }
        } else if (requestCode == 5) {
            // Once the exemption is granted, code 5 runs checkBatteryOptimization again instead of
            // calling enableMdm directly. The helper is started again, code 3 checks it, and
            // ensureBatteryOptimization now finds the exemption and calls enableMdm.
            if (DeviceUtils.isIgnoringBatteryOptimizations(this, getPackageName())) {
                checkBatteryOptimization();
            } else {
                DialogUtils.showDialog(context, getString(StringRes.src_a_mss_req_permission_mdm_title),
                        getString(StringRes.src_a_mss_req_permission_mdm_failed_grant_battery_optimization), 0, true);
            }
        }
    }

    private void pauseAppLockDetector() {
        // sendBroadcastSync delivers to the registered receivers before it returns, so the
        // detector is already paused when the settings screen is started.
        appLockDetectorPaused = true;
        LocalBroadcastManager.getInstance(context)
                .sendBroadcastSync(new Intent("com.lanravex.android.emergency.mdm.service.ACTION_APP_LOCK_PROTECT_DETECTOR_PAUSE"));
    }

    private void resumeAppLockDetector() {
        // Skipped when nothing was paused, so a destroy without an earlier pause sends no resume
        // broadcast.
        if (appLockDetectorPaused) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcastSync(new Intent("com.lanravex.android.emergency.mdm.service.ACTION_APP_LOCK_PROTECT_DETECTOR_RESUME"));
            appLockDetectorPaused = false;
        }
    }
}
