/*
 * Shows the outcome of an identity verification and sends the user onward from a single button.
 * create reads the result and the sign-up details from the launching intent into fields, then sets
 * the title, description, icon and button label. The button passes the result to
 * handleResultClick, which uses those fields either to broadcast the end of verification and open
 * registration, or to go back. Every click path ends by finishing this screen.
 */
package com.lanravex.android.emergency.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.ViewIds;

import com.lanravex.android.emergency.activity.BaseActivity;

import org.apache.log4j.Logger;

public class VerificationResultActivity extends BaseActivity {

    /**
     * Intent extra key for the outcome, whose value is compared against the two constants below.
     */
    public final static String EXTRA_RESULT = "result";
    public final static String EXTRA_RESULT_SUCCESS = "success";
    public final static String EXTRA_RESULT_FAIL = "fail";

    private static final Logger logger = Logger.getLogger(UserRegisterActivity.class);

    private String deviceAccessToken;
    private String requestNo;
    private String userName;
    private String birthDate;
    private String gender;
    private boolean isUnder14;
    private String linkType;
    private String userId;
    private String profileImagePath;
    private String email;
    private boolean isLeave;
    private boolean isEmpty;
    private boolean isReVerification;

    /**
     * On success, END_VERIFICATION goes out through the local broadcast manager before any
     * navigation, so receivers in this process hear of it first. Registration opens only on a
     * first-time verification, and a re-verification success simply closes this screen.
     */
    private void handleResultClick(String result, View view) {
        if (EXTRA_RESULT_SUCCESS.equals(result)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("END_VERIFICATION"));
            if (!isReVerification) {
                Intent intent = new Intent(this, UserRegisterActivity.class);
                intent.putExtra("deviceAccessToken", deviceAccessToken);
                intent.putExtra("reqNo", requestNo);
                intent.putExtra("name", userName);
                intent.putExtra("birthdate", birthDate);
                intent.putExtra("gender", gender);
                intent.putExtra("isUnder14", isUnder14);
                // Linked-account fields are forwarded only when a link type arrived. With a null
                // or empty linkType, UserRegisterActivity receives only the basic identity extras.
                if (!TextUtils.isEmpty(linkType)) {
                    intent.putExtra("linkType", linkType);
                    intent.putExtra("id", userId);
                    intent.putExtra("profileImagePath", profileImagePath);
                    intent.putExtra("email", email);
                    intent.putExtra("isLeave", isLeave);
                    intent.putExtra("isEmpty", isEmpty);
                }
                startActivity(intent);
            }
            // Finishing after startActivity means Back from registration skips this result screen.
            finish();
        } else {
            // A failed re-verification restarts at terms agreement with the reVerification flag
            // set. A failed first verification shows a short toast and closes, leaving whatever
            // screen lies beneath.
            if (isReVerification) {
                Intent intent = new Intent(this, TermsAgreementActivity.class);
                intent.putExtra("reVerification", true);
                startActivity(intent);
            } else {
                Toast.makeText(this, "이전 화면으로 돌아갑니다", Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    @Override
    protected void create() {
        setContentView(LayoutRes.activity_verification_result);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        Intent intent = getIntent();
        String result = intent.getStringExtra(EXTRA_RESULT);
        // A missing result extra is treated as failure, so success is shown only when the caller
        // passed it explicitly.
        if (result == null)
            result = EXTRA_RESULT_FAIL;

        this.deviceAccessToken = intent.getStringExtra("deviceAccessToken");
        this.requestNo = intent.getStringExtra("reqNo");
        this.userName = intent.getStringExtra("name");
        this.birthDate = intent.getStringExtra("birthdate");
        this.gender = intent.getStringExtra("gender");
        this.isUnder14 = intent.getBooleanExtra("isUnder14", false);
        this.isReVerification = intent.getBooleanExtra("isReVerification", false);

        // Linked-account extras are optional. Absent strings stay null and absent booleans default
        // to false.
        this.linkType = getIntent().getStringExtra("linkType");
        this.userId = getIntent().getStringExtra("id");
        this.profileImagePath = getIntent().getStringExtra("profileImagePath");
        this.email = getIntent().getStringExtra("email");
        this.isLeave = getIntent().getBooleanExtra("isLeave", false);
        this.isEmpty = getIntent().getBooleanExtra("isEmpty", false);

        TextView titleView = findViewById(ViewIds.titleText);
        TextView descView = findViewById(ViewIds.descText);
        ImageView resultImage = findViewById(ViewIds.resultImage);
        Button actionButton = findViewById(ViewIds.actionButton);

        // This check ignores case, so "SUCCESS" and "success" both get the success UI. In both
        // branches, isUnder14 selects the title wording.
        if (result.equalsIgnoreCase(EXTRA_RESULT_SUCCESS)) {
            if (isUnder14)
                titleView.setText("법정대리인 인증성공");
            else
                titleView.setText("본인인증 인증성공");
            descView.setText("다음버튼을 눌러서 회원가입을 진행해주세요.");
            resultImage.setImageResource(DrawableRes.verification_success_icon);

            actionButton.setText("다음");
        } else {
            if (isUnder14)
                titleView.setText("법정대리인 인증실패");
            else
                titleView.setText("본인인증 인증실패");
            descView.setText("돌아가기 버튼을 눌러서\n본인인증을 다시 진행해주세요.");
            resultImage.setImageResource(DrawableRes.verification_fail_icon);

            actionButton.setText("돌아가기");
        }

        // Copied into a local because result may be reassigned above, and the lambda can capture
        // only effectively final variables.
        final String finalResult = result;
        actionButton.setOnClickListener(v -> {
            handleResultClick(finalResult, v);
        });
    }

    /**
     * These BaseActivity hooks are overridden with empty bodies, because this screen does all its
     * work in create and on the button click.
     */
    @Override
    protected void register() {

    }

    @Override
    protected void begin() {

    }

    @Override
    public void destroy() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void pause() {

    }

    @Override
    protected void updateUi() {

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void handleMessage(Message msg) {
    }

}
