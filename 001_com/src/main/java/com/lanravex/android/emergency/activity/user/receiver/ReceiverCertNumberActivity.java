/*
 * Lets the user add a receiver device by entering a six-character certificate number, checking it
 * with the server, and then waiting for an approval broadcast that carries the same number. The
 * text watcher enables the button only at exactly six characters. On a "success" reply,
 * verifyCertNumber stores the number in the certNumber field and starts the receiver main service.
 * handleBroadcastMessage later compares each approval's number with that field; on a match it
 * stores the device locally if absent, asks for a nickname, and broadcasts a device-list reload.
 * The approval appears both as a dialog and as notification 10006, which dismissing the dialog
 * cancels.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.google.gson.JsonObject;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.NotificationUtils;

import app.widget.LoadingDialog;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

/**
 * 인증번호로 수신 기기 추가
 */
public class ReceiverCertNumberActivity extends BaseActivity {

    /**
     * The intent for this action must carry a serializable ReceiverMessage.ApprovedMessage under
     * the "msg" extra.
     */
    public static final String ACTION_APPROVED_CERT_NUMBER = "com.lanravex.android.emergency.ACTION_APPROVED_CERT_NUMBER";

    private EditText certNumberField;
    private Button   validButton;

    /**
     * Null until the server accepts a number or setCertNumber is called, so approvals that arrive
     * before then cannot match.
     */
    private String           certNumber;
    private LoadingDialog    progressDialog;
    private NotificationManager notificationManager;

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        // do nothing
    }

    @Override
    protected void begin() {
        // do nothing
    }

    @Override
    protected void create() {
        // Only the layout is set here; views are looked up and wired in updateUi.
        setContentView(LayoutRes.activity_receiver_certnumber);
    }

    @Override
    public void destroy() {
        // do nothing
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_APPROVED_CERT_NUMBER)) {
            ReceiverMessage.ApprovedMessage msg = (ReceiverMessage.ApprovedMessage) intent.getSerializableExtra("msg");
            // Approvals for any number other than the one this screen verified are ignored.
            if (msg.getCertNumber().equals(certNumber)) {
                // The insert result is not checked, so the dialog and reload broadcast follow even
                // when the device id was already stored.
                registerReceiverDevice(msg);
                showApprovedDialog(msg);
                // Sent through LocalBroadcastManager, so only receivers registered inside this app
                // process get the reload request.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lanravex.android.emergency.ACTION_RECEIVER_DEVICE_RELOAD"));
            }
        }
    }

    @Override
    protected void handleMessage(Message message) {
        // do nothing
    }

    @Override
    public void onBackPressed() {
        String referer = getIntent().getStringExtra("referer");
        // Only when opened with referer "StartUp" does back open ReceiverMainActivity; otherwise
        // the screen just finishes.
        if (referer != null && referer.equals("StartUp")) {
            Intent intent = new Intent(this, ReceiverMainActivity.class);
            intent.putExtra("skipCertNumber", true);
            // A device-list sync is requested only when at least one receiver device is already
            // stored locally.
            if (EmergencyDatabaseDao.getReceiverDeviceCount(this) > 0)
                intent.putExtra("forceReceiverDeviceListSync", true);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like back, and the super call still runs afterwards.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void pause() {
        // do nothing
    }

    @Override
    protected void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_APPROVED_CERT_NUMBER);
        // Only the approval action is subscribed; matching intents reach handleBroadcastMessage.
        registerPrivateBroadcastReceiver(intentFilter);
    }

    @Override
    protected void resume() {
        // do nothing;
    }

    @Override
    protected void updateUi() {
        getSupportActionBar().setTitle(StringRes.src_a_rcn_add_user);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Kept so the approval dialog can cancel notification 10006 when it is dismissed.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        progressDialog = new LoadingDialog(this);

        certNumberField = findViewById(ViewIds.certNumberEdit);
        certNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Exactly six characters enables the button, so five or seven disables it.
                // validButton is assigned below, but the watcher only fires on later edits, when
                // it is already set.
                validButton.setEnabled((text.length() == 6));
            }
        });
        validButton = findViewById(ViewIds.validBtn);
        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCertNumber();
            }
        });
    }

    /**
     * Returns true only when no row exists for the device id and the insert reports a positive
     * result. An id that is already stored returns false without inserting anything.
     */
    private boolean registerReceiverDevice(ReceiverMessage.ApprovedMessage msg) {
        long count = EmergencyDatabaseDao.getReceiverDeviceCount(this, msg.getDeviceId());
        return (0 == count && EmergencyDatabaseDao.insertReceiverDevice(this, msg.getDeviceId(), null, msg.getName(), msg.getModel(), null) > 0);
    }

    /**
     * The local nickname is written only after the server answers "success", so the database
     * changes only once the server has accepted the name. Any other result, an error or a parse
     * failure shows the same failure dialog.
     */
    private void requestNicknameUpdate(final String deviceId, final String nickname) {
        progressDialog.show();
        new HttpRequest().setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/deviceNicknameUpdate.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
                .addParameter("deviceId", deviceId)
                .addParameter("nickname", nickname)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        progressDialog.hide();
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_failed_req_chage_nickname));
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        try {
                            progressDialog.hide();

                            JsonObject json = (JsonObject) response;
                            if (json.get("result").getAsString().equals("success")) {
                                EmergencyDatabaseDao.updateReceiverDeviceNickname(context, deviceId, nickname);
                                return;
                            }

                            DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_failed_req_chage_nickname));

                        } catch (Exception e) {
                            log.error("", e);
                            // Exceptions while reading the reply, such as a missing "result" key,
                            // are logged and shown as a failed request.
                            onFailure(request);
                        }
                    }
                })
                .execute(this);
    }

    private void verifyCertNumber() {
        final String certNumber = certNumberField.getText().toString();
        // Repeats the six-character rule so that calls through requestCertNumberVerification,
        // which bypass the button state, are guarded too.
        if (TextUtils.isEmpty(certNumber) || certNumber.length() != 6) return;

        progressDialog.show();

        new HttpRequest().setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/validCertNumber.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
                .addParameter("certNumber", certNumber)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        progressDialog.hide();
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_failedq_req_verified_number));
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        try {
                            progressDialog.hide();

                            JsonObject json = (JsonObject) response;

                            String result = json.get("result").getAsString();
                            if (result.equals("success")) {
                                // Uses the text captured when the request was sent, not the
                                // current field content. Storing it here is what lets a later
                                // approval broadcast match.
                                ReceiverCertNumberActivity.this.certNumber = certNumber;
                                ReceiverMainActivity.startReceiverMainService(context);
                                DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_verified_number));
                                return;
                            }

                            if (result.equals("empty")) {
                                DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_not_correct_receiver_account));
                                return;
                            }

                            // The server reports that the device already exists. Its id from
                            // "extras" is stored locally if missing, and the screen then closes as
                            // if back were pressed. If the id is already stored, the user is told
                            // instead.
                            if (result.equals("duplicateReceiverDevice")) {
                                JsonObject extras = json.get("extras").getAsJsonObject();
                                ReceiverMessage.ApprovedMessage msg = new ReceiverMessage.ApprovedMessage();
                                msg.setDeviceId(extras.get("deviceId").getAsString());
                                // Only the device id is set on this message, so no name or model
                                // is passed to the insert.
                                if (registerReceiverDevice(msg)) {
                                    onBackPressed();
                                    return;
                                }
                                DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_already_register_user));
                                return;
                            }

                            if (result.equals("invalidCertNumber")) {
                                DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_not_corect_number));
                                return;
                            }

                            if (result.equals("expiredSession")) {
                                DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_expired_login_Session));
                                return;
                            }

                            // Unrecognised result values get the same message as a transport
                            // failure.
                            DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_failedq_req_verified_number));

                        } catch (Exception e) {
                            log.error("", e);
                            onFailure(request);
                        }
                    }
                }).execute(this);
    }

    private void showApprovedDialog(final ReceiverMessage.ApprovedMessage msg) {
        // Clearing the field also disables the button through the text watcher, because the length
        // drops to zero.
        certNumberField.setText(null);

        DialogUtils.CustomDialogBuilder customAlertDialogBuilder = DialogUtils.getCustomAlertDialogBuilder(this);

        final EditText input = new EditText(this);

        // For example, name "A" and model "B" give "A(B)". It is shown only as a hint while the
        // actual text stays empty.
        String defaultNickname = msg.getName() + "(" + msg.getModel() + ")";

        input.setSingleLine();
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        input.setHint(defaultNickname);
        input.setText(null);

        customAlertDialogBuilder.layout.addView(input);

        String title = getString(StringRes.src_a_rcn_verification_completed);
        Spanned message = Html.fromHtml(getString(StringRes.src_a_rcn_completed_add_user, msg.getName(), msg.getCertNumber(), msg.getModel(), msg.getOs()));

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nickname = input.getText().toString();
                // Empty input keeps the server-side name and sends nothing. Text equal to the
                // model string alone is also not sent.
                if (!TextUtils.isEmpty(nickname) && !msg.getModel().equals(nickname))
                    requestNicknameUpdate(msg.getDeviceId(), nickname);
            }
        };

        DialogUtils.show(this, customAlertDialogBuilder.builder.setCancelable(false).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Cancels the notification posted below, which uses the same id 10006.
                notificationManager.cancel(10006);
            }
        }).create());

        String channelName = context.getString(StringRes.src_s_rm_channel_recv_base_message);
        // The channel id given here must match the one passed to NotificationUtils.notify below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification.receiver.BASE_MESSAGE")
                .setSmallIcon(DrawableRes.icon_top_flat)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setDefaults(Notification.DEFAULT_ALL);

        // The id 10006 must stay equal to the one cancelled in the dialog's onDismiss.
        NotificationUtils.notify(context, 10006, "notification.receiver.BASE_MESSAGE", channelName, NotificationManager.IMPORTANCE_DEFAULT, 0, builder, new NotificationUtils.NotificationOptions.Builder().build());
    }

    // static accessors to private members
    static NotificationManager getNotificationManager(ReceiverCertNumberActivity activity) {
        return activity.notificationManager;
    }

    static LoadingDialog getProgressDialog(ReceiverCertNumberActivity activity) {
        return activity.progressDialog;
    }

    static Button getValidButton(ReceiverCertNumberActivity activity) {
        return activity.validButton;
    }

    static void setCertNumber(ReceiverCertNumberActivity activity, String certNumber) {
        // Changing this value changes which approval broadcast handleBroadcastMessage will accept.
        activity.certNumber = certNumber;
    }

    static boolean registerDevice(ReceiverCertNumberActivity activity, ReceiverMessage.ApprovedMessage msg) {
        return activity.registerReceiverDevice(msg);
    }

    static void updateNickname(ReceiverCertNumberActivity activity, String deviceId, String nickname) {
        activity.requestNicknameUpdate(deviceId, nickname);
    }

    static void requestCertNumberVerification(ReceiverCertNumberActivity activity) {
        // Goes through the same length check as the button, so fewer or more than six characters
        // sends nothing.
        activity.verifyCertNumber();
    }
}
