/*
 * Presents a location alarm as a dialog that can appear over the lock screen. create sets window
 * flags that wake and unlock the display, reads the title, message, location-access result, device
 * id and icon from the intent, and passes them to OnClickHandler, which builds and shows the
 * dialog. OK closes the activity; the neutral button opens the map viewer for that result and then
 * closes the activity.
 */
package com.lanravex.android.emergency.activity.friendalarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.WindowManager;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMapViewerActivity;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;

import app.config.MipmapResourceIds;
import app.config.StringRes;

public class LocationAlarmActivity extends BaseActivity {


    @Override
    protected void create() {
        // These flags let the window show over the lock screen, dismiss the keyguard, turn the
        // screen on and keep it on while the alarm is displayed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        String title = getIntent().getStringExtra("title");
        CharSequence message = getIntent().getCharSequenceExtra("message");
        // Cast from the serializable extra; it is null if the extra is absent and is handed on to
        // the map viewer unchanged.
        LocationAccessResultMessage msg = (LocationAccessResultMessage) getIntent().getSerializableExtra("msg");
        String deviceId = getIntent().getStringExtra("deviceId");
        // Falls back to the launcher icon when the sender supplies no icon.
        int icon = getIntent().getIntExtra("icon", MipmapResourceIds.ic_launcher);

        this.OnClickHandler(title, message, msg, deviceId, icon);
    }

    @Override
    protected void begin() {

    }

    @Override
    protected void pause() {

    }

    @Override
    protected void resume() {

    }

    @Override
    public void destroy() {

    }

    @Override
    protected void updateUi() {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void register() {

    }

    /**
     * me captures the activity because inside the anonymous listeners this refers to the listener,
     * and the map Intent needs the activity as its context.
     */
    public void OnClickHandler(String title, CharSequence message, LocationAccessResultMessage msg, String deviceId, int icon) {
        final LocationAlarmActivity me = this;
        // 經過 AlertDialog.Builder 這個 class 來建立 AlertDialog 的內容
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 設定 Alert Dialog 的標題
        // 設定 Alert Dialog 的內容
        builder.setTitle(title)
                .setMessage(message)
                .setIcon(icon);


        // OK only finishes the activity, which closes the dialog along with it.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

        });
        builder.setNeutralButton(StringRes.dialog_location_alarm_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // show map
                Intent intent = new Intent(me, ReceiverMapViewerActivity.class);
                // Forwards the result message and the friend's device id so the map viewer can
                // show that friend's location.
                intent.putExtra("message", msg);
                intent.putExtra("friendDeviceId", deviceId);
                // 10004 matches the notification that FriendAlarmReceiverMainActivity cancels for
                // its share-location tab.
                intent.putExtra("notificationId", 10004);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Finishing after startActivity removes the alarm screen so that back from the map
                // does not return to this dialog.
                finish();
            }

        });


        // 顯示結果
        AlertDialog about = builder.create();
        about.show();
    }
}
