/*
 * Handles a shortcut launch without showing a screen of its own: begin reads the shortcut id from
 * the intent, acts on it, and then finishes on every path. For the two emergency-call ids, it
 * opens the configured startup activity when UserMainService is not running. Otherwise it either
 * broadcasts a local execute-emergency-call action or shows a non-cancelable dialog whose button
 * ends the process. All the other lifecycle hooks are empty.
 */
package com.lanravex.android.emergency.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.service.UserMainService;

import app.config.StringRes;
import app.config.StyleIds;

import app.model.FriendInfo;

import java.util.ArrayList;

import app.util.AppUtils;
import app.util.DialogUtils;

public class ShortCutActivity extends BaseActivity {

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    protected void create() {

    }

    @Override
    protected void begin() {

        handleShortcut();
    }

    @Override
    protected void updateUi() {

    }

    @Override
    public void destroy() {

    }

    @Override
    protected void register() {

    }

    @Override
    protected void pause() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    private void handleShortcut() {

        String id = getIntent().getStringExtra("id");
        log.debug("id  >> " + id);

        // A missing id, or any id other than the two below, skips straight to finish.
        if (id != null) {

            if (id.equals("emergencyCallPinShortcut") || id.equals("emergencyCallShortcut")) {

                // If UserMainService is not running, the configured startup activity is opened and
                // no call broadcast is sent.
                if (!AppUtils.isServiceRunning(this, UserMainService.class)) {

                    startActivity(new Intent(this, app.getConfig().getStartUpActivity()));
                } else {

                    // The call proceeds if the target equals gimcheon, or if
                    // getDBLogoutAndDeleteUser returns any non-zero value; a null target leaves
                    // only the database check.
                    if ((app.getConfig().getTarget() != null && app.getConfig().getTarget().equals("gimcheon"))
                            || EmergencyDatabaseDao.getDBLogoutAndDeleteUser(this) != 0) {

                        // The friend list is read only for logging and does not change which
                        // branch runs; an empty list logs nothing.
                        ArrayList<FriendInfo> friendList = EmergencyDatabaseDao.getAllFriendList(this, 1);
                        for (FriendInfo i : friendList) {
                            log.debug(">>>>>>>>>>>>>>>>>>> item count :" + friendList.size() + ", " + i.toString());
                        }
                        // The broadcast goes through LocalBroadcastManager, so only receivers
                        // registered in this process for that action string receive it.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL"));
                    } else {

                        showNoDestinationDialog();
                    }
                }
            }
        }


        // Reached on every path, so this activity never stays open after the shortcut is handled.
        finish();
    }

    private void showNoDestinationDialog() {

        log.debug(">>>>>>>>>>>>>>>>> 12 showDialog ");
        AlertDialog.Builder builder = new AlertDialog.Builder(this, StyleIds.AppTheme_ActivityAlertDialog);
        // Because the dialog is not cancelable, the positive button is the only way out, and it
        // kills the process by its own pid.
        builder.setCancelable(false)
                .setTitle(StringRes.src_s_um_failed_no_destination)
                .setMessage(StringRes.src_s_um_failed_no_destination_message)
                .setPositiveButton("종료", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Process.killProcess(Process.myPid());
                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        DialogUtils.showSystemError(context, alert);
        alert.show();
    }
}
