/*
 * Collects agreement to four required terms and an age confirmation, then passes the user's
 * account extras to a web identity-verification page. create binds the views and applies a darker
 * style when the configured target is "gimcheon". updateUi reads the account extras and wires the
 * checkbox and button listeners. The all-agree box and the four term boxes keep each other in step
 * through the isAllChecking flag and an isPressed check. Agreeing opens verification directly when
 * the age box is checked, or otherwise a guardian dialog that opens the under-14 path; an
 * END_VERIFICATION broadcast closes this screen.
 */
package com.lanravex.android.emergency.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.TermsDialogFragment;
import com.lanravex.android.emergency.activity.TermsViewActivity;
import com.lanravex.android.emergency.activity.WebViewActivity;

import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.GuardianDialogHelper;

public class TermsAgreementActivity extends BaseActivity implements View.OnClickListener, TermsDialogFragment.ResultListener {

    private CheckBox allAgreeCheckbox;
    private CheckBox serviceTermsCheckbox;
    private CheckBox privacyTermsCheckbox;
    private CheckBox locationTermsCheckbox;
    private CheckBox identityTermsCheckbox;
    private CheckBox ageCheckbox;

    private ImageView serviceTermsArrow;
    private ImageView privacyTermsArrow;
    private ImageView locationTermsArrow;
    private ImageView identityTermsArrow;

    private Button agreeButton;

    /**
     * True only while onAllAgreeChanged copies its state into the four term boxes, so their
     * handlers leave all-agree alone during that copy.
     */
    private boolean isAllChecking = false;

    /**
     * Read from the intent in updateUi and passed to WebViewActivity; when true, this screen
     * closes and the web page opens at once.
     */
    private boolean reVerification = false;

    /**
     * Account extras read from the intent in updateUi and forwarded unchanged to
     * WebViewActivity.start.
     */
    private String linkType;
    private String accountId;
    private String name;
    private String profileImagePath;
    private String email;
    private boolean isLeave;
    private boolean isEmpty;

