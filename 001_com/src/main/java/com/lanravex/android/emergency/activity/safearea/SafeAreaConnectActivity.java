/*
 * Runs a six-digit-code handshake that marks a peer device as safe-area connected. The code owner
 * (isProtector false) shows a random code that renews every five minutes. The protector takes the
 * code from an incoming intent and echoes it back. Each step goes out as a local broadcast on
 * ACTION_SAFE_AREA_CONNECT carrying deviceId, senderDeviceId, code, stage and isProtector.
 * Incoming intents enter through onNewIntent, where handleConnectIntent picks a branch from the
 * received code and the role. On a match the owner stores the connection, sends stage 4 and
 * reports the pairing to the server.
 */
package com.lanravex.android.emergency.activity.safearea;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.IntroGuideActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.google.gson.JsonObject;

import app.config.ColorRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.LayoutRes;
import app.config.ViewIds;

import app.model.FriendInfo;

import app.widget.LoadingDialog;

import app.util.PrefUtils;
import app.util.DialogUtils;
import app.util.DeviceSession;
import app.util.DateUtils;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import java.security.SecureRandom;

public class SafeAreaConnectActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Registered in register(); handleBroadcastMessage only logs intents that arrive with this
     * action.
     */
    public static final String ACTION_SAFE_ZONE_CONNECT_RESULT = "com.lanravex.android.emergency.receiver.ACTION_SAFE_ZONE_CONNECT_RESULT";
    private SafeAreaConnectActivity activity;
    private LoadingDialog progressView;
    private TextView showText1;
    private TextView showText2;
    private CountDownTimer countDownTimer;
    private TextView countNumberView;

    /**
     * Role read from each intent's isProtector extra, which is false when absent, and reset to
     * false by the refresh button. It picks the branch in handleConnectIntent, decides whether the
     * countdown runs, and decides whether the count and refresh views are hidden.
     */
    private boolean isProtector = false;

    private String code = "0";
    private String deviceId;
    /**
     * Stage from the last intent, falling back to "1" when the intent has none; begin offers the
     * guide only at stage 1.
     */
    private String stage = "1";
    private String senderDeviceId;

    /**
     * Protector's echo (stage 3) sends the received code back with isProtector false, so the side
     * reading it takes the non-protector branches of handleConnectIntent and completes the pairing
     * when the codes are equal.
     */
    private void sendConnectReceiveBroadcast() {
        log.debug(">>>>>>>>>>> connectReceive");

        Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_SAFE_AREA_CONNECT");
        intent.putExtra("deviceId", this.deviceId);
        intent.putExtra("senderDeviceId", senderDeviceId);
        intent.putExtra("code", code);
        intent.putExtra("stage", "3");
        intent.putExtra("isProtector", false);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Owner's first step (stage 2) stores this device's own id as senderDeviceId and sets
     * isProtector true, so the side reading it takes the protector branch and adopts the code.
     */
    private void sendConnectSendBroadcast() {
        log.debug(">>>>>>>>>>> connectSend");
        this.senderDeviceId = DeviceSession.getDeviceId(activity);
        Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_SAFE_AREA_CONNECT");
        intent.putExtra("deviceId", this.deviceId);
        intent.putExtra("senderDeviceId", this.senderDeviceId);
        intent.putExtra("code", code);
        intent.putExtra("stage", "2");
        intent.putExtra("isProtector", true);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Stage 4 reverses the addressing: fields deviceId X and senderDeviceId Y go out as deviceId Y
     * and senderDeviceId X. requestPairedStatus then reports Y as paired.
     */
    private void sendStageFourBroadcast() {
        log.debug(">>>>>>>>>>> connectStage_four deviceId: " + this.senderDeviceId + ",senderDeviceId:  " + this.deviceId);
        Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_SAFE_AREA_CONNECT");
        intent.putExtra("deviceId", this.senderDeviceId);
        intent.putExtra("senderDeviceId", this.deviceId);
        intent.putExtra("code", code);
        intent.putExtra("stage", "4");
        intent.putExtra("isProtector", true);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        requestPairedStatus(senderDeviceId, true);
    }

    /**
     * Reads ids, role and stage from the intent, then compares the intent's code with the current
     * one. Empty code regenerates the code. Equal on the owner side completes the pairing.
     * Different on the protector side adopts the received code. Different on the owner side
     * reports a mismatch. Equal on the protector side closes the screen only at stage 4.
     */
    private void handleConnectIntent(Intent intent) {
        this.deviceId = intent.getStringExtra("deviceId");
        this.senderDeviceId = intent.getStringExtra("senderDeviceId");
        this.isProtector = intent.getBooleanExtra("isProtector", false);
        String receiverCode = intent.getStringExtra("code");
        stage = intent.getStringExtra("stage");
        if (TextUtils.isEmpty(stage)) {
            stage = "1";
        }
        log.debug(">>>>>>>>>>>>>> deviceId : " + this.deviceId
                + ", isProtector : " + this.isProtector
                + ", receiverCode: " + receiverCode
                + ",   code : " + code
                + ", senderDeviceId: " + senderDeviceId
                + ",stage " + stage);

        // An intent without a code, such as a plain launch, gives this device a fresh random code.
        if (TextUtils.isEmpty(receiverCode)) {
            setCode(null);

        } else if (this.code.equals(receiverCode) && !isProtector) {
            // The connection is stored against senderDeviceId, the device named in the echoed
            // message.
            EmergencyDatabaseDao.updateSafeAreaConnect(activity, senderDeviceId, true);
            sendStageFourBroadcast();
            showDialog(getString(StringRes.safe_area_connect_match_end));
        } else if (!this.code.equals(receiverCode) && isProtector) {
            // setCode also calls startConnectCount, which does nothing while isProtector is true,
            // so the protector shows no countdown.
            setCode(receiverCode);
            showText1.setText(getString(StringRes.safe_area_connect_code_receiver_msg1));
            showText2.setText(getString(StringRes.safe_area_connect_code_receiver_msg2));

        } else if (!this.code.equals(receiverCode) && !isProtector) {
            DialogUtils.showDialog(activity, getString(StringRes.safe_area_connect_not_match));
            // Later sends from this side are addressed to the device whose code did not match.
            this.deviceId = senderDeviceId;

        } else {
            // At any stage other than 4 an equal code leaves the screen open.
            if (stage.equals("4")) {
                showDialog(getString(StringRes.safe_area_connect_match_end));
            }
        }
    }

    /**
     * Posts deviceId, paired and DeviceSession's receiver token parameters to the paired endpoint
     * under the configured HTTP base URL. A "success" result is only logged.
     */
    private void requestPairedStatus(String deviceId, boolean paired) {
        log.debug(">>>>>>>>>>>>>>>>>>> requestSafeAreaConnectFaired " + deviceId + ", faired: " + paired);

        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/paired.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameter("deviceId", deviceId)
                .addParameter("paired", String.valueOf(paired))
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(activity))
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        try {
                            JsonObject r = (JsonObject) response;
                            String result = r.get("result").getAsString();
                            if (result.equals("success")) {

                                log.debug(">>>>>>>>>>>>>>>>>>> requestSafeAreaConnectFaired " + deviceId + ", faired: " + paired + ", r: " + r);

                            }

                        } catch (Exception e) {
                            log.error("", e);
                            // onFailure has an empty body, so an unreadable response leaves
                            // nothing but the log entry.
                            onFailure(request);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {

                    }
                })
                .execute(this);
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }


    @Override
    protected void begin() {
        // Passes the launching intent through the same path as later intents, so deviceId, role
        // and stage are set before the lookup below.
        onNewIntent(getIntent());

        FriendInfo friendInfo = new FriendInfo();
        friendInfo.setDeviceId(deviceId);
        FriendInfo dbConnect = EmergencyDatabaseDao.getDBUserDeviceIdByIphone(activity, friendInfo);
        log.debug(">>>>>>>>>>>> connect " + dbConnect.toString());
        if (!dbConnect.isSafeAreaConnect()) {
            if (stage.equals("1")) {
                // The preference defaults to true and is cleared before the guide starts, so the
                // guide opens at most once while it stays false.
                if (PrefUtils.get(activity).getBoolean("safeAreaConnectGuidShow", true)) {
                    PrefUtils.put(activity, "safeAreaConnectGuidShow", Boolean.FALSE);
                    Intent intent2 = new Intent(activity, IntroGuideActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.putExtra("safeAreaConnectGuide", true);
                    startActivity(intent2);
                }
            }
        }
    }

    /**
     * Finishes the activity three seconds after the call. The timer is not kept in countDownTimer,
     * so destroy does not cancel it.
     */
    public void closeCountDownTimer() {
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                finish();
            }
        }.start();
    }

    @Override
    protected void create() {
        if (app.getConfig().getTarget() != null) {
            setTheme(StyleIds.AppTheme);
            if (!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) {
                ColorDrawable colorDrawable = new ColorDrawable(getColor(ColorRes.color_primary_dark));
                getSupportActionBar().setBackgroundDrawable(colorDrawable);
            }
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(LayoutRes.activity_safe_area_connect);

        activity = this;
        // LoadingDialog 생성
        progressView = new LoadingDialog(activity);
        progressView.setBackgroundColor(ContextCompat.getColor(activity, ColorRes.fragment_loading_progress_background)); // 배경색 설정
        log.debug(">>>>>>>>>>>>>> SafeAreaConnectActivity create");

        stage = "1";
    }

    @Override
    public void destroy() {
        // Stops the five-minute timer so its onFinish cannot regenerate the code after the screen
        // is gone.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        log.debug(">>>>>>>>>>>>> inetne " + intent.getAction() + ", code: " + intent.getIntExtra("code", 0));
    }

    @Override
    protected void handleMessage(Message msg) {

    }


    @Override
    public void onClick(View v) {
        // The send button follows the role: the owner sends its own code (stage 2) and the
        // protector echoes the received one (stage 3).
        if (v.getId() == ViewIds.connect_send) {
            // send
            if (!isProtector) {
                sendConnectSendBroadcast();
            } else {
                sendConnectReceiveBroadcast();

            }

        } else if (v.getId() == ViewIds.connect_cancel) {
            // cancel
            setResult(RESULT_CANCELED);
            finish();

        } else if (v.getId() == ViewIds.connectTime_reflash) {

            // Refresh makes this device a code owner again and issues a new code, which also
            // restarts the five-minute countdown.
            isProtector = false;
            setCode(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log.debug(">>>>>> SafeAreaConnectActivity  onNewIntent : ");
        handleConnectIntent(intent);
        updateUi();
    }

    /**
     * Prefixes zeros up to length. For example, "42" with length 6 becomes "000042". Input of
     * length or more characters is returned as is.
     */
    public String padLeftZeros(String inputString, int length) {
        if (inputString.length() >= length) {
            return inputString;
        }
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length - inputString.length()) {
            sb.append('0');
        }
        sb.append(inputString);

        return sb.toString();
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SAFE_ZONE_CONNECT_RESULT);
        registerPrivateBroadcastReceiver(intentFilter);

    }

    @Override
    protected void resume() {

    }

    /**
     * Null or empty input builds a new random code, and any other value is used as given. Either
     * way the code is displayed and startConnectCount is called.
     */
    public void setCode(String code) {
        if (TextUtils.isEmpty(code)) {
            this.code = "";
            SecureRandom secureRandom = new SecureRandom();
            for (int i = 0; i < 6; i++) {
                // nextInt(10) gives a digit from 0 to 9. String appending keeps leading zeros, so
                // the draws 0,3,9,0,1,7 give "039017".
                int random = secureRandom.nextInt(10);

                this.code += random;
            }

            this.code = padLeftZeros(this.code, 6);
        } else {
            this.code = code;
        }

        TextView codeTextView = ((TextView) findViewById(ViewIds.connect_number));
        codeTextView.setText(String.valueOf(this.code));

        startConnectCount();

    }
    public void showDialog(String msg) {

        AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create();
        alertDialog.show();
    }

    /**
     * Owner only: cancels any tracked timer and starts a 300000 ms (five-minute) one that ticks
     * each second. When it runs out, the code is regenerated and a new countdown starts, so each
     * code lasts five minutes.
     */
    public void startConnectCount() {
        if (!isProtector) {
            if (this.countDownTimer != null) {
                this.countDownTimer.cancel();
            }
            countNumberView.setText("05:00");
            CountDownTimer countDownTimer2 = new CountDownTimer(300000, 1000) {
                @Override
                public void onTick(long j) {
                    String durationTimeFormat = DateUtils.getDurationTimeFormat(j);
                    getCountNumberView(activity).setText(getString(StringRes.src_f_urm_remain_time) + " " + durationTimeFormat);
                }

                @Override
                public void onFinish() {
                    getCountNumberView(activity).setText(getString(StringRes.src_f_urm_remain_time) +
                            " " + "00:00");
                    setCode(null);
                    // setCode(null) has already started a timer; this call cancels it and starts
                    // another, so one countdown stays tracked.
                    startConnectCount();
                }
            };
            countDownTimer2.start();
            this.countDownTimer = countDownTimer2;
        }
    }

    /**
     * Static accessor the timer callbacks use to reach countNumberView, which updateUi fills in.
     */
    static TextView getCountNumberView(SafeAreaConnectActivity activity){
        return activity.countNumberView;
    }

    @Override
    protected void updateUi() {
        Button sendBtn = ((Button) findViewById(ViewIds.connect_send));
        Button cancelBtn = ((Button) findViewById(ViewIds.connect_cancel));
        ImageButton refreshBtn = (ImageButton) findViewById(ViewIds.connectTime_reflash);

        sendBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        countNumberView = (TextView) findViewById(ViewIds.count_number);
        // A protector neither owns a code nor counts down, so its countdown and refresh controls
        // are hidden.
        if(isProtector){
            countNumberView.setVisibility(View.GONE);
            refreshBtn.setVisibility(View.GONE);
        }

        showText1 = (TextView) findViewById(ViewIds.show_text1);
        showText2 = (TextView) findViewById(ViewIds.show_text2);
    }
}
