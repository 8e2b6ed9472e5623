/*
 * Runs the six-digit certificate-number pairing screen, with two sides. On the issuing side, a
 * generate or share button asks the server for a number. A non-cancelable dialog then shows it
 * with a ten-minute countdown driven by the shared handler, and the screen reacts to local
 * broadcasts: a selected-receiver message prompts for approval, and an approved message records
 * the device locally and asks for a nickname. On the receiving side, digits typed on the keypad or
 * taken from an app link fill six code views and are checked by the server. The shared fields
 * certNumber, certIssuedTime and currentDialog, plus the handler's pending callbacks, tie these
 * steps together.
 */
package com.lanravex.android.emergency.activity.user;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage.ApprovedMessage;
import com.lanravex.android.emergency.mqtt.message.SelectedReceiverMessage;
import com.lanravex.android.emergency.ui.NumberSoftKeyLinearLayout;
import com.google.gson.JsonObject;

import app.config.ArrayResourceIds;
import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.widget.LoadingDialog;

import app.http.HttpRequest;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;

import app.model.FriendInfo;

import app.util.BitUtils;
import app.util.ConversionUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.NotificationUtils;
import app.util.PrefUtils;
import app.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the click listener of the six code views, but its onClick body is empty, so
 * tapping a digit view does nothing here.
 */
public class UserInvitationActivity extends BaseActivity implements OnClickListener {
    private LoadingDialog loadingDialog;
    private NumberSoftKeyLinearLayout keyPad;
    /**
     * One view per digit position, filled by updateUi from code1 to code6. Its length, 6, is both
     * the typing limit in handleKeyPress and the point at which verification starts.
     */
    private final TextView[] codeViews = new TextView[6];
    private ImageButton generateButton;
    private ImageButton shareButton;
    private ImageView clearButton;
    /**
     * Digits entered so far, kept in step with codeViews: its length is the index of the next
     * empty view. It starts as an empty string, not null, because length(), isEmpty() and += are
     * called on it directly.
     */
    private String inputCode = "";
    /**
     * Number issued to this device by the register call, or the code accepted by verifyCertNumber.
     * Incoming broadcasts are matched against it, and it is set to null once approval succeeds.
     */
    private String certNumber;
    private boolean shareMode = false;
    /**
     * elapsedRealtime() taken when the number arrived. It is the base of both countdowns, and
     * because it counts from boot it is unaffected by changes to the wall clock.
     */
    private long certIssuedTime;
    /**
     * The countdown dialog that is currently open, or null. seletedReceiver treats a non-null
     * value as "waiting for a receiver".
     */
    private AlertDialog currentDialog;
    /**
     * Used to cancel the notifications posted alongside dialogs once those dialogs are dismissed.
     */
    private NotificationManager notificationManager;

    /**
     * Sends the reload broadcasts before showing the popup; that step also clears the code input.
     * msg may be null, as it is when called from requestApprovedCertNumber, and then the
     * list-reload intent carries no extra. The popup's Yes button closes the whole activity.
     */
    private void showApprovedEndPopup(final ApprovedMessage msg) {
        broadcastReceiverReload(msg);
        final AlertDialog dialog = new Builder(context).setMessage(Html.fromHtml(getString(StringRes.src_user_invitation_end_popup_tx))).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create();
        DialogUtils.show(context, dialog);
    }

