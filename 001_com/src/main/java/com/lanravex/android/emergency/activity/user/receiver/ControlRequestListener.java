/*
 * Handles the server's reply to a control-mode request made from
 * ReceiverControlEmergencyCallActivity. Each "result" value leads either to starting control mode
 * or to a dialog explaining why it could not start. The activity and the two strings given at
 * construction are kept so that RetryClickListener can resend the same request and
 * NegativeClickListener can cancel it. Both callbacks hide the activity's loading dialog first.
 * Any exception while reading the JSON is logged and ends in the same dialog as a failed request.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import app.config.StringRes;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import app.util.DialogUtils;
import app.util.StringMasker;

class ControlRequestListener implements HttpRequestOptions.HttpResponseListener {
    final ReceiverControlEmergencyCallActivity activity;
    /**
     * Kept unchanged so a retry resends exactly the same pair of values.
     */
    final String first;
    final String second;

    ControlRequestListener(ReceiverControlEmergencyCallActivity activity, String apfd, String mfd) {
        this.activity = activity;
        this.first = apfd;
        this.second = mfd;
    }

    @Override
    public void onFailure(HttpRequest request) {
        ReceiverControlEmergencyCallActivity.getLoadingDialog(activity).hide();
        DialogUtils.showDialog(activity.context, activity.getString(StringRes.src_f_rmec_control_mode), activity.getString(StringRes.src_f_rmec_failed_start_control));
    }

    @Override
    public void onSuccess(HttpRequest request, Object response) {
        try {
            ReceiverControlEmergencyCallActivity.getLoadingDialog(activity).hide();

            JsonObject json = (JsonObject) response;

            // A missing "result" key makes get return null, so getAsString throws and the catch
            // below shows the generic failure dialog.
            String result = json.get("result").getAsString();

            if (result.equals("success")) {
                ReceiverControlEmergencyCallActivity.startControlMode(activity, this.first, this.second);
                return;
            }

            if (result.equals("disconnectedClient")) {
                // Only this case offers a retry: the positive button resends with the same two
                // values and the negative one cancels control mode. Because the dialog is not
                // cancelable, the user must pick one of the two.
                AlertDialog alertDialog = new AlertDialog.Builder(activity.context).setCancelable(false).setTitle(StringRes.src_f_rmec_control_mode).setMessage(StringRes.src_f_rmec_not_connected_server).setPositiveButton(StringRes.src_a_rcec_retry, new RetryClickListener(this)).setNegativeButton(android.R.string.cancel, new NegativeClickListener(this)).create();
                DialogUtils.show(activity.context, alertDialog);
                return;
            }

            if (result.equals("expiredSession")) {
                DialogUtils.showDialog(activity.context, activity.getString(StringRes.src_f_rmec_control_mode), activity.getString(StringRes.src_f_rmec_expired_session));
                return;
            }

            if (result.equals("alreadyProcStatus")) {
                JsonObject extras = json.get("extras").getAsJsonObject();
                String status = extras.get("status").getAsString();
                // The processing user's id is passed through StringMasker.left before it is placed
                // into either message.
                String procUserId = StringMasker.left(extras.get("procUserId").getAsString(), 2);
                if (status.equals("P")) {
                    DialogUtils.showDialog(activity.context, activity.getString(StringRes.src_f_rmec_control_mode), activity.getString(StringRes.src_f_rmec_status_is_process, procUserId));
                    return;
                }
                if (status.equals("C")) {
                    DialogUtils.showDialog(activity.context, activity.getString(StringRes.src_f_rmec_control_mode), activity.getString(StringRes.src_f_rmec_status_is_processed, procUserId));
                    return;
                }
                // A status other than "P" or "C" returns here without showing any dialog.
                return;
            }

            if (result.equals("unresolvedProcStatus")) {
                DialogUtils.showDialog(activity.context, activity.getString(StringRes.src_f_rmec_control_mode), activity.getString(StringRes.src_f_rmec_untreated_integrated));
                return;
            }

            if (result.equals("failure")) {
                DialogUtils.showDialog(activity.context, activity.getString(StringRes.src_f_rmec_control_mode), activity.getString(StringRes.src_f_rmec_failed_req));
                return;
            }

            if (result.equals("empty")) {
                DialogUtils.showDialog(activity.context, activity.getString(StringRes.src_f_rmec_control_mode), activity.getString(StringRes.src_f_rmec_no_dest));
                return;
            }

            if (result.equals("error")) {
                DialogUtils.showDialog(activity.context, activity.getString(StringRes.src_f_rmec_control_mode), activity.getString(StringRes.src_f_rmec_error));
                return;
            }

            // Result values not matched above get the same message as a transport failure.
            DialogUtils.showDialog(activity.context, activity.getString(StringRes.src_f_rmec_control_mode), activity.getString(StringRes.src_f_rmec_failed_start_control));

        } catch (Exception e) {
            activity.log.error("", e);
            // Parsing errors, such as a wrong response type or a missing "extras" field, are
            // reported through onFailure.
            onFailure(request);
        }
    }
}
