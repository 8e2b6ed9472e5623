/*
 * Runs the startup screen, which checks the app version and routes the user to the right first
 * screen. begin starts a chain of asynchronous steps: it waits for the device uuid, asks the
 * server for app info, shows an optional update dialog, asks for missing runtime, location,
 * overlay and battery permissions, and finally calls proceedToNextScreen. That last method may
 * first sync the receiver device list from the server and then re-enter itself from the sync
 * callback. The flags startupChecked and forceDeviceSync stop that re-entry from looping. Handler
 * messages 1 and 2 carry the delayed continuation and the abandoned app-info request.
 */
package com.lanravex.android.emergency.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.EmergencyApplication;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.user.UserMainActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverControlEmergencyCallActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.service.UserMainService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.model.FriendInfo;

import com.lanravex.android.emergency.activity.user.UserSettingsActivity;

import app.http.HttpRequest;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;

import app.model.ReceiverDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import app.util.AppHelper;
import app.util.AppUtils;
import app.util.DeviceSession;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.EventSender;
import app.util.IntentLauncher;
import app.util.JsonUtils;
import app.util.NotificationUtils;
import app.util.PermissionUtils;
import app.util.PrefUtils;

/**
 * Hooks create, begin, updateUi, handleMessage and activityResult come from BaseActivity, which
 * also supplies the app, context, log and handler members used throughout.
 */
public class StartUpActivity extends BaseActivity {

    /**
     * Minimum time in milliseconds the splash stays visible, measured from startTime. create sets
     * it to 0 when redirectSwitchMain is passed, so proceedWithDelay then continues at once.
     */
    private long splashDelay = 200;
    /**
     * Set in begin; proceedWithDelay subtracts it from the current time to work out how much of
     * splashDelay is left.
     */
    private long startTime;

    private boolean isUserService;

    /**
     * Read from the launch intent in create. When true, the version check and permission prompts
     * are skipped, and the flag is forwarded to the main screen as an extra.
     */
    private boolean redirectSwitchMain;
    /**
     * Set when the overlay permission is missing but DeviceSession reports security enabled. The
     * overlay question is then not asked here, and the flag goes to the main screen as
     * mainShowCheckDrawOverlay.
     */
    private boolean checkDrawOverlay;
    /**
     * Taken from the launch intent in create and passed unchanged to FriendAlarmMainActivity.
     */
    private String friendDeviceId = null;

    // [1.] app info handling

    private HttpRequest appInfoRequest;
    /**
     * Records when the app-info request was sent; handleMessage compares it with the current time
     * for message 2.
     */
    private long appInfoRequestTime;

