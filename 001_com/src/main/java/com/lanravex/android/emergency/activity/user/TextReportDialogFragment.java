/*
 * Presents a dialog in which the user writes a text report and sends it in one of three ways: to
 * the server as an emergency call, to a local service as an SMS broadcast, or to the device's
 * default SMS app. Callers supply receivers and a summary through setReceivers and setStrings
 * before the dialog is created, because onCreateDialog and the send button read them. When the
 * dialog shows and the SMS-permission resource flag is false, it broadcasts a location access
 * request tagged with a fresh session id and starts a 30 second timeout.
 * receiveLocationAccessResult later fills the message box only if that id matches. Static fields
 * hold the chosen recipients, the message and a send flag, which other code reads through static
 * getters.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.ColorRes;
import app.config.ConfigResourceIds;
import app.config.EmergencyApplication;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.BitUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.MapHelper;
import app.util.PreferenceUtils;
import app.util.UuidUtils;

import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.widget.LoadingDialog;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import app.util.SmsSplitter.GsmEncoding;
import app.util.SmsSplitter;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.log4j.Logger;

public class TextReportDialogFragment extends DialogFragment {
    /**
     * Used only for the delayed timeout message sent in onShow.
     */
    private final Handler handler = new ReportHandler(this);
    private boolean lengthLimitReached;
    private LoadingDialog loadingDialog;
    private EmergencyApplication appContext = null;
    private FragmentActivity activity = null;
    private Vibrator vibrator = null;
    private final Gson gson = new Gson();
    private TextView lengthText = null;
    private EditText messageEdit = null;
    private TextView receiversText = null;
    /**
     * Set through setReceivers, and null until then; the SMS paths check for null and show a toast
     * instead.
     */
    private List<UserReceiverManageFragment.BaseReceiverVo> receivers = null;
    /**
     * Shown in receiversText only under AppFreeMode.
     */
    private String summary;
    /**
     * Generated each time the dialog shows a location request, so a result carrying any other id
     * is rejected.
     */
    private String sessionId = null;
    private static final Logger LOG = Logger.getLogger(TextReportDialogFragment.class);
    /**
     * Static recipient string built on the SDK 31+ path, with line numbers joined by ";", and read
     * back through getSMSMember.
     */
    public static String mMember = "";
    /**
     * Trimmed message stored alongside mMember on the SDK 31+ path.
     */
    public static String mMessage;
    /**
     * Set to true on the SDK 31+ path before the emergency call broadcast; this dialog never
     * resets it.
     */
    public static boolean isSend = false;

    /**
     * Holds the fragment only through a WeakReference, so a pending delayed message does not keep
     * the fragment reachable after it is gone.
     */
    private static class ReportHandler extends Handler {
        private final WeakReference activityRef;

        private ReportHandler(TextReportDialogFragment textReportDialogFragment) {
            this.activityRef = new WeakReference(textReportDialogFragment);
        }

        // Message 1 is the timeout of the location access request.
        @Override
        public void handleMessage(Message message) {
            TextReportDialogFragment textReportDialogFragment = (TextReportDialogFragment) this.activityRef.get();
            // Drops the message if the fragment was collected, its activity is finishing, or the
            // message is not the timeout; on timeout only the loading dialog is hidden and the
            // text box is left unchanged.
            if (textReportDialogFragment == null || textReportDialogFragment.activity.isFinishing() || message.what != 1) {
                return;
            }
            textReportDialogFragment.loadingDialog.hide();
        }
    }

    /**
     * POSTs the user token parameters, the current MQTT connection state, callType "M" and the
     * message, with the listener running on the UI thread. A "success" result may first broadcast
     * a single location access request for the returned uid, then goes on to sendSmsReport.
     * "noDestination" shows a dialog whose wording depends on AppFreeMode. Any other result, or
     * any exception while reading the reply, goes to onFailure, which hides the loading dialog and
     * shows a send-failure dialog.
     */
    private void postEmergencyCall(final String message) {
        this.loadingDialog.show();
        new HttpRequest().setUrl(this.appContext.getConfig().getHttpUrl(this.activity, "/device/emergency/call.do")).setMethod(HttpRequestOptions.HttpMethod.POST).setResponseBody(HttpRequestOptions.ResponseType.GSON).setUseUiThread(true).addParameterMap(DeviceSession.getUserTokenParameterMap(this.activity)).addParameter("connected", String.valueOf(this.appContext.isMqttConnected())).addParameter("callType", "M").addParameter("callMessage", message).setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest httpRequest) {
                TextReportDialogFragment.this.loadingDialog.hide();
                DialogUtils.showDialog(TextReportDialogFragment.this.activity, TextReportDialogFragment.this.getString(StringRes.src_f_utrd_failed_send_text_report));
            }

            @Override
            public void onSuccess(HttpRequest httpRequest, Object obj) {
                TextReportDialogFragment.this.loadingDialog.hide();
                try {
                    JsonObject jsonObject = (JsonObject) obj;
                    String asString = jsonObject.get("result").getAsString();
                    if (asString.equals("success")) {
                        // A missing "extras" or "uid" key makes Gson's get return null, so the
                        // call throws and the catch treats the whole reply as a failure.
                        if (!jsonObject.get("extras").isJsonNull()) {
                            JsonObject asJsonObject = jsonObject.getAsJsonObject("extras");
                            if (!asJsonObject.get("uid").isJsonNull()) {
                                String asString2 = asJsonObject.get("uid").getAsString();
                                Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_BEGIN_SINGLE_LOCATION_ACCESS");
                                intent.putExtra("single", true);
                                intent.putExtra("uid", asString2);
                                LocalBroadcastManager.getInstance(TextReportDialogFragment.this.activity).sendBroadcast(intent);
                            }
                        }
                        // SMS delivery starts only after the server has accepted the call.
                        TextReportDialogFragment.this.sendSmsReport(message);
                    } else if (asString.equals("noDestination")) {
                        String string = TextReportDialogFragment.this.getString(StringRes.src_f_utrd_failed_no_destination);
                        if (BitUtils.bitwise(TextReportDialogFragment.this.appContext.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.AppFreeMode})) {
                            string = TextReportDialogFragment.this.getString(StringRes.src_f_utrd_failed_no_destination_only_receiver);
                        }
                        DialogUtils.showDialog(TextReportDialogFragment.this.activity, string);
                    } else {
                        TextReportDialogFragment.LOG.info("emergency call failed. >> " + asString);
                        onFailure(httpRequest);
                    }
                } catch (Exception e) {
                    TextReportDialogFragment.LOG.error("", e);
                    onFailure(httpRequest);
                }
            }
        }).execute(this.activity);
    }

    public static boolean isSendSMS() {
        return isSend;
    }

    /**
     * Tidies the recipient string before use: one leading comma is stripped, and the literal text
     * "null" counts as no recipients. For example, ",a;b" becomes the URI "smsto:a;b", while an
     * empty string gives a bare "smsto:", so the user picks recipients in the SMS app. If starting
     * the activity throws, for example because no app handles SENDTO, a toast says so. The finally
     * block dismisses the dialog either way.
     */
    private void openDefaultSmsApp(String member, String message) {
        try {
            if (member.startsWith(",")) {
                member = member.substring(1);
            }
            if (member.equals("null")) {
                member = "";
            }
            LOG.debug(">>>>>>>>>>>>>>>>>> sms send [" + member + "], " + message);
            Uri parse = TextUtils.isEmpty(member) ? Uri.parse("smsto:") : Uri.parse("smsto:" + member);
            Intent intent = new Intent("android.intent.action.SENDTO", parse);
            intent.putExtra("sms_body", message);
            startActivity(intent);
            DialogUtils.showToast(this.activity, getString(StringRes.src_f_utrd_press_send_btn_default_sms_app));
        } catch (Exception e) {
            LOG.error("send defulat sms app failed. : " + e.getMessage());
            DialogUtils.showToast(this.activity, getString(StringRes.src_f_utrd_press_not_installed_default_sms_app));
        } finally {
            dismiss();
        }
    }

    /**
     * Chooses the delivery route from the granted_send_sms_permission resource flag. When the flag
     * is false, the receivers' line numbers are joined with ";" (receivers A and B give "A;B") and
     * handed to the default SMS app, which dismisses the dialog itself. When the flag is true, the
     * message and numbers are broadcast to a local service and the dialog is dismissed.
     */
    private void sendSmsReport(String message) {
        if (!getResources().getBoolean(ConfigResourceIds.granted_send_sms_permission)) {
            List<UserReceiverManageFragment.BaseReceiverVo> list = this.receivers;
            // With no receivers, this branch shows a toast and returns without dismissing, so the
            // dialog stays open.
            if (list == null) {
                DialogUtils.showToast(this.activity, getString(StringRes.src_f_utrd_210113_21456), 80);
                return;
            }
            String str = "";
            for (UserReceiverManageFragment.BaseReceiverVo baseReceiverVo : list) {
                if (!str.isEmpty()) {
                    str = str + ";";
                }
                str = str + baseReceiverVo.getLineNumber();
            }
            openDefaultSmsApp(str, message);
            return;
        }
        if (this.receivers != null) {
            Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_TEXT_REPORT_SEND_SMS");
            intent.putExtra("message", message);
            // The array has one more slot than there are receivers. The last slot, and the slot of
            // any receiver whose line number is empty, stays null in the broadcast.
            String[] strArr2 = new String[this.receivers.size() + 1];
            for (int i = 0; i < this.receivers.size(); i++) {
                UserReceiverManageFragment.BaseReceiverVo baseReceiverVo2 = this.receivers.get(i);
                LOG.debug(">>>>>>>>>>>> 전화번호  : " + baseReceiverVo2.getLineNumber());
                if (!TextUtils.isEmpty(baseReceiverVo2.getLineNumber())) {
                    strArr2[i] = baseReceiverVo2.getLineNumber();
                }
            }
            intent.putExtra("lineNumbers", strArr2);
            LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
            dismiss();
            return;
        }
        // Receivers were never set, so the user is told and the dialog closes.
        DialogUtils.showToast(this.activity, getString(StringRes.src_f_utrd_210113_21456), 80);
        dismiss();
    }

    public static void setSendSMS(boolean issend) {
        isSend = issend;
    }

    /**
     * Builds the alert around the inflated report layout. The description text is chosen here:
     * under AppFreeMode it is replaced by a string formatted with the receiver count, so
     * setReceivers must already have been called. In that mode the summary is shown, and the
     * length counter becomes visible only when the SMS-permission flag is false.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        this.activity = activity;
        this.appContext = (EmergencyApplication) activity.getApplicationContext();
        setCancelable(true);
        this.vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
        this.loadingDialog = new LoadingDialog(this.activity);
        this.loadingDialog.setBackgroundColor(ContextCompat.getColor(this.activity, ColorRes.fragment_loading_progress_background));
        View inflate = this.activity.getLayoutInflater().inflate(LayoutRes.fragment_user_text_report, null);
        new LinearLayout(this.activity).setOrientation(LinearLayout.HORIZONTAL);
        this.messageEdit = inflate.findViewById(ViewIds.messageEdit);
        this.lengthText = inflate.findViewById(ViewIds.lengthText);
        this.receiversText = inflate.findViewById(ViewIds.receiversText);
        String str = getString(StringRes.src_f_utrd_write_report_desc) + getString(StringRes.src_f_utrd_receiver_alert_emergency_call);
        DialogUtils.CustomDialogBuilder customAlertDialogBuilder = DialogUtils.getCustomAlertDialogBuilder(this.activity);
        customAlertDialogBuilder.layout.setOrientation(LinearLayout.VERTICAL);
        if (BitUtils.bitwise(this.appContext.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.AppFreeMode})) {
            str = getString(StringRes.src_f_trd_sms_dialog_message, this.receivers.size());
            if (!getResources().getBoolean(ConfigResourceIds.granted_send_sms_permission)) {
                this.lengthText.setVisibility(View.VISIBLE);
            }
            this.receiversText.setVisibility(View.VISIBLE);
            this.receiversText.setText(this.summary);
        }
        customAlertDialogBuilder.layout.addView(inflate);
        // A null positive-button listener is passed so the AlertDialog does not dismiss itself on
        // click; the real handler is attached in onShow, once getButton can return the button.
        final AlertDialog create = customAlertDialogBuilder.builder.setCancelable(false).setTitle(StringRes.src_f_utrd_text_report).setMessage(Html.fromHtml(str)).setPositiveButton(StringRes.send, null).setNegativeButton(android.R.string.cancel, null).create();
        create.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The location request is made only when the SMS-permission flag is false. The
                // loading dialog stays up until a result arrives or the 30000 ms timeout (message
                // 1) hides it.
                if (!TextReportDialogFragment.this.getResources().getBoolean(ConfigResourceIds.granted_send_sms_permission)) {
                    TextReportDialogFragment.this.sessionId = UuidUtils.getRandUUID();
                    TextReportDialogFragment.this.loadingDialog.show(null, TextReportDialogFragment.this.getString(StringRes.src_f_utrd_req_location_access));
                    Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS");
                    intent.putExtra("sessionId", TextReportDialogFragment.this.sessionId);
                    LocalBroadcastManager.getInstance(TextReportDialogFragment.this.activity).sendBroadcast(intent);
                    TextReportDialogFragment.this.handler.sendEmptyMessageDelayed(1, 30000L);
                }
                // -1 is DialogInterface.BUTTON_POSITIVE; the button stays disabled until the text
                // box has at least one character.
                final Button button = create.getButton(-1);
                button.setEnabled(false);
                TextReportDialogFragment.this.messageEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        button.setEnabled(s.length() != 0);
                        // Visibility 0 is View.VISIBLE, so the limit is enforced only when the
                        // counter is shown. Text longer than the single-part limit for its
                        // detected encoding is cut back, e.g. with a limit of 160, 161 characters
                        // become 160 and the cursor moves to the end. Because setText fires this
                        // listener again, that second pass updates the counter to 0.
                        if (TextReportDialogFragment.this.lengthText.getVisibility() == 0) {
                            String obj = s.toString();
                            GsmEncoding gsmEncoding = SmsSplitter.getGsmEncoding(obj);
                            if (gsmEncoding.getMaxLengthSinglePart() < obj.length()) {
                                TextReportDialogFragment.this.messageEdit.setText(obj.substring(0, gsmEncoding.getMaxLengthSinglePart()));
                                TextReportDialogFragment.this.messageEdit.setSelection(gsmEncoding.getMaxLengthSinglePart());
                            } else {
                                TextReportDialogFragment.this.lengthText.setText(String.valueOf(gsmEncoding.getMaxLengthSinglePart() - obj.length()));
                                TextReportDialogFragment.this.lengthLimitReached = false;
                            }
                        }
                    }
                });
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text is trimmed, so whitespace alone passes the enabled-button check
                        // but still gets the "enter message" snackbar.
                        String trim = TextReportDialogFragment.this.messageEdit.getText().toString().trim();
                        if (trim.length() == 0) {
                            DialogUtils.showSnackbar(TextReportDialogFragment.this.messageEdit, TextReportDialogFragment.this.getString(StringRes.src_f_utrd_enter_message));
                        } else if (BitUtils.bitwise(TextReportDialogFragment.this.appContext.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.AppFreeMode})) {
                            TextReportDialogFragment.this.postEmergencyCall(trim);
                        } else if (Build.VERSION.SDK_INT >= 31) {
                            TextReportDialogFragment.setSendSMS(true);
                            TextReportDialogFragment.mMessage = trim;
                            TextReportDialogFragment.mMember = "";
                            for (UserReceiverManageFragment.BaseReceiverVo baseReceiverVo : TextReportDialogFragment.this.receivers) {
                                if (!TextReportDialogFragment.mMember.isEmpty()) {
                                    TextReportDialogFragment.mMember += ";";
                                }
                                TextReportDialogFragment.mMember += baseReceiverVo.getLineNumber();
                            }
                            Intent intent2 = new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL");
                            intent2.putExtra("callType", "M");
                            LocalBroadcastManager.getInstance(TextReportDialogFragment.this.activity).sendBroadcast(intent2);
                            TextReportDialogFragment.this.dismiss();
                        } else {
                            TextReportDialogFragment.this.postEmergencyCall(trim);
                        }
                    }
                });
            }
        });
        return create;
    }

    /**
     * Hides the loading dialog on every call, then ignores null arguments and any session id other
     * than the one issued in onShow, logging the mismatch. On a match, it replaces the text with
     * the default help text followed by "[g:address]" when the provider is 1, or "[n:address]"
     * otherwise. The address is the locale simple address passed through PreferenceUtils.getString
     * with an empty default. The cursor is then placed at the end.
     */
    public void receiveLocationAccessResult(String sessionId, LocationAccessResultMessage result) {
        this.loadingDialog.hide();
        if (sessionId == null || result == null) {
            return;
        }
        String str = this.sessionId;
        if (str == null || !str.equals(sessionId)) {
            LOG.warn("invalid sessionId. [req:" + this.sessionId + " / " + sessionId + "]");
            return;
        }
        String format = String.format("%s\n[%s:%s]\n", getString(StringRes.src_f_utrd_default_help_text), result.getProvider() == 1 ? "g" : "n", PreferenceUtils.getString(MapHelper.getLocaleSimpleAddress(result.getAddr()), ""));
        this.messageEdit.setText(format);
        this.messageEdit.setSelection(format.length());
    }

    /**
     * Must be called before the dialog is shown, since onCreateDialog and the send paths read this
     * list.
     */
    public void setReceivers(List<UserReceiverManageFragment.BaseReceiverVo> list) {
        this.receivers = list;
    }

    /**
     * Stores the text that receiversText shows under AppFreeMode.
     */
    public void setStrings(String str) {
        this.summary = str;
    }

    public static String getSMSMember() {
        return mMember;
    }

    public static String getSMSMessage() {
        return mMessage;
    }
}
