/*
 * Decides how to enter the security feature from an activity: if a file lock key is already stored
 * it opens either the security main screen or a password check, otherwise it first fetches the key
 * from the server. The fetch path shows a progress dialog, requests security info with the user
 * token parameters, decrypts the returned key with that same token, stores it, and then calls
 * startSecurity again with the same dialog so the key check runs a second time. The class is one
 * shared instance reached through getInstance.
 */
package com.lanravex.android.emergency.security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import app.config.EmergencyApplication;
import app.config.StringRes;

import app.util.CryptoHelper;

import org.apache.log4j.Logger;

import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.PrefUtils;

/**
 * 보안기능 실행
 */

public class SecurityLauncher {
    private static final Logger logger = Logger.getLogger(SecurityLauncher.class);

    /**
     * Eagerly created single instance; the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static final SecurityLauncher instance = new SecurityLauncher();

    private SecurityLauncher() {
    }

    public void startSecurity(@NonNull Activity activity, int requestId) {
        startSecurity(activity, requestId, null);
    }

    /**
     * A dialog passed in is reused across the fetch and the repeat call; when null, a
     * non-cancelable one is built so the user cannot dismiss it while the request runs.
     */
    public void startSecurity(@NonNull Activity activity, int requestId, ProgressDialog dialog) {
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
        }

        byte[] fileLockKey = FileLockUtils.getFileLockKey(activity);

        if (fileLockKey == null) { // file lock key is not stored yet
            fetchSecurityInfo(activity, requestId, dialog);
        } else { // 보안정보가 있다
            // Defaults to true, so when the preference was never saved the password screen is
            // chosen.
            boolean securityPwdEnabled = PrefUtils.get(PrefUtils.def(activity)).getBoolean("securityMainPasswordEnabled",
                    true);

            // Verification is skipped only when security is enabled and the main password is off;
            // the main screen starts without a request code, so no result comes back to the
            // caller.
            if (DeviceSession.isSecurityEnable(activity) && !securityPwdEnabled) {
                activity.startActivity(new Intent(activity, SecurityMainActivity.class));
            } else {
                Intent intent = new Intent(activity, PasswordActivity.class);
                intent.putExtra("inputType", FileLockUtils.PasswordMode.Verify);
                // The caller gets the verification outcome in onActivityResult under requestId.
                activity.startActivityForResult(intent, requestId);
            }
        }
    }

    private void fetchSecurityInfo(Activity activity, final int requestId, final ProgressDialog dialog) {
        EmergencyApplication application = (EmergencyApplication) activity.getApplicationContext();

        dialog.setMessage(activity.getString(StringRes.src_f_um_waiting_cancel_emergency_alarm));
        DialogUtils.show(activity, dialog);

        new app.http.HttpRequest().setUrl(application.getConfig().getHttpUrl(activity, "/device/user/security/info.do"))
                .setMethod(app.http.HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(app.http.HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                .setListener(new app.http.HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(app.http.HttpRequest httpRequest) {
                        dialog.dismiss();
                        DialogUtils.showDialog(activity, activity.getString(StringRes.src_a_um_failed_get_security_info));
                    }

                    @Override
                    public void onSuccess(app.http.HttpRequest httpRequest, Object resultObject) {

                        try {
                            JsonObject json = (JsonObject) resultObject;
                            String result = json.get("result").getAsString();

                            if (result.equals("success")) {
                                dialog.dismiss();

                                JsonObject extras = json.getAsJsonObject("extras");
                                String fileLockKeyEnc = extras.get("fileLockKey").getAsString();

                                // The token is read back from this request's own parameters, the
                                // ones added from getUserTokenParameterMap, and serves as the key
                                // to decrypt the hex-encoded value.
                                String token = (String) httpRequest.getParameterMap().get("token");
                                String fileLockKey = CryptoHelper.getInstance().decrypt(fileLockKeyEnc, token, CryptoHelper.EncodingType.Hex, String.class);

                                // startSecurity is called again only after a successful save; the
                                // dialog was already dismissed above, so a failed save leaves just
                                // the error dialog.
                                if (FileLockUtils.setFileLockKey(activity, fileLockKey)) {
                                    startSecurity(activity, requestId, dialog);
                                } else {
                                    DialogUtils.showDialog(activity, activity.getString(StringRes.src_a_um_failed_save_security_info));
                                }
                            } else {
                                // A result other than "success" goes through the failure handler,
                                // which dismisses the dialog and shows the error message.
                                onFailure(httpRequest);
                            }

                        } catch (Exception e) {
                            // A missing field, a wrong cast or a decryption error ends here;
                            // onFailure dismisses the dialog even if the success path had already
                            // dismissed it.
                            logger.error("", e);
                            onFailure(httpRequest);
                        }
                    }
                })
                .execute(activity);
    }

    public static SecurityLauncher getInstance() {
        return instance;
    }
}