    /**
     * Asks the server for the latest version and notice data. Both callbacks always end in one of
     * three places: the update dialog, proceedWithDelay(false), or a dialog that finishes the
     * screen.
     */
    private void requestAppInfo() {
        // check delay time
        if (redirectSwitchMain) {
            // force=true also makes proceedWithDelay skip the permission request, so a switch back
            // to the main screen never prompts.
            proceedWithDelay(true);
            return;
        }

        final String pName = getPackageName();
        final String url = app.getConfig().getHttpUrl(context, "");
        log.warn(">>>>>>>> pName = " + pName);

        appInfoRequestTime = System.currentTimeMillis();
        // The query carries type=1 and the package name as p. The listener runs on the UI thread
        // because its callbacks show dialogs and start activities.
        appInfoRequest = new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(StartUpActivity.this, "/device/getAppInfo.do"))
                .setMethod(HttpMethod.GET)
                .addParameter("type", String.valueOf(1))
                .addParameter("p", pName)
                .setConnectTimeout(10)
                .setResponseBody(ResponseType.GSON)
                .setUseUiThread(true)
                .setListener(new HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object o) {
                        // Cancels any pending message 2, so the timeout path in handleMessage
                        // cannot also continue startup after this response has been handled.
                        handler.removeMessages(2);

                        try {
                            JsonObject obj = (JsonObject) o;

                            // An empty object is only logged here. The mandatory get calls below
                            // then decide whether the catch block runs.
                            if (obj.entrySet().isEmpty()) {
                                log.warn("invalid packagename = " + getPackageName());
                            }

                            // versionName, versionCode, lastNoticeSeq, description and
                            // redirectFileDownload must all be present. A missing key makes get
                            // return null, the call throws, and the catch hands control to
                            // onFailure.
                            String versionName = obj.get("versionName").getAsString();
                            int versionCode = obj.get("versionCode").getAsInt();

                            // Stays 0 when the server sends no requiredVersionCode, and 0 means no
                            // forced update in showUpdateDialog.
                            int requiredVersionCode = 0;
                            if (obj.has("requiredVersionCode")) {
                                requiredVersionCode = obj.get("requiredVersionCode").getAsInt();
                            }

                            long lastNoticeSeq = obj.get("lastNoticeSeq").getAsLong();
                            String description = obj.get("description").getAsString();
                            boolean redirectFileDownload = obj.get("redirectFileDownload").getAsBoolean();

                            // When present, the server's feature flags are stored as an int under
                            // startupFeatureFlags; when absent, any earlier stored value is left
                            // alone.
                            if (obj.has("featureFlags")) {
                                int flags = obj.get("featureFlags").getAsInt();
                                PrefUtils.put(context, "startupFeatureFlags", flags);
                                log.debug("feature flags = " + flags);
                            }

                            // popup notice
                            if (obj.has("showPopupNoticeInfo")) {
                                // The popup notice array is stored as its JSON text so it can be
                                // read back from preferences later.
                                JsonArray array = obj.get("showPopupNoticeInfo").getAsJsonArray();
                                PrefUtils.put(context, "showPopupNoticeInfo", new Gson().toJson(array));
                            } else {
                                // Without popup notice info, both the stored notices and their
                                // shown time are cleared, so an old popup is not shown again.
                                PrefUtils.remove(context, "showPopupNoticeInfo");
                                PrefUtils.remove(context, "showPopupNoticeInfoTime");
                            }

                            // notice sync request (NoticeActivity saves the server's seq once the list is seen)
                            PrefUtils.put(context, "serverLastNoticeSeq", lastNoticeSeq);
                            // A value of -1 means no seq was ever saved. For example, with saved
                            // 40 and server 42 a sync is requested. With saved 42 and server 42,
                            // the request flag is cleared.
                            long savedLastNoticeSeq = PrefUtils.get(context).getLong("lastNoticeSeq", -1);
                            if (savedLastNoticeSeq == -1) {
                                // first request list sync.
                                PrefUtils.put(context, "newNoticeSyncRequest", true);

                            } else if (lastNoticeSeq > savedLastNoticeSeq) {
                                // set notice list sync. next notice tab.
                                PrefUtils.put(context, "newNoticeSyncRequest", true);

                            } else {
                                // reset
                                PrefUtils.remove(context, "newNoticeSyncRequest");
                                // Writes the saved seq back unchanged; only the server value above
                                // is refreshed.
                                PrefUtils.put(context, "lastNoticeSeq", savedLastNoticeSeq);
                            }

                            // Compares the server versionCode with the installed one. For example,
                            // server 120 against installed 118 opens the update dialog, while
                            // server 118 continues startup.
                            PackageInfo pInfo = AppUtils.getPackageInfo(context, getPackageName());
                            int currentVersionCode = pInfo.versionCode;
                            if (versionCode > currentVersionCode) {
                                showUpdateDialog(versionName, versionCode, requiredVersionCode, description, redirectFileDownload);
                            } else {
                                proceedWithDelay(false);
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            // Any parsing error is handled like a network failure, so startup
                            // still continues or shows the failure dialog.
                            onFailure(request);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        // Same cancellation of the pending message 2 as in onSuccess.
                        handler.removeMessages(2);

                        // A device with no service type cannot continue without the server, so the
                        // screen closes when the error dialog is dismissed. Registered devices
                        // continue offline.
                        if (DeviceSession.isServiceTypeNone(context)) {
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setMessage(StringRes.src_a_s_failed_get_app_info)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            finish();
                                        }
                                    })
                                    .create();
                            DialogUtils.show(context, dialog);

                        } else {
                            proceedWithDelay(false);
                        }
                    }
                });
        // Sends the request; the listener above decides how startup continues.
        appInfoRequest.execute(this);
    }

    /**
     * Builds the update prompt. Cancel always finishes the screen. The skip button is added only
     * when the update is optional, and the positive button opens either a browser download or the
     * store page, depending on redirect.
     */
    private void showUpdateDialog(String versionName, int versionCode, int requiredVersionCode, String description, boolean redirect) {
        // The format receives the version name, the code and an HTML fragment. The fragment is
        // added only for a non-empty description, so an empty description leaves the third
        // argument as an empty string.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(getString(StringRes.src_a_s_update_app_info, versionName, versionCode, description.length() > 0 ? ("<br/><br/>" + getString(StringRes.src_a_su_content) + ":<br/>" + description) : ""))
                .setCancelable(false)
                .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        // Example: installed 100 and required 105 leaves out the skip button, so the user can only
        // update or cancel. A required value of 0 always keeps the skip button.
        if (AppUtils.getPackageInfo(context, getPackageName()).versionCode < requiredVersionCode && requiredVersionCode != 0) {
            // 필수업데이트가 필요 할때 노출이 안됨.(앱이 안실행되도록)
        } else {
            builder.setNegativeButton(getString(StringRes.next_install), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    proceedWithDelay(false);
                }
            });
        }

        // The server's redirectFileDownload value chooses a direct download in the browser instead
        // of the store page.
        if (redirect) {
            // 브라우져로 바로 다운받는다.
            builder.setPositiveButton(StringRes.browser, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = app.getConfig().getHttpUrl(context, "");

                    // Only when a default org id is configured does the browser open the download
                    // path; otherwise it opens the server's base URL.
                    if (app.getConfig().getDefaultOrgId() != null) {
                        url = app.getConfig().getHttpUrl(context, "/device/app/download.do?direct=g&update=true");
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                    // Finishes after starting the browser, so the old version does not keep
                    // running behind it.
                    finish();
                }
            });
        } else {
            builder.setPositiveButton(StringRes.playstore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A false return means the store page could not be opened, and a toast says
                    // so; the screen finishes either way.
                    boolean rv = IntentLauncher.openGooglePlayAppDetail(context, getPackageName());
                    if (!rv) {
                        DialogUtils.showToast(context, getString(StringRes.src_a_s_not_installed_playstore));
                    }

                    finish();
                }
            });
        }

        // Built here so DialogUtils.show can display it with the activity context.
        AlertDialog dialog = builder.create();
        DialogUtils.show(context, dialog);
    }

    // [2.] user uuid handling

    private void listenForUuid() {
        // Both outcomes call requestAppInfo, so a failed uuid generation only adds a log line and
        // never blocks startup. finalRetry only controls the debug log.
        DeviceSession.listen(this, new DeviceSession.GeneratedListener() {
            @Override
            public void onFailed() {
                log.warn("failed. generted uuid.");

                // 버전 체크 및 시작 요청을 uuid 생성 상태와 상관없이 처리
                requestAppInfo();
            }

            @Override
            public void onGenerated(String uuid, boolean finalRetry) {
                if (finalRetry) {
                    log.debug("generted uuid = " + uuid);
                }

                // 버전 체크 및 시작 요청을 uuid 생성 상태와 상관없이 처리
                requestAppInfo();
            }
        });
    }

    // [3.] receiver device handling

    private boolean startupChecked;
    /**
     * startupChecked (declared just above) and this flag together decide whether
     * proceedToNextScreen must sync first. This flag comes from the forceReceiverDeviceListSync
     * intent extra in create.
     */
    private boolean forceDeviceSync;

    /**
     * Returns false when it has just started a sync. The caller must return and let the sync
     * callback call proceedToNextScreen again. For example, the first call sees startupChecked
     * false, syncs and returns false; the re-entry then sees true and goes on.
     */
    private boolean tryStartSync() {
        if (forceDeviceSync || !startupChecked) {
            startupChecked = true;
            forceDeviceSync = false;

            syncReceiverDeviceList();
            return false;
        }

        return true;
    }

    /**
     * Downloads the server's receiver device list and merges it into the local database. It then
     * always calls proceedToNextScreen, from onSuccess or onFailure.
     */
    private void syncReceiverDeviceList() {
        // The time and the cleared force flag are stored before the request is sent. On re-entry,
        // proceedToNextScreen therefore sees a fresh sync and does not start another, even if the
        // request fails.
        PrefUtils.put(StartUpActivity.this, "lastReceiverDeviceListSyncTime", System.currentTimeMillis());
        PrefUtils.put(StartUpActivity.this, "forceReceiverDeviceListSync", false);

        // Authenticated with the receiver token parameters taken from DeviceSession.
        HttpRequest request = new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(StartUpActivity.this, "/device/receiver/getDeviceList.do"))
                .setMethod(HttpMethod.GET)
                .setResponseBody(ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(StartUpActivity.this)) // token parameter
                .setListener(new HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object o) {
                        try {
                            JsonObject obj = (JsonObject) o;

                            // Any result other than success is handled by onFailure, which still
                            // moves on to the next screen.
                            String result = obj.get("result").getAsString();
                            if (result.equals("success")) {
                                JsonObject extras = obj.getAsJsonObject("extras");
                                JsonArray list = extras.getAsJsonArray("list");

                                // 서버 목록에 있는 deviceId
                                List<String> directDeviceIds = new ArrayList<>();

                                // Collects every local friend deviceId. Ids that the server also
                                // returns are removed in the loop, and the ids left over are only
                                // logged.
                                ArrayList<FriendInfo> friendInfoList = EmergencyDatabaseDao.getAllFriendList(context);
                                ArrayList<String> existDeviceIds = new ArrayList<>();
                                for (FriendInfo info : friendInfoList) {
                                    existDeviceIds.add(info.getDeviceId());
                                }

                                int insertCount = 0;

                                for (int i = 0 ; i < list.size() ; i++) {
                                    JsonObject obj2 = list.get(i).getAsJsonObject();
                                    String deviceId = obj2.get("deviceId").getAsString();

                                    // nickname and subProductId can be JSON null and become Java
                                    // null. name, model and type are read without a null check.
                                    String nickname = obj2.get("nickname").isJsonNull() ? null : obj2.get("nickname").getAsString();
                                    String phoneNum = obj2.get("name").getAsString();
                                    String phoneModel = obj2.get("model").getAsString();
                                    String productId = obj2.get("subProductId").isJsonNull() ? null : obj2.get("subProductId").getAsString();


                                    // Profile paths are optional and default to null when missing,
                                    // which later clears the stored image in downloadProfileImage.
                                    String profileImagePath = obj2.has("profileImagePath") ? JsonUtils.getAsString(obj2, "profileImagePath", null) : null;
                                    String profileThumbnailImagePath = obj2.has("profileThumbnailImagePath") ? JsonUtils.getAsString(obj2, "profileThumbnailImagePath", null) : null;

                                    int userType = obj2.get("type").getAsInt();

                                    // Paired state updates the safe-area connect flag only when
                                    // the server sends it.
                                    if (obj2.has("paired")) {
                                        boolean paired = obj2.get("paired").getAsBoolean();
                                        EmergencyDatabaseDao.updateSafeAreaConnect(context, deviceId, paired);
                                    } else {
                                        log.error(">>>>>>>>>>>>> /getDeviceList.do is not include paired data");
                                    }

                                    // Every server id is remembered for the delete-flag pass after
                                    // the loop.
                                    directDeviceIds.add(deviceId);

                                    // When the id is unknown locally, an entry is looked up by the
                                    // same name, which is the server's name field, held here in
                                    // phoneNum.
                                    if (EmergencyDatabaseDao.getReceiverDeviceCount(context, deviceId) == 0) {
                                        // 로컬 db에 없는 deviceId: 같은 이름의 기존 데이터가 있으면 deviceId를 변경한다.
                                        FriendInfo nowDBCount = EmergencyDatabaseDao.getUserDataFromName(context, phoneNum);

                                        if (nowDBCount != null) {
                                            log.debug(">>>>>>>>>>>>>>>> startup nowDBCount result: " + nowDBCount);

                                            nowDBCount.setFriendState(0);

                                            String nowdbDeviceId = nowDBCount.getDeviceId();

                                            // When the ids differ, the row found by name is
                                            // deleted and inserted again under its old id, and
                                            // that old id is then changed to the server's id.
                                            if (!deviceId.equals(nowdbDeviceId)) {
                                                EmergencyDatabaseDao.deleteUserDataFromName(context, phoneNum);
                                                EmergencyDatabaseDao.insertReceiverDevice(context, nowDBCount.getDeviceId(), nowDBCount.getName(), nowDBCount.getNickname(), Build.MODEL, productId);

                                                //기존 db하고 deviceId 맞지 않을 때 변경
                                                EmergencyDatabaseDao.UpdataOldDeviceIdToNewdwviceId(context, nowdbDeviceId, deviceId);
                                            }
                                        }
                                    }

                                    // 서버가 내려준 deviceId는 삭제 플래그를 제거한다.

                                    String originProfileImagePath = null;
                                    String originProfileThumbnailImagePath = null;

                                    // Checked again because the rename branch above may have just
                                    // created the row under the server id.
                                    if (EmergencyDatabaseDao.getReceiverDeviceCount(context, deviceId) > 0) {
                                        EmergencyDatabaseDao.setupFriendList(context, deviceId, phoneNum, nickname, phoneModel, profileImagePath, profileThumbnailImagePath, userType);

                                        ReceiverDevice oldDevice = EmergencyDatabaseDao.getReceiverDevice(context, deviceId);
                                        // A receiver that had been flagged deleted is restored
                                        // because the server lists it again.
                                        if(oldDevice.getDelDate() != null)
                                            EmergencyDatabaseDao.deleteFlagRemoveReceiverDevice(context, deviceId);

                                        originProfileImagePath = oldDevice.getProfileImagePath();
                                        originProfileThumbnailImagePath = oldDevice.getProfileThumbnailImagePath();

                                    } else {
                                        // Only truly new devices are counted in insertCount for
                                        // the completion log.
                                        EmergencyDatabaseDao.insertReceiverDevice(context, deviceId, nickname, phoneNum, phoneModel, productId);
                                        insertCount++;
                                    }

                                    // 1: profile image, 2: profile thumbnail image
                                    downloadProfileImage(deviceId, 1, profileImagePath, originProfileImagePath);
                                    // The original paths passed in are null for newly inserted
                                    // devices, so any non-null server path is downloaded.
                                    downloadProfileImage(deviceId, 2, profileThumbnailImagePath, originProfileThumbnailImagePath);

                                    // Removes one matching entry so the log below shows only local
                                    // friends that the server did not return.
                                    existDeviceIds.remove(deviceId);
                                }

                                // Logged only; the code does nothing else with these leftover ids.
                                log.debug(">>>>>>>>>>>>> startup friendlist find need connect " + existDeviceIds);

                                // delete flag
                                if (directDeviceIds.isEmpty()) {
                                    // 모두 delflag 처리한다.
                                    EmergencyDatabaseDao.deleteFlagReceiverDevice(context);
                                    log.info("all receiver devices set deleted flag.");

                                } else {
                                    // Any local receiver whose id is not in the server list gets
                                    // the delete flag. For example, local A, B, C against server
                                    // A, C flags only B.
                                    final List<ReceiverDevice> dbReceiverDeviceList = EmergencyDatabaseDao.getReceiverDeviceList(context);
                                    for (ReceiverDevice device : dbReceiverDeviceList) {
                                        boolean exist = false;

                                        for (String deviceId : directDeviceIds) {
                                            if (device.getDeviceId().equals(deviceId)) {
                                                exist = true;

                                                break;
                                            }
                                        }

                                        if (!exist) {
                                            // is not match.
                                            EmergencyDatabaseDao.deleteFlagReceiverDevice(context, device.getDeviceId());
                                            log.info("receiver devices set deleted flag >> " + device.getDeviceId());
                                        }
                                    }
                                }

                                log.info("[list-sync] completed. receiver device >> insert[" + insertCount + "]");
                                // The guardian sync runs in the background and is not awaited
                                // before the screen moves on.
                                syncGuardianReceiverIds(context);
                                proceedToNextScreen();

                            } else {
                                onFailure(request);
                            }

                        } catch (Exception e) {
                            log.error(">>>>> Exception ", e);

                            onFailure(request);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        log.error(">>>>>>>>>>>>>>>>> startup onFailure  " + request);

                        // Startup moves on even when the list cannot be loaded; the local data
                        // stays as it was.
                        proceedToNextScreen();
                    }
                });
        request.execute(this);
    }

    // 보호자 목록 (내 기기의 보호자): 친구 목록의 같은 이름 친구에 receiverId_publishId 를 저장한다.
    // 안심귀가, 위치공유 메시지의 수신자와 친구 삭제가 이 값을 쓴다 (UserShareLocationFragment 와 같은 형식).
    /** 보호자 목록을 받아, 같은 이름의 친구에 그 보호자 id 를 저장 (시작할 때, 친구가 새로 승인된 뒤) */
    public static void syncGuardianReceiverIds(final Context context) {
        // Static so other screens can call it with any Context. The config is reached through the
        // application context, which must be an EmergencyApplication.
        new HttpRequest()
                .setUrl(((EmergencyApplication) context.getApplicationContext()).getConfig().getHttpUrl(context, "/device/user/receiver/getList.do"))
                .setMethod(HttpMethod.GET)
                .setResponseBody(ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(context))
                .setListener(new HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object o) {
                        JsonObject obj = (JsonObject) o;
                        // A non-success result is handled like a network failure and only logged.
                        if (!obj.get("result").getAsString().equals("success")) {
                            onFailure(request);
                            return;
                        }
                        // Reads extras.list; a response without those keys throws inside
                        // onSuccess.
                        storeGuardianReceiverIds(context, obj.getAsJsonObject("extras").getAsJsonArray("list"));
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        Logger.getLogger(StartUpActivity.class).error(">>>>>>>>>>>>>>>>> guardian list sync onFailure  " + request);
                    }
                })
                .execute(context);
    }

    /** 보호자 목록 (getList.do 의 list) 의 각 보호자 id (receiverId_publishId) 를 같은 이름의 친구에 저장 */
    public static void storeGuardianReceiverIds(Context context, JsonArray list) {
        // Each entry must have name, receiverId and publishId. The FriendInfo built here only
        // carries the matching name and the combined id.
        for (int i = 0; i < list.size(); i++) {
            JsonObject receiver = list.get(i).getAsJsonObject();
            FriendInfo guardian = new FriendInfo();
            guardian.setName(receiver.get("name").getAsString());
            // For example, receiverId 12 and publishId 3 give 12_3.
            guardian.setReceiverId(receiver.get("receiverId").getAsString() + "_" + receiver.get("publishId").getAsString());
            EmergencyDatabaseDao.setDBFriendThumbImage(context, guardian);
        }
    }

    /**
     * Returns true only when a download was started. A null path clears both the saved image and
     * the stored path, and an unchanged path does nothing.
     */
    private boolean downloadProfileImage(final String deviceId, final int profileType, String path, final String originPath) {
        if (path == null) {
            AppHelper.saveReceiverDeviceProfileImage(context, deviceId, profileType, null);
            EmergencyDatabaseDao.updateReceiverProfileImagePath(context, deviceId, profileType, path);
            return false;
        }

        // Skips the download when the server path matches the one already stored for this profile
        // type.
        if (path.equals(originPath)) {
            return false;
        }

        // Runs off the UI thread. The file and the database path are saved only on success, so a
        // failed download leaves the old image and path in place.
        new HttpRequest()
            .setUrl(path)
            .setMethod(HttpMethod.GET)
            .setResponseBody(ResponseType.BINARY)
            .setUseUiThread(false)
            .setListener(new HttpResponseListener() {
                @Override
                public void onSuccess(HttpRequest request, Object o) {
                    byte[] buffer = (byte[]) o;
                    AppHelper.saveReceiverDeviceProfileImage(context, deviceId, profileType, buffer);
                    // save database.
                    EmergencyDatabaseDao.updateReceiverProfileImagePath(context, deviceId, profileType, path);
                }

                @Override
                public void onFailure(HttpRequest request) {
                }
            })
            .execute(context);
        return true;
    }


    // [4.] Get user's country Info

    private void requestCountryInfo() {

        // Once a map has been chosen, this preference is true and the country request is never
        // sent again.
        boolean setSelectedMap = PrefUtils.get(context).getBoolean("setDefaultMapSelected", false);

        // 이미 지도가 설정되어 있으면 요청하지 않는다.
        if (setSelectedMap) { return; }

        // Fills in the user's country from the server response or the device locale, and may set
        // the default map once.
        HttpRequest mHttpRequest = new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(StartUpActivity.this, "/device/user/country.do"))
                .setMethod(HttpMethod.GET)
                .setConnectTimeout(10)
                .setResponseBody(ResponseType.GSON)
                .setUseUiThread(true)
                .setListener(new HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object o) {
                        JsonObject obj = (JsonObject) o;
                        try {
                            if (obj.has("result")) {

                                String countryISO = null;
                                String countryName = null;

                                // Only the responses success and empty change the stored country;
                                // any other result skips straight to the map check below.
                                String result = obj.get("result").getAsString();
                                if ("success".equals(result) && obj.has("extras")) {

//                                    {"result": "success", "extras": {"iso": "KR", "name": "South Korea"}}
//                                    {"result":"empty"}

                                    JsonObject extras = obj.getAsJsonObject("extras");

                                    // check country iso
                                    if (extras.has("iso")) {
                                        countryISO = extras.get("iso").getAsString();
                                        PrefUtils.put(StartUpActivity.this.context, "userCountryIso", countryISO);
                                    }

                                    // check country name
                                    if (extras.has("name")) {
                                        countryName = extras.get("name").getAsString();
                                        PrefUtils.put(StartUpActivity.this.context, "userCountryName", countryName);
                                    }

                                    log.error(">>>> Country ISO code: " + countryISO + "Country name: " + countryName);
                                }
                                else if ("empty".equals(result)) {

                                    // The empty result has a fixed fallback to KR for one
                                    // configured target; all other targets use the device's first
                                    // locale.
                                    boolean isGimcheon = app.getConfig().getTarget() != null && app.getConfig().getTarget().equalsIgnoreCase("gimcheon");
                                    if (isGimcheon) {
                                        countryISO = "KR";
                                        PrefUtils.put(StartUpActivity.this.context, "userCountryIso", countryISO);
                                        PrefUtils.put(StartUpActivity.this.context, "userCountryName", "South Korea");
                                    } else {
                                        // Uses the first entry of the configured locale list as
                                        // the country source.
                                        Locale deviceLocale  = getResources().getConfiguration().getLocales().get(0);
                                        countryISO = deviceLocale.getCountry();
                                        PrefUtils.put(StartUpActivity.this.context, "userCountryIso", countryISO);
                                        PrefUtils.put(StartUpActivity.this.context, "userCountryName", deviceLocale.getDisplayCountry());
                                        log.debug(">>>>>> Country info not found, using device language: " + deviceLocale.getDisplayCountry() + ", Country: " + deviceLocale.getCountry());

                                    }

                                }

                                // The installed versionCode is compared with a fixed threshold to
                                // decide whether the default map may be set.
                                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                String versionName = packageInfo.versionName;
                                int versionCode = packageInfo.versionCode;
                                boolean isUpdate = versionCode > 282056;

                                // Set SelectedMap(Default NaverMap)
                                log.debug("AppVersion versionName: " + versionName+", versionCode: " +versionCode+ ", isUpdate: " +isUpdate+ ", isSelectedMap: " +setSelectedMap);
                                // Both conditions must hold: a version above the threshold and the
                                // KR country code. The map mode is then stored and locked with
                                // setDefaultMapSelected.
                                if (isUpdate && countryISO.equalsIgnoreCase("KR")) {
                                    PrefUtils.put(StartUpActivity.this.context, "selectOnMapMode", String.valueOf(MapType.NaverMap));
                                    // 한번 지도를 선택했으면 다시 변경 불가능 하도록 확인용 값 표시
                                    PrefUtils.put(StartUpActivity.this.context, "setDefaultMapSelected", true);
                                 }
                            }
                        } catch(Exception e) {
                            // 예외 발생시 기본 지도가 NaverMap 으로 설정되도록 처리
                            log.error("startUPActivity Failed country info and map selected (NaverMap): ", e);
                            // Any exception here also stores NaverMap mode and sets the lock flag,
                            // so this request is not repeated.
                            PrefUtils.put(StartUpActivity.this.context, "selectOnMapMode", String.valueOf(MapType.NaverMap));
                            // 한번 지도를 선택했으면 다시 변경 불가능 하도록 확인용 값 표시
                            PrefUtils.put(StartUpActivity.this.context, "setDefaultMapSelected", true);


                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        // On failure nothing is stored, so the flag stays false and the request is
                        // tried again on the next start.
                        log.error(">>>>>>>>> getCountryInfo error " + request);
                    }
                });
        mHttpRequest.execute(this);
    }

    // [5.] etc.

    public static void startUserMainService(Context ctx, Intent intent) {
        // Starts the service only when it is not already running. Because startForegroundService
        // is used, on Android 8 and later the service must enter the foreground soon after it
        // starts.
        if (!AppUtils.isServiceRunning(ctx, UserMainService.class)) {
            intent.setClass(ctx, UserMainService.class);
            ContextCompat.startForegroundService(ctx, intent);
        }
    }

    private void sendBaseReNotification() {
        // Re-sends the base notification only when its channel is enabled and NotificationUtils
        // reports id 1 as not shown.
        if (NotificationUtils.isNotificationChannelEnabled(this, "notification.center.BASE") &&
                !NotificationUtils.isShowNotification(this, 1)) {
            log.debug("send broadcast base re-notification.");
            // Sent through LocalBroadcastManager, so only receivers registered in this process get
            // it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_BASE_NOTIFICATION_RE_NOTIFICATION"));
        }
    }

    /**
     * Opens this app's system details page so denied permissions can be granted by hand, and
     * finishes the screen.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // NEW_TASK keeps the settings page from living in this screen's task, which is being
        // finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Picks and starts the first real screen. It may instead start a sync and return, in which
     * case the sync callback calls it again, or show a dialog whose buttons finish the screen
     * later.
     */
    private void proceedToNextScreen() {
        // Guards against late callbacks, such as the handler or an HTTP response, arriving after
        // the screen is already closing.
        if (isFinishing()) { return; }

        // Devices with no service type go to the app's login activity before anything else.
        if(DeviceSession.isServiceTypeNone(this)) {


            log.debug(">>>>>>>>>>>>>>>>>>>>>> app.StartUpActivity  ");

            startActivity(new Intent(this, app.getUserLoginActivity()));
            finish();

            return;
        }

        // Stores the last screen type shown: 2 is written by the receiver dialog's cancel button,
        // and 0 is the default.
        int lastShow = PrefUtils.get(this).getInt("lastShowServiceType", 0);

        // The user path is taken for 0 or 1 or any non-receiver device, so only receiver devices
        // with another stored value reach the else branch.
        if (lastShow == 0 || lastShow == 1 || !DeviceSession.isServiceTypeReceiver(this)) {
            // show user screen.

            if (!tryStartSync()) {
                // A sync was just started; its callback re-enters this method, where tryStartSync
                // returns true.
                return;

            } else {
                // The country request runs only after the sync pass and does not delay opening the
                // screen.
                requestCountryInfo();
            }

            // Launch extras for incoming calls and signals are forwarded only on Android 11 and
            // above.
            Intent intent = new Intent(StartUpActivity.this, FriendAlarmMainActivity.class);

            log.debug(">>>>>>>>>>>> user start activity " + intent);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                Boolean playCall = getIntent().getBooleanExtra("playCall", false);
                Boolean playSignal = getIntent().getBooleanExtra("playSignal", false);
                boolean localCallType = !TextUtils.isEmpty(getIntent().getStringExtra("callType"));

                // Any non-empty callType from the launch intent is forwarded as W, not as its
                // original value.
                if (localCallType) {
                    intent.putExtra("callType", "W");
                }
                if (playCall) {
                    intent.putExtra("playCall", playCall);
                }
                if (playSignal) {
                    intent.putExtra("playSignal", playSignal);
                }
            }

            // These extras are always passed, even when their values are null or false.
            intent.putExtra("friendDeviceId", friendDeviceId);
            intent.putExtra("redirectSwitchMain", redirectSwitchMain);
            intent.putExtra("mainShowCheckDrawOverlay", checkDrawOverlay);
            intent.putExtra("friendAdd",getIntent().getBooleanExtra("friendAdd",false));
            startActivity(intent);

        } else {
            // Receiver devices with no local receivers get a sync first and then a three-way
            // choice; devices with receivers sync at most once a day.
            if (DeviceSession.isServiceTypeReceiver(this)) {
                log.debug("receiver-device-count >> " + EmergencyDatabaseDao.getReceiverDeviceCount(this));

                // Zero or fewer stored receivers leads to the empty-user dialog after one sync
                // attempt.
                if(EmergencyDatabaseDao.getReceiverDeviceCount(this) <= 0) {
                    // try sync.
                    if (!tryStartSync()) {
                        return;
                    }

                    Intent intent = new Intent(this, FriendAlarmMainActivity.class);
                    log.debug(">>>>>>>>>>>> start activity " + intent);

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        Boolean playCall = getIntent().getBooleanExtra("playCall", false);
                        Boolean playSignal = getIntent().getBooleanExtra("playSignal", false);
                        boolean localCallType = !TextUtils.isEmpty(getIntent().getStringExtra("callType"));

                        if (localCallType) {
                            intent.putExtra("callType", "W");
                        }
                        if (playCall) {
                            intent.putExtra("playCall", playCall);
                        }
                        if (playSignal) {
                            intent.putExtra("playSignal", playSignal);
                        }
                    }

                    // Each button finishes the screen itself, which is why this branch returns
                    // instead of reaching finish at the end.
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setTitle(StringRes.app_name)
                            .setMessage(StringRes.src_a_s_empty_user)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // show user.
                                    PrefUtils.put(context, "lastShowServiceType", 2);
                                    // Cancel also stores 2 in lastShowServiceType, so the user
                                    // screen path is chosen on later starts.
                                    startActivity(new Intent(context, UserMainActivity.class));
                                    finish();
                                }
                            })
                            .setNeutralButton(StringRes.settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // directStartupActSettings marks the settings screen as opened
                                    // straight from startup.
                                    Intent intent = new Intent(context, UserSettingsActivity.class);
                                    intent.putExtra("directStartupActSettings", true);
                                    startActivity(intent);

                                    finish();
                                }
                            }).create();

                    DialogUtils.show(this, alertDialog);
                    // Returns here so the dialog stays up; finishing now would close it.
                    return;

                } else {
                    // The last sync time and the force flag are stored by syncReceiverDeviceList
                    // and cleared there.
                    long lastSyncTime = PrefUtils.get(StartUpActivity.this).getLong("lastReceiverDeviceListSyncTime", 0);
                    boolean forceSync = PrefUtils.get(StartUpActivity.this).getBoolean("forceReceiverDeviceListSync", false);

                    // Syncs when it never ran, when it was forced, or when more than one day has
                    // passed. For example, 25 hours is 90,000,000 ms, above the 86,400,000 ms
                    // limit, so a sync starts.
                    if (lastSyncTime == 0 || forceSync || (System.currentTimeMillis() - lastSyncTime) > TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)) {
                        syncReceiverDeviceList();
                        // the sync callback continues with proceedToNextScreen()
                        return;

                    } else {
                        // check call
                        if (app.getLastEmergencyCallUid() != null) {
                            // show receiver control.
                            startActivity(new Intent(this, ReceiverControlEmergencyCallActivity.class));

                        } else {

                            // A true return means the intro guide was shown instead of the main
                            // screen.
                            if (AppHelper.showIntroGuide(this, 2)) {
                                // 인트로 가이드가 표시되면 메인 화면을 띄우지 않는다.

                            } else {
                                // show main.
                                Intent intent = new Intent(StartUpActivity.this, ReceiverMainActivity.class);
                                // Overlay and redirect flags go to the receiver main screen the
                                // same way as on the user path.
                                intent.putExtra("mainShowCheckDrawOverlay", checkDrawOverlay);
                                intent.putExtra("redirectSwitchMain", redirectSwitchMain);

                                startActivity(intent);
                            }
                        }
                    }
                }

            }
        }

        // Reached by every path that started a screen or went nowhere; the branches that must wait
        // return before this line.
        finish();
    }

    /**
     * Every finish of this screen uses a fade animation, including the one that opens the login
     * screen.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Adjusted for the API level in the static block below.
     */
    private static final List<String> requiredPermissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // 녹화 영상 저장을 위한 권한
            Manifest.permission.READ_EXTERNAL_STORAGE
    ));

    /**
     * Permissions that proceedWithDelay asks for at startup, after the static block has adjusted
     * them for the API level.
     */
    private static final List<String> runtimePermissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // 녹화 영상 저장을 위한 권한
            Manifest.permission.READ_EXTERNAL_STORAGE
    ));



    static {
        // Example: on Android 13 the runtime list becomes CAMERA, RECORD_AUDIO and
        // READ_PHONE_NUMBERS. Android 10 swaps the phone state permission for phone numbers, 12
        // drops storage write and 13 drops storage read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runtimePermissions.remove(Manifest.permission.READ_PHONE_STATE);
            runtimePermissions.add(Manifest.permission.READ_PHONE_NUMBERS);

            requiredPermissions.remove(Manifest.permission.READ_PHONE_STATE);
            requiredPermissions.add(Manifest.permission.READ_PHONE_NUMBERS);

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runtimePermissions.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
            runtimePermissions.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * A mutable list so it can be joined with runtimePermissions in proceedWithDelay.
     */
    private static final List<String> locationPermissions = new ArrayList<>(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION));

    /**
     * Set when fine location is granted, but also set just before background location is
     * requested. Later clicks then open app settings instead of asking again.
     */
    private boolean locationPermissionGranted = false;
    private ProgressBar progressBar;
    /**
     * Both dialogs are reused once created. locationDialog is dismissed before the overlay dialog
     * is shown.
     */
    private LocationPermissionDialog locationDialog ;
    private LocationPermissionDialog drawOverlayDialog ;

    /**
     * Only request code 1 is handled. It covers the startup set and the location requests, and the
     * next step depends on whether every permission in this result was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Counts grants in this result only; permissions granted earlier are not part of the
        // arrays.
        int granted = 0;
        if (requestCode == 1) {
            // Check if DENIED response.
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    log.debug("req >>>>> " + permissions[i] + ", grantResults " + grantResults[i]);
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted++;
                        if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            locationPermissionGranted = true;
                        } else if (permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        }
                    } else {
                        if (permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        }
                    }
                }
            }
            // All requested permissions granted leads on to location. If fine location is still
            // missing, or background location is missing on API 29 and above,
            // requestBackgroundLocation asks for it; otherwise the overlay step follows.
            if (permissions.length == granted) {
                log.debug("all permission grated. ");
               if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                   requestBackgroundLocation();
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED&&
                   android.os.Build.VERSION.SDK_INT >= 29) {
                   requestBackgroundLocation();
               } else {
                   // Location is settled, so the next step is the overlay permission.
                   showDrawOverlayDialog();
               }
            } else {
                // Any denial shows a non-cancelable explanation. Its OK button either opens app
                // settings or asks for background location, and cancel closes the app.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(StringRes.src_a_s_failed_get_permission)
                        .setMessage(Html.fromHtml(getString(StringRes.src_su_210423_17983)))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Below API 29 the settings page is opened, since the separate
                                // background permission request is only for API 29 and above.
                                if (Build.VERSION.SDK_INT < 29) {
                                    openAppSettings();
                                }

                                if (locationPermissionGranted) {
                                    openAppSettings();
                                } else {
                                    locationPermissionGranted = true;
                                    // The result of this request comes back to this same method
                                    // with code 1.
                                    ActivityCompat.requestPermissions(
                                            StartUpActivity.this,
                                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                            1);

                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();
                DialogUtils.show(this, dialog);
            }
        }
    }

    /**
     * Asks for the draw-over-apps permission with a full-screen dialog. When the permission is
     * already allowed, or is left to the main screen, it moves on to the battery optimization
     * check instead.
     */
    private void showDrawOverlayDialog() {

        if (!PermissionUtils.isDrawOverlay(this)) {
            boolean isSecurityEnable = DeviceSession.isSecurityEnable(this);
            // When security is enabled, the overlay question is passed on to the main screen and
            // not asked here.
            if(isSecurityEnable) {
                checkDrawOverlay = true;
            } else {
                try {
                    // Only one full-screen dialog is shown at a time.
                    if (locationDialog != null && locationDialog.isShowing())
                        locationDialog.dismiss();
                    if (drawOverlayDialog == null)
                        drawOverlayDialog = new LocationPermissionDialog(this);
                    // The mode must be set before create, because onCreate reads it to pick the
                    // layout.
                    drawOverlayDialog.setModeLOCATION(false); // draw_overlay 창을 띄우고 싶으면 false
                    drawOverlayDialog.setCancelable(false);

                    drawOverlayDialog.setButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            drawOverlayDialog.dismiss();

                            // The result comes back through activityResult with request code 2.
                            PermissionUtils.checkDrawOverlay(StartUpActivity.this, 2);
                        }
                    });
                    drawOverlayDialog.create();
                    DialogUtils.show(this, drawOverlayDialog);

                } catch (Exception e) {
                    log.error(e);
                }
            }

        }
        // When the battery helper returns true, startup continues with force=true. Otherwise the
        // return from its redirect is handled by activityResult's code 3 branch.
        if (PermissionUtils.isDrawOverlay(this) || checkDrawOverlay) {
            // the overlay is allowed (or asked on the main screen): the battery exemption next
            if (DeviceUtils.checkAndRedirectIgnoringBatteryOptimizations(this, getPackageName(), 3)) proceedWithDelay(true);
        }
    }

    /**
     * Shows the location explanation dialog the first time. Its button then asks for fine
     * location, background location or app settings, depending on what is already granted and on
     * locationPermissionGranted.
     */
    private void requestBackgroundLocation() {
        try {
            if (!locationPermissionGranted) {
                if (locationDialog == null)
                    locationDialog = new LocationPermissionDialog(this);

                locationDialog.setButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        locationDialog.dismiss();

                        // Fine location must be granted before background location can be
                        // requested.
                        if( ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED){
                            ActivityCompat.requestPermissions(StartUpActivity.this, locationPermissions.toArray(new String[0]), 1);

                        }else {
                            // A second press after background location was already asked once
                            // opens app settings instead of requesting again.
                            if (locationPermissionGranted) {

                                openAppSettings();
                            } else {
                                locationPermissionGranted = true;
                                ActivityCompat.requestPermissions(
                                        StartUpActivity.this,
                                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                        1);
                            }
                        }
                    }
                });
                locationDialog.setCancelable(false);
                DialogUtils.show(this, locationDialog);

            } else {
                // With the flag already set, background location is requested directly and no
                // dialog is shown.
                if (locationPermissionGranted){
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            1);
                } else {
                    openAppSettings();
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Code 2 is the return from the overlay settings, and code 3 the return from the battery
     * optimization settings. Both end in proceedWithDelay(true) once the step succeeds or is
     * accepted.
     */
    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        // A denied overlay only shows a message, and startup does not continue from this branch.
        if (requestCode == 2) {
            boolean result = PermissionUtils.isDrawOverlay(this);
            if(!result) {
                DialogUtils.showDialog(this
                        , getString(StringRes.src_a_s_failed_get_permission)
                        , getString(StringRes.src_a_s_failed_get_permission_draw_overlay)
                        , 0, true);
            } else {
                // LocalBroadcast EMG_MDM_SERVICE
                Intent intent = new Intent("com.lanravex.android.emergency.mdm.service.ACTION_VALID_CAN_DRAW_OVERLAY");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                // The overlay is now allowed, so the battery check follows. The local broadcast
                // above is sent first so listeners learn of the permission.
                if (DeviceUtils.checkAndRedirectIgnoringBatteryOptimizations(this, getPackageName(), 3)) proceedWithDelay(true);
            }
        } else if (requestCode == 3) {
            // Ignoring optimizations continues at once. Otherwise the user is told why it is
            // needed, and pressing OK continues anyway.
            if (DeviceUtils.isIgnoringBatteryOptimizations(this, getPackageName())) {
                proceedWithDelay(true);

            } else {
                int msg = StringRes.src_a_um_need_battery_optimization;
                DialogUtils.showDialog(this, getString(msg));

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(getString(msg))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                proceedWithDelay(true);
                            }
                        })
                        .create();
                DialogUtils.show(this, dialog);
            }
        }
    }

    /**
     * force=true skips the permission request. Permission results then come back through
     * onRequestPermissionsResult, which leads on to location, overlay and battery steps that all
     * call back in with force=true.
     */
    private void proceedWithDelay(boolean force) {
                List<String> asked = new ArrayList<>(runtimePermissions);
                asked.addAll(locationPermissions);
                // Keeps only the permissions that are not granted yet. When all are granted the
                // list is empty and no prompt appears.
                asked.removeIf(permission -> ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
                // Only a non-forced call with missing permissions asks for them, and the flow then
                // continues from the result callback.
                if (!force && !asked.isEmpty()) {
                    ActivityCompat.requestPermissions(this, asked.toArray(new String[0]), 1);
                    return;
                }

                // 시작할때 체크
                sendBaseReNotification();

                // check delay time
                long currentTime = System.currentTimeMillis();
                // Example: with splashDelay 200 and 50 ms elapsed, message 1 is sent after 150 ms.
                // With 250 ms elapsed, the next screen opens at once.
                long elapsedTime = currentTime - startTime;
                if (elapsedTime < splashDelay) {
                    // Message 1 is handled in handleMessage by calling proceedToNextScreen.
                    handler.sendEmptyMessageDelayed(1, splashDelay - elapsedTime);
                } else {
                    proceedToNextScreen();
                }
    }


    @Override
    protected void begin() {
        EventSender.findConnectWear(context);

        // for later check install app
        EventSender.checkAppInstalled(context);

        // Start time for the splash delay; it must be set before the chain below can reach
        // proceedWithDelay.
        startTime = System.currentTimeMillis();

        log.debug(">>>>>>>>>>>>>>>>>>>>>>> libMain startup");

        // The rest of startup runs from the uuid callback.
        listenForUuid();
    }

    @Override
    public void destroy() {
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
    }

    /**
     * Message 1 is the delayed continuation from proceedWithDelay. Message 2 abandons the app-info
     * request and continues without its result.
     */
    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == 1) {
            proceedToNextScreen();
        } else if (msg.what == 2) {

            if ((System.currentTimeMillis() - appInfoRequestTime) >= 0) {
                log.debug("[requestAppInfo] wait time over. redirect next()");

                // Cancelling and clearing the request keeps its callbacks from continuing startup
                // a second time.
                if (appInfoRequest != null) {
                    appInfoRequest.cancel();
                    appInfoRequest = null;
                }

                proceedToNextScreen();
            } else {
                handler.sendEmptyMessageDelayed(msg.what, 1000);
            }
        }
    }

    @Override
    protected void pause() {
        // nothing.
    }

    @Override
    protected void register() {
        // nothing.
    }

    @Override
    protected void resume() {
        // nothing.
    }

    /**
     * Reads the launch extras that steer the later steps and starts the user service before
     * anything else.
     */
    @Override
    protected void create() {
        setContentView(LayoutRes.activity_startup);

        // An empty intent is enough here; startUserMainService sets the class itself.
        startUserMainService(this, new Intent());

        friendDeviceId = getIntent().getStringExtra("friendDeviceId");

        // A true extra makes tryStartSync sync again, even on later passes.
        forceDeviceSync = getIntent().getBooleanExtra("forceReceiverDeviceListSync", false);

        redirectSwitchMain = getIntent().getBooleanExtra("redirectSwitchMain", false);
        // Removes the splash wait when returning to the main screen.
        if (redirectSwitchMain) {
            splashDelay = 0;
        }

        if (app.getConfig().getServiceType() == FeatureFlags.ServiceType.User) {
            isUserService = true;
        }
        // The country is read only when either phone permission is already granted, so the first
        // launch may skip it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            String deviceCountry = DeviceSession.getUserCountry(this);
            PrefUtils.put(this, "userCounttyCode", deviceCountry);
        }
        // Clears the MQTT queue table on every creation of this screen.
        EmergencyDatabaseDao.deleteMQTTQueueTable(this);
    }

    @Override
    protected void updateUi() {
        // The progress bar is looked up here but not changed anywhere else in this class.
        progressBar = findViewById(ViewIds.progressBar);
    }



    /**
     * Inner class, so it can use the activity's getString. One instance shows either the location
     * layout or the overlay layout, chosen by locationMode when the dialog is created.
     */
    public class LocationPermissionDialog extends AlertDialog {
        /**
         * Defaults to the location layout; false selects the overlay layout.
         */
        private boolean locationMode = true;
       private View.OnClickListener buttonClickListener;

        /**
         * Themed with the app's full-screen style.
         */
        public LocationPermissionDialog(@NonNull Context context ) {
            super(context, StyleIds.AppTheme_new);

        }

        /**
         * The listener is attached only in onCreate, so it must be set before the dialog is first
         * created or shown.
         */
        private void setButtonClickListener(View.OnClickListener buttonClickListener) {
            this.buttonClickListener = buttonClickListener;
        }


        public void setModeLOCATION(boolean mode) {
        this.locationMode = mode;
        }


        /**
         * Runs once, when the dialog is created. It inflates the layout for the current mode,
         * fills the HTML texts and binds the mode's single button to buttonClickListener.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if(!locationMode) {
            setContentView(LayoutRes.dialog_full_request_draw_app);

        } else {
            setContentView(LayoutRes.dialog_full_request_location);
        }

            if(!locationMode) {
            ((TextView) findViewById(ViewIds.src_request_draw_app_center_tx1)).setText(Html.fromHtml(getString(StringRes.src_request_draw_app_center_tx1)));
            ((TextView) findViewById(ViewIds.src_request_draw_app_top_tx2)).setText(Html.fromHtml(getString(StringRes.src_request_draw_app_top_tx2)));


            //Btn click event

            ((ImageButton) findViewById(ViewIds.dialog_request_draw_btn)).setOnClickListener(buttonClickListener);
        } else {
            ((TextView) findViewById(ViewIds.src_request_location_top_tx)).setText(Html.fromHtml(getString(StringRes.src_request_location_top_tx)));
            ((TextView) findViewById(ViewIds.src_request_location_center_tx2)).setText(Html.fromHtml(getString(StringRes.src_request_location_center_tx2)));

            ((ImageButton) findViewById(ViewIds.dialog_request_loc_btn)).setOnClickListener(buttonClickListener);
        }

        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
        }

        /**
         * Left empty, so the dialog adds no keyboard shortcut groups.
         */
        @Override
        public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, @Nullable Menu menu, int deviceId) {

        }

        @Override
        public void onPointerCaptureChanged(boolean hasCapture) {

        }
    }



}