    @Override
    protected void create() {
        setContentView(LayoutRes.activity_terms_agreement);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        allAgreeCheckbox = (CheckBox) findViewById(ViewIds.allAgreeCheckbox);
        serviceTermsCheckbox = (CheckBox) findViewById(ViewIds.serviceTermsCheckbox);
        privacyTermsCheckbox = (CheckBox) findViewById(ViewIds.privacyTermsCheckbox);
        locationTermsCheckbox = (CheckBox) findViewById(ViewIds.locationTermsCheckbox);
        identityTermsCheckbox = (CheckBox) findViewById(ViewIds.identityTermsCheckbox);
        ageCheckbox = (CheckBox) findViewById(ViewIds.ageCheckbox);

        serviceTermsArrow = (ImageView) findViewById(ViewIds.serviceTermsArrow);
        privacyTermsArrow = (ImageView) findViewById(ViewIds.privacyTermsArrow);
        locationTermsArrow = (ImageView) findViewById(ViewIds.locationTermsArrow);
        identityTermsArrow = (ImageView) findViewById(ViewIds.identityTermsArrow);

        agreeButton = (Button) findViewById(ViewIds.agreeButton);

        // The isEmpty check comes first, so a null target never reaches equals.
        if (!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorRes.color_primary_dark_user));
            agreeButton.setBackgroundResource(DrawableRes.permission_dart_check_btn);
            findViewById(ViewIds.ageCheckLayout).setBackgroundResource(DrawableRes.layout_background_terms_dark);
            findViewById(ViewIds.allAgreeLayout).setBackgroundResource(DrawableRes.layout_background_terms_dark);
        }
    }

    @Override
    protected void updateUi() {

        // The assignment inside the condition both stores the flag and tests it; a re-verification
        // request finishes this screen and opens the web page with isUnder14 false, and the method
        // still goes on to read extras and set listeners below.
        if (reVerification = getIntent().getBooleanExtra("reVerification", false)) {
            finish();
            startWebView(false);
        }

        linkType = getIntent().getStringExtra("linkType");
        accountId = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        profileImagePath = getIntent().getStringExtra("profileImagePath");
        email = getIntent().getStringExtra("email");
        isLeave = getIntent().getBooleanExtra("isLeave", false);
        isEmpty = getIntent().getBooleanExtra("isEmpty", false);

        allAgreeCheckbox.setOnCheckedChangeListener((button, isChecked) -> onAllAgreeChanged(button, isChecked));
        serviceTermsCheckbox.setOnCheckedChangeListener((button, isChecked) -> onServiceChanged(button, isChecked));
        privacyTermsCheckbox.setOnCheckedChangeListener((button, isChecked) -> onPrivacyChanged(button, isChecked));
        locationTermsCheckbox.setOnCheckedChangeListener((button, isChecked) -> onLocationChanged(button, isChecked));
        identityTermsCheckbox.setOnCheckedChangeListener((button, isChecked) -> onIdentityChanged(button, isChecked));

        // Each arrow opens its own terms text; onClick tells them apart by comparing view
        // references.
        serviceTermsArrow.setOnClickListener(this);
        privacyTermsArrow.setOnClickListener(this);
        locationTermsArrow.setOnClickListener(this);
        identityTermsArrow.setOnClickListener(this);

        agreeButton.setOnClickListener(view -> onAgreeClicked(view));
    }

    @Override
    protected void register() {
        // END_VERIFICATION is the only action registered here, and handleBroadcastMessage closes
        // this screen when it arrives.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("END_VERIFICATION");
        registerPrivateBroadcastReceiver(intentFilter);

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void pause() {

    }

    @Override
    public void destroy() {

    }

    @Override
    protected void begin() {

    }

    private void onAgreeClicked(View v) {
        // The four term boxes are checked first, so the age question is reached only after all of
        // them are agreed; the age box is not part of all-agree.
        if (!serviceTermsCheckbox.isChecked() || !privacyTermsCheckbox.isChecked() ||
                !locationTermsCheckbox.isChecked() || !identityTermsCheckbox.isChecked()) {
            // 하나라도 체크가 안되어 있다면 표시한다.
            Toast.makeText(this, "모든 필수 약관에 동의해주세요.", Toast.LENGTH_SHORT).show();
        } else if (!ageCheckbox.isChecked()) {
            // Under-14 path: the guardian dialog's action calls startIdVerification, which opens
            // the page with isUnder14 true.
            showGuardianDialog();
        } else {
            // Age confirmed, so verification opens with isUnder14 false.
            goToVerification();
        }
    }

    private void goToVerification() {
        startWebView(false);
    }

    private void showGuardianDialog() {
        GuardianDialogHelper.showGuardianDialogWithSelector(this, "법정대리인 동의", "14세 미만 아동은\n법정대리인의 본인인증이 필요합니다.", "법정대리인 인증하기", "닫기", () -> startIdVerification());
    }

    private void startIdVerification() {

        startWebView(true);
    }

    /**
     * Opens the identity-verification path through WebViewActivity, passing the under-14 choice,
     * the re-verification flag and every account extra read in updateUi.
     */
    private void startWebView(boolean isUnder14) {
        WebViewActivity.start(context, "/device/user/idv.do", isUnder14, reVerification, linkType, accountId, name, profileImagePath, email, isLeave, isEmpty);
    }

    /**
     * Only a real tap propagates: when a term handler unchecks all-agree from code, isPressed is
     * false, so the other terms keep their state. For example, unchecking privacy clears all-agree
     * while service, location and identity stay checked. Checking all four terms by hand does not
     * tick all-agree.
     */
    private void onAllAgreeChanged(CompoundButton button, boolean isChecked) {
        if (button.isPressed()) {
            isAllChecking = true; // all check flag
            serviceTermsCheckbox.setChecked(isChecked);
            privacyTermsCheckbox.setChecked(isChecked);
            locationTermsCheckbox.setChecked(isChecked);
            identityTermsCheckbox.setChecked(isChecked);
            isAllChecking = false;
        }
    }

    /**
     * A term box that becomes unchecked clears all-agree; checking a term never sets it. While
     * all-agree is copying its state, the flag makes this a no-op.
     */
    private void onServiceChanged(CompoundButton button, boolean isChecked) {
        if (isAllChecking) return;

        if (!isChecked) {
            allAgreeCheckbox.setChecked(false);
        }
    }

    /**
     * Same rule as onServiceChanged, applied to the privacy box.
     */
    private void onPrivacyChanged(CompoundButton button, boolean isChecked) {
        if (isAllChecking) return;

        if (!isChecked) {
            allAgreeCheckbox.setChecked(false);
        }
    }

    /**
     * Same rule as onServiceChanged, applied to the location box.
     */
    private void onLocationChanged(CompoundButton button, boolean isChecked) {
        if (isAllChecking) return;

        if (!isChecked) {
            allAgreeCheckbox.setChecked(false);
        }
    }

    /**
     * Same rule as onServiceChanged, applied to the identity box.
     */
    private void onIdentityChanged(CompoundButton button, boolean isChecked) {
        if (isAllChecking) return;

        if (!isChecked) {
            allAgreeCheckbox.setChecked(false);
        }
    }

    /**
     * The result reported back from the terms screen is not used, so the checkbox state stays as
     * the user left it.
     */
    @Override
    public void onResult(String tag, boolean result) {

    }

    @Override
    public void onClick(View v) {
        if (v == serviceTermsArrow) {
            // Passes a tag, the title, the bundled text path, the box's current checked state and
            // this activity as the result listener.
            TermsViewActivity.initialize("service", getString(StringRes.layout_a_ur_terms_service), "/res/text/ko/terms_service.txt", serviceTermsCheckbox.isChecked(), this);
        } else if (v == privacyTermsArrow) {
            TermsViewActivity.initialize("privacy", getString(StringRes.layout_a_ur_terms_privacy), "/res/text/ko/terms_privacy.txt", privacyTermsCheckbox.isChecked(), this);
        } else if (v == locationTermsArrow) {
            TermsViewActivity.initialize("location", getString(StringRes.layout_a_ur_terms_location), "/res/text/ko/terms_location.txt", locationTermsCheckbox.isChecked(), this);
        } else if (v == identityTermsArrow) {
            TermsViewActivity.initialize("identity", getString(StringRes.layout_a_ur_terms_identity), "/res/text/ko/terms_id.txt", identityTermsCheckbox.isChecked(), this);
        } else {
            v.getId();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        log.debug(">> handleMessage " + msg);
    }


    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        log.debug(">>>>>>>>>>>>>> Terms Activity handleBroadcastMessage " + intent.getAction());
        // Any other action is only logged above.
        if (intent.getAction().equals("END_VERIFICATION")) {
            finish();
        }
    }
}
