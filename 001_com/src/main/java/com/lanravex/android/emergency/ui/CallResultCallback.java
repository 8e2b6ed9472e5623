/*
 * Turns the server's reply to an emergency control request from CallEmergencyView into the next
 * step. On "success", CallEmergencyView begins the emergency session with the stored user and
 * device ids. The other known result codes show a dialog titled with the control-mode string.
 * Unknown codes, transport failures and any exception while reading the reply all hide the
 * progress dialog and show the failed-to-start message. The disconnected-client case offers a
 * retry through RetryClickListener, which sends a new device-status request.
 */
package com.lanravex.android.emergency.ui;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import app.config.StringRes;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import app.util.DialogUtils;
import app.util.StringMasker;

class CallResultCallback implements HttpRequestOptions.HttpResponseListener {

    final CallEmergencyView callEmergencyView;
    /**
     * Kept so the success path and RetryClickListener can repeat the request for the same user and
     * device.
     */
    final String userId, deviceId;

    CallResultCallback(CallEmergencyView callEmergencyView, String userId, String deviceId) {
        this.callEmergencyView = callEmergencyView;
        this.userId = userId;
        this.deviceId = deviceId;
    }

    @Override
    public void onFailure(HttpRequest httpRequest) {
        // The progress dialog is hidden first so the error dialog is not shown beneath it.
        // onSuccess may route here too, in which case hide runs a second time.
        CallEmergencyView.getProgressDialog(callEmergencyView).hide();

        DialogUtils.showDialog(CallEmergencyView.getContext2(callEmergencyView),
            CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_control_mode),
            CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_failed_start_control));
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, Object obj) {
        try {
            CallEmergencyView.getProgressDialog(callEmergencyView).hide();

            JsonObject jsonObject = (JsonObject) obj;
            // If "result" is missing or not a primitive string, this throws. The catch block then
            // turns the reply into a failure.
            String resultValue = jsonObject.get("result").getAsString();

            if (resultValue.equals("success")) { // 성공
                CallEmergencyView.accessRequestBeginEmergency(callEmergencyView, userId, deviceId);
            } else if (resultValue.equals("disconnectedClient")) { // 연결된 단말 확인 서버와 연결이 되지 않음
                // The dialog is not cancelable, so the user must choose between retrying and
                // cancelling.
                AlertDialog dialog = new AlertDialog.Builder(CallEmergencyView.getContext2(callEmergencyView))
                    .setCancelable(false)
                    .setTitle(StringRes.src_f_rmec_control_mode)
                    .setMessage(StringRes.src_f_rmec_not_connected_server)
                    .setPositiveButton(StringRes.src_a_rcec_retry, new RetryClickListener(this))
                    .setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
                    .create();
                DialogUtils.show(CallEmergencyView.getContext2(callEmergencyView), dialog);
            } else if (resultValue.equals("expiredSession")) { // 만료된 세션
                DialogUtils.showDialog(CallEmergencyView.getContext2(callEmergencyView),
                    CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_control_mode),
                    CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_expired_session));
            } else if (resultValue.equals("alreadyProcStatus")) { // 처리자가 있거나 처리가 완료됨
                // Both "extras" and its "status" and "procUserId" members must be present.
                // Otherwise the exception path reports a failure.
                JsonObject extras = jsonObject.get("extras").getAsJsonObject();
                String statusFlag = extras.get("status").getAsString();
                // The processing user's id is passed through StringMasker.left with a count of 2
                // before it is placed into the message.
                String procUserId = StringMasker.left(extras.get("procUserId").getAsString(), 2);
                String message;

                // The status flag is matched exactly. A status other than "P" or "C" shows no
                // dialog at all.
                if (statusFlag.equals("P")) { // 처리자가 있음
                    message = CallEmergencyView.getContext2(callEmergencyView).getString(StringRes.src_f_rmec_status_is_process, procUserId);

                    DialogUtils.showDialog(CallEmergencyView.getContext2(callEmergencyView),
                        CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_control_mode),
                        message);
                } else if (statusFlag.equals("C")) { // 처리가 완료됨
                    message = CallEmergencyView.getContext2(callEmergencyView).getString(StringRes.src_f_rmec_status_is_processed, procUserId);

                    DialogUtils.showDialog(CallEmergencyView.getContext2(callEmergencyView),
                        CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_control_mode),
                        message);
                }
            } else if (resultValue.equals("unresolvedProcStatus")) { // 처리 상태를 알 수 없음
                DialogUtils.showDialog(CallEmergencyView.getContext2(callEmergencyView),
                    CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_control_mode),
                    CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_untreated_integrated));
            } else if (resultValue.equals("failure")) { // 요청에 실패
                DialogUtils.showDialog(CallEmergencyView.getContext2(callEmergencyView),
                    CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_control_mode),
                    CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_failed_req));
            } else if (resultValue.equals("empty")) { // 대상 단말이 없음
                DialogUtils.showDialog(CallEmergencyView.getContext2(callEmergencyView),
                    CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_control_mode),
                    CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_no_dest));
            } else if (resultValue.equals("error")) {
                DialogUtils.showDialog(CallEmergencyView.getContext2(callEmergencyView),
                    CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_control_mode),
                    CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_error));
            } else {
                DialogUtils.showDialog(CallEmergencyView.getContext2(callEmergencyView),
                    CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_control_mode),
                    CallEmergencyView.getResStringOf(callEmergencyView, StringRes.src_f_rmec_failed_start_control));
            }
        } catch (Exception e) {
            // Parsing errors are logged and then handled exactly like a failed request.
            CallEmergencyView.getLogger().error("", e);
            onFailure(httpRequest);
        }
    }
}