    /**
     * Approves the receiver that picked this device's number by POSTing its certNumber with the
     * user token. Only the "success" branch ends the pairing session. Any exception while reading
     * the reply goes to catch, which calls onFailure, so a malformed reply shows the same failure
     * dialog as a network error.
     */
    private void requestApprovedCertNumber(final SelectedReceiverMessage message) {
        loadingDialog.show();
        new HttpRequest().setUrl(app.getConfig().getHttpUrl(this, "/device/user/receiver/approvedCertNumber.do")).setMethod(HttpMethod.POST).setResponseBody(ResponseType.GSON).setUseUiThread(true).addParameterMap(DeviceSession.getUserTokenParameterMap(this)).addParameter("certNumber", message.getCertNumber()).setListener(new HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest req) {
                loadingDialog.hide();
                DialogUtils.showDialog(context, getString(StringRes.src_f_urm_failed_register_receiver));
            }

            @Override
            public void onSuccess(HttpRequest req, Object data) {
                loadingDialog.hide();
                try {
                    JsonObject json = (JsonObject) data;
                    String result = json.get("result").getAsString();
                    if (result.equals("success")) {
                        if (currentDialog != null && currentDialog.isShowing()) {
                            currentDialog.dismiss();
                        }
                        // Passing null removes every pending callback on the handler, including
                        // the one-second countdown tick. Without it the tick keeps running and
                        // reaches the expiry branch ten minutes after issue.
                        handler.removeCallbacksAndMessages(null);
                        currentDialog = null;
                        // Clearing the number means later approved broadcasts no longer match it
                        // in handleBroadcastMessage.
                        certNumber = null;
                        int updateCount = EmergencyDatabaseDao.setDBFriendStateforName(context, message.getName());
                        log.debug(">>>>>>>>>>>>>>>>>>>>>>>> requestApprovedCertNumber update " + updateCount + ", msg: " + message);
                        showApprovedEndPopup(null);
                    } else if (result.equals("maxLimitReceiverCountExceed")) {
                        JsonObject extras = json.getAsJsonObject("extras");
                        AlertDialog dialog = new Builder(context).setTitle(StringRes.src_f_urm_exceeded_maximum_receiver).setMessage(getString(StringRes.src_f_urm_exceeded_maximum_receiver_message, extras.get("maxCount").getAsInt())).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.AppFreeMode})) {
                                    Intent intent = new Intent(context, UserLicenseActivity.class);
                                    startActivity(intent);
                                }
                            }
                        }).create();
                        DialogUtils.show(context, dialog);
                    } else if (result.equals("failure")) {
                        DialogUtils.showDialog(context, getString(StringRes.src_f_urm_failed_register_receiver));
                    }
                } catch (Exception e) {
                    log.error("", e);
                    onFailure(req);
                }
            }
        }).execute(this);
    }

    /**
     * Removes an issued number on the server. Both outcomes only hide the loading dialog, so
     * callers get no feedback. String.valueOf turns a null number into the text "null" rather than
     * throwing.
     */
    private void requestDeleteCertNumber(String certNumber) {
        loadingDialog.show();
        new HttpRequest().setUrl(app.getConfig().getHttpUrl(this, "/device/user/receiver/deleteCertNumber.do")).setMethod(HttpMethod.POST).setResponseBody(ResponseType.GSON).setUseUiThread(true).addParameterMap(DeviceSession.getUserTokenParameterMap(this)).addParameter("certNumber", String.valueOf(certNumber)).setListener(new HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest req) {
                loadingDialog.hide();
            }

            @Override
            public void onSuccess(HttpRequest req, Object data) {
                loadingDialog.hide();
            }

        }).execute(this);
    }

    /**
     * Asks the server to issue a new number and stores it together with its issue time. With share
     * true, the number is handed to showShareReceiverAppDialog, which builds its own dialog and
     * countdown; otherwise the dialog is built here. Either way a countdown runnable is posted
     * below.
     */
    private void requestRegisterCertNumber(final boolean share) {
        loadingDialog.show();
        new HttpRequest().setUrl(app.getConfig().getHttpUrl(this, "/device/user/receiver/registerCertNumber.do")).setMethod(HttpMethod.POST).setResponseBody(ResponseType.GSON).setUseUiThread(true).addParameterMap(DeviceSession.getUserTokenParameterMap(this)).setListener(new HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest req) {
                loadingDialog.hide();
                DialogUtils.showDialog(context, getString(StringRes.src_f_urm_failed_generate_cert_number));
            }

            @Override
            public void onSuccess(HttpRequest req, Object data) {
                loadingDialog.hide();
                try {
                    JsonObject json = (JsonObject) data;
                    String result = json.get("result").getAsString();
                    if (result.equals("success")) {
                        JsonObject extras = json.getAsJsonObject("extras");
                        certNumber = extras.get("certNumber").getAsString();
                        // The ten-minute window is measured from when the reply arrives on this
                        // device, not from when the request was sent.
                        certIssuedTime = SystemClock.elapsedRealtime();
                        // Created before the branch so the countdown runnable below can refer to
                        // it. In the share path it is never added to a layout, because the share
                        // dialog has its own countdown view.
                        final TextView tvRemainTime = new TextView(context);
                        if (share) {
                            showShareReceiverAppDialog(certNumber);
                        } else {
                            final int largeFontColor = ContextCompat.getColor(context, ColorRes.color_primary_dark);
                            String largeFontColorHex = ConversionUtils.toHexColor(largeFontColor);
                            LinearLayout layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout minButtonLayout = new LinearLayout(context);
                            minButtonLayout.setGravity(Gravity.RIGHT);
                            minButtonLayout.setPadding(0, ConversionUtils.dpToPx(context, 20), ConversionUtils.dpToPx(context, 30), 0);
                            minButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
                            TextView tvTitle = new TextView(context);
                            minButtonLayout.addView(tvTitle);
                            minButtonLayout.addView(tvRemainTime);
                            tvTitle.setText(getString(StringRes.src_f_urm_remain_time) + "  ");
                            tvRemainTime.setTypeface(Typeface.DEFAULT_BOLD);
                            tvRemainTime.setTextColor(largeFontColor);
                            // Groups the digits for display: "123456" becomes "123 456". A number
                            // of five or fewer characters is shown unchanged, and only the first
                            // six characters are used if it is longer, so "1234567" also becomes
                            // "123 456".
                            String txt_CertNumber = (certNumber.length() > 5) ? certNumber.substring(0, 3) + " " + certNumber.substring(3, 6) : certNumber;
                            layout.addView(minButtonLayout);
                            // Because the dialog is non-cancelable, Cancel is the only user exit.
                            // Cancel stops the ticks, deletes the number on the server and clears
                            // currentDialog; certNumber keeps its value.
                            currentDialog = new Builder(context).setTitle(StringRes.src_f_urm_generate_cert_number).setMessage(Html.fromHtml(getString(StringRes.src_f_urm_cert_number_auth_new, largeFontColorHex, txt_CertNumber))).setCancelable(false).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.removeCallbacksAndMessages(null);
                                    requestDeleteCertNumber(certNumber);
                                    currentDialog = null;
                                }
                            }).setView(layout).create();
                            DialogUtils.show(context, currentDialog);
                        }
                        // 시간 지속적으로 업데이트
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                long limitTime = TimeUnit.MILLISECONDS.convert(10L, TimeUnit.MINUTES);
                                long nowTime = SystemClock.elapsedRealtime() - certIssuedTime;
                                long remainTime = limitTime - nowTime;
                                tvRemainTime.setText(DateUtils.getDurationTimeFormat(remainTime));
                                if (remainTime <= 0) {
                                    handler.removeCallbacksAndMessages(null);
                                    requestDeleteCertNumber(certNumber);
                                    currentDialog.dismiss();
                                    currentDialog = null;
                                    DialogUtils.showDialog(context, getString(StringRes.src_f_urm_expired_auth_time));
                                } else {
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        });

                    } else if (result.equals("maxLimitReceiverCountExceed")) {
                        JsonObject extras = json.getAsJsonObject("extras");
                        // Builds the message with String.format rather than getString's format
                        // arguments. The OK button does nothing, unlike the approve path, which
                        // can lead to the license screen.
                        AlertDialog dialog = new Builder(context).setTitle(StringRes.src_f_urm_exceeded_maximum_receiver).setMessage(String.format(getString(StringRes.src_f_urm_exceeded_maximum_receiver_message), extras.get("maxCount").getAsInt())).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                        DialogUtils.show(context, dialog);

                    } else if (result.equals("failure")) {
                        DialogUtils.showDialog(context, getString(StringRes.src_f_urm_failed_generate_cert_number));
                    }
                } catch (Exception e) {
                    log.error("", e);
                    onFailure(req);
                }
            }
        }).execute(context);
    }

    /**
     * Sends the nickname using the receiver token, not the user token. The local database copy is
     * updated only when the server answers "success"; any other result shows the failure dialog.
     */
    private void requestNicknameUpdate(final String deviceId, final String nickname) {
        loadingDialog.show();
        new HttpRequest().setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/deviceNicknameUpdate.do")).setMethod(HttpMethod.POST).setResponseBody(ResponseType.GSON).setUseUiThread(true).addParameterMap(DeviceSession.getReceiverTokenParameterMap(this)).addParameter("deviceId", deviceId).addParameter("nickname", nickname).setListener(new HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest req) {
                loadingDialog.hide();
                DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_failed_req_chage_nickname));
            }

            @Override
            public void onSuccess(HttpRequest req, Object data) {
                try {
                    loadingDialog.hide();
                    JsonObject json = (JsonObject) data;
                    String result = json.get("result").getAsString();
                    if (result.equals("success")) {
                        EmergencyDatabaseDao.updateReceiverDeviceNickname(context, deviceId, nickname);

                    } else {
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_failed_req_chage_nickname));
                    }
                } catch (Exception e) {
                    log.error("", e);
                    onFailure(req);
                }
            }
        }).execute(this);
    }

    /**
     * Returns without a request unless the code is exactly six characters. The device id and code
     * are sent under the receiver token, and each result text the server returns leads to its own
     * dialog or action below.
     */
    private void verifyCertNumber(final String code) {
        if (TextUtils.isEmpty(code) || code.length() != 6)
            return;
        loadingDialog.show();
        new HttpRequest().setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/validCertNumber.do")).setMethod(HttpMethod.POST).setResponseBody(ResponseType.GSON).setUseUiThread(true).addParameterMap(DeviceSession.getReceiverTokenParameterMap(this)).addParameter("deviceId", DeviceSession.getDeviceId(this)).addParameter("certNumber", code).setListener(new HttpResponseListener() {
            // Both helpers ignore the dialog argument and simply reset the entered digits so the
            // user can type again.
            private void clearOnDismiss(DialogInterface dialog) {
                clearCodeInput();
            }

            private void clearOnCancel(DialogInterface dialog) {
                clearCodeInput();
            }

            @Override
            public void onFailure(HttpRequest req) {
                loadingDialog.hide();
                DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_failedq_req_verified_number));
            }

            @Override
            public void onSuccess(HttpRequest req, Object data) {
                try {
                    loadingDialog.hide();
                    JsonObject json = (JsonObject) data;
                    String result = json.get("result").getAsString();
                    if (result.equals("success")) {
                        // 발급된 인증번호로 사용자의 등록이 완료되었습니다
                        certNumber = code;

                        ReceiverMainActivity.startReceiverMainService(context);

                        DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_verified_number));
                    } else if (result.equals("empty")) {
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_not_correct_receiver_account));
                    } else if (result.equals("duplicateReceiverDevice")) {
                        // Only the device id from extras is put into the message before it goes to
                        // insertReceiverDevice. That method returns true only when it inserts a
                        // brand-new row; then the screen is closed with onBackPressed.
                        JsonObject extras = json.get("extras").getAsJsonObject();
                        ApprovedMessage message = new ApprovedMessage();
                        message.setDeviceId(extras.get("deviceId").getAsString());
                        if (!insertReceiverDevice(message)) {
                            DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_already_register_user));
                        } else {
                            onBackPressed();
                        }
                    } else if (result.equals("invalidCertNumber")) {
                        // Dismissing or cancelling this dialog empties the six views; the other
                        // failure results leave the entered digits in place.
                        AlertDialog dialog = new Builder(context).setMessage(StringRes.src_a_rcn_not_corect_number).setPositiveButton(android.R.string.ok, null).setOnDismissListener(dialogInterface -> clearOnDismiss(dialogInterface)).setOnCancelListener(dialogInterface -> clearOnCancel(dialogInterface)).create();
                        DialogUtils.show(context, dialog);
                    } else if (result.equals("expiredSession")) {
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_expired_login_Session));
                    } else {
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_failedq_req_verified_number));
                    }
                } catch (Exception e) {
                    log.error("", e);
                    onFailure(req);
                }
            }
        }).execute(this);
    }

    /**
     * Shown once a receiver has approved the issued number. The dialog holds an EditText whose
     * hint is "name(model)", so name A and model X1 give "A(X1)". The same title and message are
     * also posted as notification 10006, and dismissing the dialog cancels that notification by
     * the same id.
     */
    private void showVerificationCompleted(final ApprovedMessage approvedMessage) {
        DialogUtils.CustomDialogBuilder customAlertDialogBuilder = DialogUtils.getCustomAlertDialogBuilder(this);
        final EditText editText = new EditText(this);
        String hint = approvedMessage.getName() + "(" + approvedMessage.getModel() + ")";
        editText.setSingleLine();
        editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.setHint(hint);
        // Starts empty so only the hint shows. Pressing OK with nothing typed sends no nickname
        // request.
        editText.setText(null);
        customAlertDialogBuilder.layout.addView(editText);
        // show the dialog
        final String title = getString(StringRes.src_a_rcn_verification_completed);
        final Spanned message = Html.fromHtml(getString(StringRes.src_a_rcn_completed_add_user, approvedMessage.getName(), approvedMessage.getCertNumber(), approvedMessage.getModel(), approvedMessage.getOs()));
        DialogUtils.show(this, customAlertDialogBuilder.builder.setCancelable(false).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nickName = editText.getText().toString();
                // Text equal to the model name counts as no change, as does empty text. In both
                // cases only the end popup follows.
                if (!TextUtils.isEmpty(nickName) && !approvedMessage.getModel().equals(nickName)) {
                    requestNicknameUpdate(approvedMessage.getDeviceId(), nickName);
                }
                showApprovedEndPopup(approvedMessage);
            }
        }).setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notificationManager.cancel(10006);
            }
        }).create());

        String channelTitle = context.getString(StringRes.src_s_rm_channel_brodcast);
        String channelId = "notification.receiver.BRODCAST";

        // PendingIntent 설정, 알림 창에 클릭 시 액션 설정
        Intent intent = new Intent(this, app.getConfig().getUserInvitationActivity());
        // SINGLE_TOP delivers a tap to the running instance through onNewIntent when this activity
        // is already on top, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with the same target class is also used in seletedReceiver, so both
        // notifications resolve to one PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId).setSmallIcon(DrawableRes.icon_top_flat).setPriority(NotificationCompat.PRIORITY_HIGH).setContentTitle(title).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).setShowWhen(true).setDefaults(Notification.DEFAULT_ALL);
        NotificationUtils.notify(context, 10006, channelId, channelTitle, 4, 1, builder, new NotificationUtils.NotificationOptions.Builder().setIconColor(getResources().getColor(ColorRes.color_primary_dark)).build());
    }

    /**
     * Sends whatever has been entered; verifyCertNumber ignores it unless all six digits are
     * present.
     */
    private void verifyInputCode() {
        log.debug("valid invitation code >>>>> " + inputCode);
        // 받은 6자리의 인증번호가 올바른지를 판별한다.
        verifyCertNumber(inputCode);
    }

    /**
     * Resets the buffer and blanks all six views. It is called by the clear button, by the
     * invalid-code dialog's dismiss and cancel handlers, and by broadcastReceiverReload.
     */
    private void clearCodeInput() {
        inputCode = "";
        for (int i = 0; i < codeViews.length; i++) {
            codeViews[i].setText(null);
        }
    }

    /**
     * Handles the invitation code of an app link. Returns true when a code came and the device is not a receiver;
     * the code is then stored and the start-up activity has to be shown.
     */
    private boolean handleInvitationUri(Uri uri) {
        boolean callStartUp = false;
        if (uri != null) {
            // Only an "iv" value of exactly six characters is used; anything else leaves the
            // screen unchanged and returns false.
            String code = uri.getQueryParameter("iv");
            log.debug("data >> iv >> " + code);
            if (code != null && code.length() == 6) {
                callStartUp = !DeviceSession.isServiceTypeReceiver(this);
                if (callStartUp) {
                    PrefUtils.put(this, "redirectInvitationCode", code);
                } else {
                    // Replaces any digits already typed instead of appending to them. For "123456"
                    // the views show 1 to 6 in order, and verification starts at once without the
                    // keypad.
                    this.inputCode = code;
                    String temp = "";
                    for (int i = 0; i < code.length(); i++) {
                        Character string = code.charAt(i);
                        temp += string;
                        codeViews[i].setText(Character.toString(string));
                        log.debug(">>>>>>>>>>>>>>>> 초대코드 분리 " + codeViews[i].getText());
                    }
                    verifyInputCode();
                }
            }
        }
        // onNewIntent ignores this value, so redirecting to the start-up screen happens only
        // through begin().
        return callStartUp;
    }

    /**
     * Picks one of three paths. A friend found by name with state 3 is deleted and reinserted from
     * its own fields with this device's Build.MODEL. Otherwise, if no row has the message's device
     * id, a new row is inserted. If such a row exists, rows with that name are deleted and one is
     * reinserted. Only the new-row path can return true.
     */
    private boolean insertReceiverDevice(ApprovedMessage msg) {
        log.debug(">>>>>>>>>>>>>>>>> insertReceiverDevice " + msg.toString());
        FriendInfo existFriend = EmergencyDatabaseDao.getUserDataFromName(this, msg.getName());
        boolean isInsert = false;
        if ((existFriend != null) && (existFriend.getFriendState() == 3)) {
            log.debug(">>>>>>>>>>>>>>>>>>> friend name  existFriend insert  " + existFriend);
            existFriend.setFriendState(0);
            EmergencyDatabaseDao.deleteUserDataFromName(context, msg.getName());
            EmergencyDatabaseDao.insertReceiverDevice(context, existFriend.getDeviceId(), existFriend.getName(), existFriend.getNickname(), android.os.Build.MODEL, null);
            isInsert = false;

        } else {
            int overlapCount = EmergencyDatabaseDao.getReceiverDeviceCount(this, msg.getDeviceId());
            log.debug(">>>>>>>>>>>>>>>>>>> friend deviceId existFriend count " + overlapCount);
            if (overlapCount == 0) {
                // 새로운 friend를  Insert한다.
                long result = EmergencyDatabaseDao.insertReceiverDevice(this, msg.getDeviceId(), null, msg.getName(), msg.getModel(), null);

                // A positive result from the insert counts as success; zero or a negative value
                // returns false.
                isInsert = result > 0L;
            }else{
                EmergencyDatabaseDao.deleteUserDataFromName(context, msg.getName());
                EmergencyDatabaseDao.insertReceiverDevice(context, msg.getDeviceId(), msg.getName(), msg.getName(), android.os.Build.MODEL, null);
            }
        }
        // Turns the device count into a zero-based palette index: 3 devices choose the third
        // colour, and 0 devices stay at index 0. When the index reaches the palette size, no
        // marker colour is set.
        int count = EmergencyDatabaseDao.getReceiverDeviceCount(this);
        if (count > 0) {
            count = count - 1;
        }
        List<String> colorValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(ArrayResourceIds.newFriendDefaultMarkerColor)));
        if (count < colorValues.size()) {
            log.debug(">>>>>>>>>>>>>>>>>>>>> FriendAlarmMainActivity deviceCount :" + count + ",  setColor :" + colorValues.get(count));
            EmergencyDatabaseDao.setDBMarkerColor(this, Color.parseColor(colorValues.get(count)), msg.getName(), msg.getDeviceId());
        }
        return isInsert;
    }

    /**
     * Sets the forceReceiverDeviceListSync preference to true, then sends two in-process local
     * broadcasts: a device reload, and a list reload that carries msg when it is not null. The
     * entered code is cleared last.
     */
    private void broadcastReceiverReload(ApprovedMessage msg) {
        PrefUtils.put(context, "forceReceiverDeviceListSync", Boolean.TRUE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lanravex.android.emergency.ACTION_RECEIVER_DEVICE_RELOAD"));
        Intent intent = new Intent("com.lanravex.android.emergency.ACTION_RECEIVER_LIST_RELOAD");
        if (msg != null) {
            intent.putExtra("msg", msg);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        clearCodeInput();
    }

    /**
     * Treats "d" as delete: it drops the last digit and blanks that view, and does nothing when no
     * digits are entered. Any other key goes into the next free view; for example, "123" plus "4"
     * fills codeViews[3]. Keys beyond six are ignored, and the sixth digit hides the keypad and
     * starts verification.
     */
    private void handleKeyPress(String key) {
        log.debug("key press >> " + key);
        if (key.equals("d")) {
            if (!inputCode.isEmpty()) {
                int index = inputCode.length() - 1;
                inputCode = inputCode.substring(0, index);
                codeViews[index].setText(null);
            }
        } else {
            if (inputCode.length() < codeViews.length) {
                codeViews[inputCode.length()].setText(key);
                inputCode += key;
                if (inputCode.length() == codeViews.length) {
                    keyPad.hideSoftInput();
                    verifyInputCode();
                }
            }
        }
    }

    /**
     * Does the same as the inline Cancel handler of the generate path; the share dialog calls it
     * through a lambda. Both parameters go unused.
     */
    private void cancelCertNumber(DialogInterface dialog, int which) {
        handler.removeCallbacksAndMessages(null);
        requestDeleteCertNumber(certNumber);
        currentDialog = null;
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void begin() {
        // Handles an app link that launched the activity. When a redirect is needed, this screen
        // is finished so it does not stay under the start-up screen.
        Uri data = getIntent().getData();
        log.debug("data >>>>>>>>> " + data + ", extras : " + getIntent().getExtras() + ", " + getIntent().getStringExtra("friendAdd"));
        boolean callStartUp = handleInvitationUri(data);
        if (callStartUp) {
            Intent intent = new Intent(this, app.getConfig().getStartUpActivity());
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void create() {
        setContentView(LayoutRes.activity_user_invitation);
        // Fetched here because both dialog dismiss listeners cancel notifications through it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        log.debug(">>>>>>>>>>>>>> UserInvitationActivity start ");
        // Only the config target "gimcheon" gets the alternative status-bar colour.
        if (!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon"))
            getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorRes.color_primary_dark_user));
    }

    @Override
    public void destroy() {
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        // Only the two actions listed in register() arrive here.
        if (intent.getAction().equals("com.lanravex.android.emergency.ACTION_APPROVED_CERT_NUMBER")) {
            final ApprovedMessage msg = (ApprovedMessage) intent.getSerializableExtra("msg");
            log.debug(">>>>> ACTION_APPROVED_CERT_NUMBER " + msg.getDeviceId());
            // Acts only on the number this device issued and has not yet cleared; a null
            // certNumber never matches. The device is stored before the completion dialog appears.
            if (msg.getCertNumber().equals(certNumber)) {
                insertReceiverDevice(msg);
                showVerificationCompleted(msg);
            }
        } else if (intent.getAction().equals("com.lanravex.android.emergency.ACTION_SELETED_RECEIVER")) {
            final SelectedReceiverMessage msg = (SelectedReceiverMessage) intent.getSerializableExtra("msg");
            log.debug(">>>>> ACTION_SELETED_RECEIVER " + msg.toString());
            seletedReceiver(msg);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Repeats link handling when a SINGLE_TOP launch, such as a notification tap, reuses this
        // instance. Its return value is dropped, so no redirect happens from here.
        super.onNewIntent(intent);
        Uri data = intent.getData();
        log.debug("onN1ewIntent data >> " + data);
        handleInvitationUri(data);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Home closes the screen, and the item is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void pause() {
    }

    @Override
    protected void register() {
        // Every action added here needs a branch in handleBroadcastMessage, and the reverse also
        // holds.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanravex.android.emergency.ACTION_APPROVED_CERT_NUMBER");
        filter.addAction("com.lanravex.android.emergency.ACTION_SELETED_RECEIVER");
        registerPrivateBroadcastReceiver(filter);
    }

    @Override
    protected void resume() {
    }

    /**
     * Runs while a countdown dialog is open or when the message's number equals certNumber. It
     * shows a non-cancelable prompt whose Register button requests approval and whose No button
     * only closes the prompt. Notification 3 is posted with the same title and body.
     */
    public void seletedReceiver(final SelectedReceiverMessage message) {
        if (currentDialog != null || (certNumber != null && certNumber.equals(message.getCertNumber()))) {
            String title = getString(StringRes.src_f_urm_req_register_receiver);
            // The message's line number is used as a preference key, with "" as the default, to
            // fill the prompt.
            Spanned body = Html.fromHtml(getString(StringRes.src_f_urm_q_req_register_receiver, certNumber, PreferenceUtils.getString(message.getLineNumber(), ""), message.getName(), message.getOs(), message.getModel()));
            AlertDialog dialog = new Builder(this).setTitle(title).setMessage(body).setCancelable(false).setPositiveButton(StringRes.register, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestApprovedCertNumber(message);
                }
            }).setNegativeButton(android.R.string.no, null).setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    notificationManager.cancel(4);
                }
            }).create();

            DialogUtils.show(this, dialog);

            String channelTitle = context.getString(StringRes.src_s_rm_channel_brodcast);
            String channelId = "notification.receiver.BRODCAST";

            // PendingIntent 설정, 알림 창에 클릭 시 액션 설정
            Intent intent = new Intent(this, app.getConfig().getUserInvitationActivity());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId).setSmallIcon(DrawableRes.icon_top_flat).setPriority(NotificationCompat.PRIORITY_HIGH).setContentTitle(title).setContentText(body).setContentIntent(pendingIntent).setAutoCancel(true).setShowWhen(true).setDefaults(Notification.DEFAULT_ALL);

            NotificationUtils.notify(this, 3, channelId, channelTitle, 4, 1, builder, new NotificationUtils.NotificationOptions.Builder().setIconColor(getResources().getColor(ColorRes.color_primary_dark)).setEnableVibration(true).build());
        }
    }

    @SuppressLint("StringFormatInvalid")
    public void showShareReceiverAppDialog(final String certNumber) {
        // Opens the system share chooser with text holding the number twice and the server base
        // URL. The countdown dialog is then shown on top once the chooser returns.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(StringRes.src_f_um_empty_receiver_share_receiver_app_content, certNumber, certNumber, app.getConfig().getHttpUrl(this, "")));
        startActivity(Intent.createChooser(intent, getString(StringRes.src_f_um_empty_receiver_share_receiver_app_title)));

        final int largeFontColor = ContextCompat.getColor(context, ColorRes.color_primary_dark);
        String largeFontColorHex = ConversionUtils.toHexColor(largeFontColor);
        final TextView tvRemainTime = new TextView(context);

        // 제한시간관련하여 popup에 시간 나타내기
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout minButtonLayout = new LinearLayout(context);
        minButtonLayout.setGravity(Gravity.RIGHT);
        minButtonLayout.setPadding(0, ConversionUtils.dpToPx(context, 20), ConversionUtils.dpToPx(context, 30), 0);
        minButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvTitle = new TextView(context);
        minButtonLayout.addView(tvTitle);
        minButtonLayout.addView(tvRemainTime);
        tvTitle.setText(getString(StringRes.src_f_urm_remain_time) + "  ");
        tvRemainTime.setTypeface(Typeface.DEFAULT_BOLD);
        tvRemainTime.setTextColor(largeFontColor);
        // Reads the field, not the parameter; the only caller passes the field, so both hold the
        // same number. Grouping works as in the generate path.
        String txt_CertNumber = (this.certNumber.length() > 5) ? this.certNumber.substring(0, 3) + " " + this.certNumber.substring(3, 6) : this.certNumber;
        layout.addView(minButtonLayout);
        // The flags value 0 selects the legacy HTML parsing mode of Html.fromHtml.
        currentDialog = new Builder(context).setTitle(StringRes.src_f_urm_share_cert_number).setMessage(Html
                .fromHtml(getString(StringRes.src_f_urm_cert_number_auth_new, largeFontColorHex, txt_CertNumber), 0))
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> cancelCertNumber(dialog, which))
                .setView(layout).create();
        DialogUtils.show(context, currentDialog);

        // 시간 지속적으로 업데이트
        handler.post(new Runnable() {
            @Override
            public void run() {
                long limitTime = TimeUnit.MILLISECONDS.convert(10L, TimeUnit.MINUTES);
                long nowTime = SystemClock.elapsedRealtime() - certIssuedTime;
                long remainTime = limitTime - nowTime;
                tvRemainTime.setText(DateUtils.getDurationTimeFormat(remainTime));
                if (remainTime <= 0) {
                    handler.removeCallbacksAndMessages(null);
                    requestDeleteCertNumber(UserInvitationActivity.this.certNumber);
                    currentDialog.dismiss();
                    currentDialog = null;
                    DialogUtils.showDialog(context, getString(StringRes.src_f_urm_expired_auth_time));
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    @Override
    protected void updateUi() {
        // Builds the screen after the layout is set: it creates the loading dialog that every
        // request shows, wires the keypad to handleKeyPress and binds the six digit views.
        getSupportActionBar().hide();
        loadingDialog = new LoadingDialog(this);
        keyPad = (NumberSoftKeyLinearLayout) findViewById(ViewIds.softkeyLayout);
        keyPad.setOnKeyPressListener(new NumberSoftKeyLinearLayout.KeyPressListener() {
            @Override
            public void onKeyPress(String key) {
                // Key presses that arrive while the activity is finishing are dropped, so no
                // verification request starts then.
                if (isFinishing())
                    return;
                handleKeyPress(key);
            }
        });

        codeViews[0] = (TextView) findViewById(ViewIds.code1);
        codeViews[1] = (TextView) findViewById(ViewIds.code2);
        codeViews[2] = (TextView) findViewById(ViewIds.code3);
        codeViews[3] = (TextView) findViewById(ViewIds.code4);
        codeViews[4] = (TextView) findViewById(ViewIds.code5);
        codeViews[5] = (TextView) findViewById(ViewIds.code6);
        for (TextView tv : codeViews) {
            tv.setOnClickListener(this);
        }

        generateButton = (ImageButton) findViewById(ViewIds.generateBtn);
        // Issues a number and shows it in a countdown dialog.
        generateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMode = false;
                requestRegisterCertNumber(false);
            }
        });

        clearButton = (ImageView) findViewById(ViewIds.clearBtn);
        // Only clears the typed digits; it does not touch an issued number or its countdown.
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMode = false;
                clearCodeInput();
            }
        });

        shareButton = (ImageButton) findViewById(ViewIds.shearBtn);
        // Issues a number and then opens the share chooser before the countdown dialog appears.
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMode = true;
                requestRegisterCertNumber(true);
            }
        });

        TextView bottomBackText = (TextView) findViewById(ViewIds.bottomBackText);
        bottomBackText.setPaintFlags(bottomBackText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Closes the screen directly, like the home button.
        bottomBackText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
