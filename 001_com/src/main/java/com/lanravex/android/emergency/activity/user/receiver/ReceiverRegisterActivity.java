/*
 * Runs the receiver sign-up screen. updateUi binds the views and wires the captcha reload, the
 * next button, the e-mail domain spinner and the four terms rows, then calls loadLinkedAccount to
 * prefill the form when the launching intent carries a linkType. submitRegistration validates the
 * form in a fixed order, checks the battery-optimization exemption and POSTs the form to
 * /device/receiver/register.do. The linkType field, "Z" by default, decides whether id format and
 * password are checked and whether a stored link token is sent. On success the id and link type go
 * back to the caller, and destroy keeps the downloaded profile image only then.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.TermsDialogFragment;
import com.lanravex.android.emergency.ui.ItemDividerView;
import com.google.gson.JsonObject;

import app.config.ArrayResourceIds;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.AppHelper;
import app.util.BitUtils;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.ImageUtil;
import app.util.PrefUtils;

import app.widget.LoadingDialog;
import app.http.HttpRequest;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * [수신자 등록] 화면
 */
public class ReceiverRegisterActivity extends BaseActivity implements View.OnClickListener, TermsDialogFragment.ResultListener {

    // 연결 계정
    private ItemDividerView linkItemView;
    /**
     * Label inside linkItemView; it is filled and shown only for the "K" link type.
     */
    private TextView linkText;

    // 프로파일 이미지
    private ImageView profileImage;

    // 타임아웃 책정
    private static final long timeoutMillis = TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES);

    // 연결계정타입
    private String linkType = "Z";

    // 아이디
    private ItemDividerView idItemView;
    /**
     * Id, password and confirmation inputs. For the "K" link type their rows are hidden and idEdit
     * is filled from the intent instead of by the user.
     */
    private EditText idEdit;
    private ItemDividerView passwordItemView;
    private EditText passwordEdit;
    private ItemDividerView passwordConfirmItemView;
    private EditText passwordConfirmEdit;

    // 캡챠
    private ImageView captchaImage;
    /**
     * Tapping this image calls requestCaptchaImage to fetch a new captcha.
     */
    private ImageView captchaReloadButton;
    /**
     * Captcha download still in flight, kept so that a newer request can cancel it and only the
     * latest image is shown.
     */
    private HttpRequest pendingCaptchaRequest;
    private EditText captchaEdit;

    // 이름
    private EditText nameEdit;

    // 이메일 입력값
    private Spinner emailSpinner;
    private EditText emailLocalEdit;    // email 입력 edit1
    private EditText emailDomainEdit;   // email 입력 edit2
    /**
     * True until the spinner's first onItemSelected callback. The listener swallows that callback
     * so the initial selection does not overwrite the domain field.
     */
    private boolean spinnerFirstSelection = true;

    // 약관
    private LinearLayout termsOfServiceLayout;
    /**
     * Rows that open the matching terms dialog through onClick; termsOfServiceLayout also anchors
     * the snackbar shown when terms are not accepted.
     */
    private LinearLayout termsOfPrivacyLayout;
    private LinearLayout termsOfLocationLayout;
    private LinearLayout termsOfPaymentLayout;
    /**
     * All four boxes must be checked before submitRegistration sends anything. onResult sets them
     * from the terms dialog, and updateUi pre-checks the payment box in free mode.
     */
    private CheckBox termsOfServiceCheckbox;
    private CheckBox termsOfPrivacyCheckbox;
    private CheckBox termsOfLocationCheckbox;
    private CheckBox paymentTermsCheckbox;

    // 버튼 "다음"
    private Button nextButton;

    /**
     * Shown just before the registration POST and hidden again in both the success and failure
     * branches of its listener.
     */
    private LoadingDialog progressDialog;
    /**
     * Set only when the server answers success; destroy deletes the saved profile image while this
     * is still false.
     */
    private boolean registered;

    /**
     * Bitmap decoded from the latest captcha response. It is recycled before a replacement is
     * decoded and again in destroy.
     */
    private Bitmap captchaBitmap;

    /**
     * profile 썸네일 이미지
     */
    private void showProfileThumbnail() {
        // Guards the callback from the profile download, which can arrive after the screen has
        // started finishing.
        if (isFinishing()) {
            return;
        }

        // 사용자 썸네일 설정
        AppHelper.setProfileThumbnailImage(this, profileImage);

        // show
        profileImage.setVisibility(View.VISIBLE);
    }

    /**
     * 수신자 등록 요청
     */
    private void submitRegistration() {
        // 아이디(필수)
        final String id = idEdit.getText().toString();
        // Checks run in this order and each failure returns early after focusing its field, so
        // only the first problem is reported.
        if (TextUtils.isEmpty(id)) {
            DialogUtils.showSnackbar(idEdit, getString(StringRes.src_a_rr_enter_id));
            idEdit.requestFocus();
            return;
        }

        // 자체계정일 경우
        if (linkType.equals("Z")) {
            // 아이디 길이 및 자모, 숫자 필터
            if (!Pattern.matches("[a-z]{1}[a-z0-9]{2,28}[a-z0-9]{1}", id)) {
                // Reached when the id fails the pattern, which needs 4 to 30 characters: a leading
                // lowercase letter, then lowercase letters or digits. "abc1" passes; "ab1" (too
                // short) and "1abc" (digit first) fail.
                DialogUtils.showDialog(this, getString(StringRes.src_a_rr_id_desc));
                idEdit.requestFocus();
                return;
            }
        }

        // 이름(필수)
        final String name = nameEdit.getText().toString();
        // The name is required for every link type, including prefilled linked accounts.
        if (TextUtils.isEmpty(name)) {
            DialogUtils.showSnackbar(nameEdit, getString(StringRes.src_a_rr_enter_name));
            nameEdit.requestFocus();
            return;
        }

        // 비밀번호(필수) - 자체계정일 경우
        String password = null;
        // Password fields are read only for the "Z" link type; for any other type password stays
        // null and is added to the request that way.
        if (linkType.equals("Z")) {
            password = passwordEdit.getText().toString();
            if (TextUtils.isEmpty(password)) {
                DialogUtils.showSnackbar(passwordEdit, getString(StringRes.src_a_rr_enter_password));
                passwordEdit.requestFocus();
                return;
            }

            // 비밀번호 정규식 패턴 검증
            if (!Pattern.matches("^.*(?=.{8,30})(?=.*[0-9])(?=.*[a-zA-Z])(?=.*[!@#$%^&*()_+\\-=\\[\\]{};':\"\\|,.<>\\/?]).*$", password)) {
                // Reached when the password fails the pattern, which needs at least eight
                // characters with a digit, an ASCII letter and one of the listed symbols.
                // "abc123!x" passes; "abcdefgh" fails for lacking a digit and a symbol.
                DialogUtils.showDialog(this, getString(StringRes.src_a_ur_password_required_rules_not_correct));
                passwordEdit.requestFocus();
                return;
            }

            // 비밀번호 확인(필수) - 자체계정일 경우
            String passwordConfirm = passwordConfirmEdit.getText().toString();
            // The confirmation is checked for emptiness first, then compared with the password.
            if (TextUtils.isEmpty(passwordConfirm)) {
                DialogUtils.showSnackbar(passwordConfirmEdit, getString(StringRes.src_a_rr_enter_confirm_password));
                passwordConfirmEdit.requestFocus();
                return;
            }

            // 비밀번호와 비밀번호 확인 비교(일치 여부)
            if (!password.equals(passwordConfirm)) {
                DialogUtils.showSnackbar(passwordConfirmEdit, getString(StringRes.src_a_rr_not_match_confirm_password));
                passwordConfirmEdit.requestFocus();
                return;
            }
        }

        // 이메일(필수)
        String email1 = emailLocalEdit.getText().toString();
        String email2 = emailDomainEdit.getText().toString();
        // Both halves are required. The spinner writes only the domain half, so the local part
        // comes from typing or from the linked-account prefill.
        if (TextUtils.isEmpty(email1) || TextUtils.isEmpty(email2)) {
            DialogUtils.showSnackbar(emailLocalEdit, getString(StringRes.src_a_rr_enter_email_address));
            emailLocalEdit.requestFocus();
            return;
        }

        // 이메일 체크
        final String email = email1 + "@" + email2;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            DialogUtils.showSnackbar(emailLocalEdit, getString(StringRes.src_a_rr_invalid_email_address));
            emailLocalEdit.requestFocus();
            return;
        }

        // Every terms box must be checked. In free mode updateUi has already checked the hidden
        // payment box, so that box does not block here.
        if (!termsOfServiceCheckbox.isChecked() || !termsOfPrivacyCheckbox.isChecked() || !termsOfLocationCheckbox.isChecked()
            || !paymentTermsCheckbox.isChecked()) {
            DialogUtils.showSnackbar(termsOfServiceLayout, getString(StringRes.src_f_ur_not_accept_terms_cannot_register));
            return;
        }

        // 배터리 최적화 확인
        if (!DeviceUtils.checkAndRedirectIgnoringBatteryOptimizations(this, getPackageName(), 1)) {
            // Registration stops here when the exemption check returns false. Request code 1 is
            // the one activityResult waits for before calling submitRegistration again, which
            // reruns all the validation above.
            return;
        }

        // os
        final String os = "Android " + Build.VERSION.RELEASE;

        // model
        final String model = Build.MODEL;

        // progress
        progressDialog.show();

        // "수신자 등록 요청" HTTP request
        final HttpRequest request = new HttpRequest()
            .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/register.do"))
            .setMethod(HttpMethod.POST)
            .setResponseBody(ResponseType.GSON)
            .setUseUiThread(true)
            .addParameter("linkType", linkType)
            .addParameter("id", id)
            .addParameter("name", name)
            .addParameter("password", password)
            .addParameter("email", email)
            .addParameter("captchaAnswer", captchaEdit.getText().toString())
            .addParameter("os", os)
            .addParameter("model", model)
            .setListener(new HttpResponseListener() {
                @Override
                public void onSuccess(HttpRequest request, Object data) {
                    // Any exception here, such as a missing "result" member or data that is not a
                    // JsonObject, is logged and passed to onFailure. That hides the progress
                    // dialog and shows the generic failure message.
                    try {
                        // close
                        progressDialog.hide();

                        JsonObject result = (JsonObject) data;
                        String resultValue = result.get("result").getAsString();
                        // The "result" string picks the outcome: success, duplicateId or
                        // invalidCaptcha. Any other value is shown as a generic failure.
                        if (resultValue.equals("success")) {
                            // 연결계정타입 저장
                            PrefUtils.put(context, "linkType", linkType);

                            // 등록완료
                            registered = true;

                            // The activity finishes only when this dialog is dismissed, and it
                            // returns RESULT_OK with the registered id and link type in the result
                            // intent.
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                .setMessage(StringRes.src_a_rr_completed_regist_receiver)
                                .setPositiveButton(android.R.string.ok, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        Intent data = new Intent();
                                        data.putExtra("registerUserId", id);
                                        data.putExtra("linkType", linkType);
                                        setResult(RESULT_OK, data);
                                        finish();
                                    }
                                }).create();
                            DialogUtils.show(context, dialog);
                        } else if (resultValue.equals("duplicateId")) { // 아이디 사용 여부
                            // The rejected id is put into the message, and the form is left as it
                            // is for correction.
                            DialogUtils.showDialog(context, getString(StringRes.src_a_rr_already_register_id, id));
                            idEdit.requestFocus();
                        } else if (resultValue.equals("invalidCaptcha")) { // 캡차값 옳바른지 검증
                            // A wrong captcha answer clears the field and loads a new image
                            // through requestCaptchaImage, which also cancels any download still
                            // pending.
                            DialogUtils.showDialog(context, getString(StringRes.not_match_captcha));
                            captchaEdit.setText(null);
                            captchaEdit.requestFocus();

                            // captcha reload
                            requestCaptchaImage();
                        } else {
                            DialogUtils.showDialog(context, getString(StringRes.src_a_rr_failed_register_receiver));
                        }
                    } catch (Exception ex) {
                        // print stack trace
                        log.error("", ex);

                        onFailure(request);
                    }
                }

                @Override
                public void onFailure(HttpRequest request) {
                    // close
                    progressDialog.hide();

                    // Network or server failure: the progress dialog is closed and the form stays
                    // filled so it can be resubmitted.
                    DialogUtils.showDialog(context, getString(StringRes.src_a_rr_failed_register_receiver));
                }
            });

            // 연동계정 타입이 자체 계정이 아닐때 요청
            if (!linkType.equals("Z")) {
                // 연동 토큰
                final String linkAuthToken = PrefUtils.get(this).getString("linkAuthToken", null);

                // extra 데이터 추가
                request.addParameter("linkAuthToken", linkAuthToken);
            }

            // Every parameter must be added before execute. The link token for non-"Z" types is
            // appended after setListener but still ahead of this call.
            request.execute(this);
    }

    /**
     * 카카오톡 연동계정 데이터 load
     */
    private void loadLinkedAccount() {
        // A missing extra leaves linkType at its default "Z", so the full form with id and
        // password stays visible.
        final String linkType = getIntent().getStringExtra("linkType");
        if (linkType == null) {
            return;
        }

        // The field is overwritten before the type is checked, so any non-null value, including an
        // unrecognised one, takes submitRegistration past the "Z"-only checks.
        this.linkType = linkType;

        if (linkType.equals("K")) {
            // Link type
            linkText.setText(getString(StringRes.src_a_rr_kakao_linked_accounts));

            // show
            linkItemView.setVisibility(View.VISIBLE);

            // hide (연동계정이므로)
            idItemView.setVisibility(View.GONE);
            // The id row is hidden, but idEdit still carries the intent's long "id" as text so the
            // empty-id check passes; 12345 becomes "12345", and a missing extra yields "0".
            idEdit.setText(String.valueOf(getIntent().getLongExtra("id", 0L)));

            // hide
            passwordItemView.setVisibility(View.GONE);
            passwordConfirmItemView.setVisibility(View.GONE);

            // 이름
            nameEdit.setText(getIntent().getStringExtra("name"));

            // 이메일
            final String email = getIntent().getStringExtra("email");
            if (email != null) {
                String[] emaila = email.split("@");
                if (emaila.length > 1) {
                    log.debug("emaila[1] = " + emaila[1]);

                    // local
                    emailLocalEdit.setText(emaila[0]);

                    // domain
                    emailDomainEdit.setText(emaila[1]);
                }
            }

            // 프로파일 이미지 썸네일 다운로드 후 보여주기
            final String profileImagePath = getIntent().getStringExtra("profileImagePath");
            // The downloaded bytes are saved through AppHelper before the thumbnail is shown. A
            // failed download is ignored and the image view stays hidden.
            if (profileImagePath != null) {
                // "프로파일 썸네일 데이터 요청" HTTP request
                final HttpRequest request = new HttpRequest()
                    .setUrl(profileImagePath)
                    .setMethod(HttpMethod.GET)
                    .setResponseBody(ResponseType.BINARY)
                    .setUseUiThread(true)
                    .setListener(new HttpResponseListener() {
                        @Override
                        public void onSuccess(HttpRequest request, Object data) {
                            byte[] bytes = (byte[]) data;

                            // save
                            AppHelper.saveProfileImage(context, 2, bytes);

                            // 썸네일 설정
                            showProfileThumbnail();
                        }

                        @Override
                        public void onFailure(HttpRequest request) {
                        }
                    });
                request.execute(this);
            }
        } else { // unknown
            // Any link type other than "K" only gets this dialog, and the form keeps its default
            // layout.
            DialogUtils.showDialog(this, getString(StringRes.src_a_rr_linked_accounts), getString(StringRes.src_a_rr_unknown_account_linked_type), 0, true);
        }
    }

    /**
     * [캡차 이미지] 데이터 요청
     */
    private void requestCaptchaImage() {
        // Clears the old image first so it is not shown while the new one loads. A request still
        // in flight is cancelled so its late answer cannot replace the newer image.
        captchaImage.setImageBitmap(null);

        if (pendingCaptchaRequest != null) {
            pendingCaptchaRequest.cancel();
            pendingCaptchaRequest = null;
        }

        pendingCaptchaRequest = new HttpRequest()
            .setUrl(app.getConfig().getHttpUrl(this, "/captcha/img"))
            .setMethod(HttpMethod.GET)
            .setResponseBody(ResponseType.BINARY)
            .setUseUiThread(true)
            .setListener(new HttpResponseListener() {
                @Override
                public void onSuccess(HttpRequest request, Object data) {
                    // Dropped when the activity is finishing, because destroy recycles
                    // captchaBitmap.
                    if (isFinishing()) {
                        return;
                    }

                    byte[] bytes = (byte[]) data;
                    log.debug("data >> " + bytes.length);

                    // old bitmap
                    if (captchaBitmap != null) {
                        // The previous bitmap is recycled and cleared before the new one is
                        // decoded and assigned.
                        captchaBitmap.recycle();
                        captchaBitmap = null;
                    }

                    // load
                    captchaBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    captchaImage.setImageBitmap(captchaBitmap);
                }

                // Only a dialog is shown, and the image view stays empty after the clear at the
                // start of requestCaptchaImage.
                @Override
                public void onFailure(HttpRequest request) {
                    // show
                    DialogUtils.showDialog(context, getString(StringRes.failed_get_captcha));
                }
            });
        pendingCaptchaRequest.execute(this);
    }

    @Override
    public void onClick(View v) {
        // A new dialog fragment is created per click. The tag given to initialize comes back in
        // onResult to choose the checkbox, and the box's current state is passed along with it.
        TermsDialogFragment f = new TermsDialogFragment();

        if (v.getId() == ViewIds.termsOfServiceLayout) {
            f.initialize("service", getString(StringRes.layout_a_ur_terms_service), "/res/text/terms_service.txt", termsOfServiceCheckbox.isChecked(), this);
        } else if (v.getId() == ViewIds.termsOfPrivacyLayout) {
            f.initialize("privacy", getString(StringRes.layout_a_ur_terms_privacy), "/res/text/terms_privacy.txt", termsOfPrivacyCheckbox.isChecked(), this);
        } else if (v.getId() == ViewIds.termsOfLocationLayout) {
            f.initialize("location", getString(StringRes.layout_a_ur_terms_location), "/res/text/terms_location.txt", termsOfLocationCheckbox.isChecked(), this);
        } else if (v.getId() == ViewIds.termsOfPaymentLayout) {
            f.initialize("payment", getString(StringRes.layout_a_ur_terms_payment), "/res/text/terms_payment.txt", paymentTermsCheckbox.isChecked(), this);
        }

        // show
        f.show(getSupportFragmentManager(), "register_terms_dialog_fragment");
    }

    @Override
    public void onResult(String tag, boolean isAgree) {
        // Maps the dialog's tag back to its checkbox; an unmatched tag changes nothing.
        if (tag.equals("service")) {
            // 체크 표시
            termsOfServiceCheckbox.setChecked(isAgree);
        } else if (tag.equals("privacy")) {
            // 체크 표시
            termsOfPrivacyCheckbox.setChecked(isAgree);
        } else if (tag.equals("location")) {
            // 체크 표시
            termsOfLocationCheckbox.setChecked(isAgree);
        } else if (tag.equals("payment")) {
            paymentTermsCheckbox.setChecked(isAgree);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes the screen, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one given in submitRegistration. The exemption is checked
        // again rather than trusting resultCode, and registration restarts from validation only
        // when the exemption is now in place.
        if (requestCode == 1) {
            // 배터리 최적화 확인 결과(1) 시 계속 수신자 등록을 진행
            if (!DeviceUtils.isIgnoringBatteryOptimizations(ReceiverRegisterActivity.this, getPackageName())) {
                // 배터리 최적화 예외가 설정되지 않은 경우
                DialogUtils.showDialog(this, getString(StringRes.src_a_rr_need_battery_optimization));
                return;
            }

            // 수신자 등록 요청
            submitRegistration();
        }
    }

    @Override
    protected void begin() {

    }

    @Override
    protected void create() {
        setContentView(LayoutRes.activity_receiver_register);
    }

    /**
     * Removes queued handler messages, recycles the captcha bitmap, drops the saved profile image
     * unless registration succeeded, and releases the profile view.
     */
    @Override
    public void destroy() {
        // 큐에 쌓인 모든 메시지를 삭제
        handler.removeCallbacksAndMessages(null);

        // old captcha bitmap
        if (captchaBitmap != null) {
            captchaBitmap.recycle();
            captchaBitmap = null;
        }

        // 수신자로 등록되지 못한 경우 -> 저장된 프로파일 삭제
        if (!registered) {
            // Uses the same second argument as the save in loadLinkedAccount, with null in place
            // of the bytes.
            AppHelper.saveProfileImage(this, 2, null);
        }

        // 콜백 이미지 뷰 해제
        ImageUtil.releaseCallbackImage(profileImage);
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void handleMessage(Message message) {

    }

    @Override
    protected void pause() {

    }

    @Override
    protected void register() {

    }

    @Override
    protected void resume() {

    }

    /**
     * Binds every view and listener first, then calls loadLinkedAccount last, because that method
     * writes into the edits and rows bound here.
     */
    @Override
    protected void updateUi() {
        // action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(StringRes.src_a_rr_register_receiver);

        // dialog
        progressDialog = new LoadingDialog(this);

        linkItemView = (ItemDividerView) findViewById(ViewIds.linkItemView);
        idItemView = (ItemDividerView) findViewById(ViewIds.idItemView);
        passwordItemView = (ItemDividerView) findViewById(ViewIds.passwordItemView);
        passwordConfirmItemView = (ItemDividerView) findViewById(ViewIds.passwordConfirmItemView);
        linkText = (TextView) findViewById(ViewIds.linkText);

        // profile
        profileImage = (ImageView) findViewById(ViewIds.profileImageView);

        idEdit = (EditText) findViewById(ViewIds.idEdit);
        passwordEdit = (EditText) findViewById(ViewIds.passwordEdit);
        passwordConfirmEdit = (EditText) findViewById(ViewIds.passwordConfirmEdit);

        // 캡차
        captchaImage = (ImageView) findViewById(ViewIds.captchaImage);
        captchaReloadButton = (ImageView) findViewById(ViewIds.captchaReloadBtn);
        // The reload button is the path that triggers requestCaptchaImage from the UI, besides the
        // invalidCaptcha answer.
        captchaReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCaptchaImage();
            }
        });

        // 캡챠 값
        captchaEdit = (EditText) findViewById(ViewIds.captchaEdit);

        // 이름
        nameEdit = (EditText) findViewById(ViewIds.nameEdit);

        // 다음
        nextButton = (Button) findViewById(ViewIds.nextBtn);
        // Each tap runs the full validation in submitRegistration; nothing disables the button
        // while a request is pending.
        nextButton.setEnabled(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });

        // 이메일
        emailSpinner = (Spinner) findViewById(ViewIds.emailSpinner);
        emailLocalEdit = (EditText) findViewById(ViewIds.email1Edit);
        emailDomainEdit = (EditText) findViewById(ViewIds.email2Edit);

        // 이메일 선택
        ArrayList<String> emails = new ArrayList<String>();
        // Spinner entries come from the emailAddressValues array resource, in resource order.
        Collections.addAll(emails, getResources().getStringArray(ArrayResourceIds.emailAddressValues));
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, emails);
        emailSpinner.setAdapter(adapter);
        emailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback, fired for the initial selection, only clears the flag. Later
                // picks at position 0 empty the domain field, and any other position copies the
                // chosen string into it.
                if (!spinnerFirstSelection) {
                    if (position == 0) {
                        emailDomainEdit.setText(null);
                    } else {
                        String item = (String) emailSpinner.getSelectedItem();
                        emailDomainEdit.setText(item);
                    }
                } else {
                    spinnerFirstSelection = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 이용약관
        termsOfServiceLayout = (LinearLayout) findViewById(ViewIds.termsOfServiceLayout);
        termsOfServiceCheckbox = (CheckBox) findViewById(ViewIds.termsOfServiceCheckbox);
        // Tapping a terms row opens its dialog through onClick; the cast below assumes the row's
        // first child is the TextView label to underline.
        termsOfServiceLayout.setOnClickListener(this);
        ((TextView) termsOfServiceLayout.getChildAt(0)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        // 개인정보처리방침
        termsOfPrivacyLayout = (LinearLayout) findViewById(ViewIds.termsOfPrivacyLayout);
        termsOfPrivacyCheckbox = (CheckBox) findViewById(ViewIds.termsOfPrivacyCheckbox);
        termsOfPrivacyLayout.setOnClickListener(this);
        ((TextView) termsOfPrivacyLayout.getChildAt(0)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        // 위치기반서비스이용동의
        termsOfLocationLayout = (LinearLayout) findViewById(ViewIds.termsOfLocationLayout);
        termsOfLocationCheckbox = (CheckBox) findViewById(ViewIds.termsOfLocationCheckbox);
        termsOfLocationLayout.setOnClickListener(this);
        ((TextView) termsOfLocationLayout.getChildAt(0)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        // 유료 결제 서비스 이용약관
        termsOfPaymentLayout = (LinearLayout) findViewById(ViewIds.termsOfPaymentLayout);
        paymentTermsCheckbox = (CheckBox) findViewById(ViewIds.termsOfPaymentCheckbox);
        // When the AppFreeMode flag is set in the configured feature flags, the payment box is
        // pre-checked and its row hidden, so the all-terms check in submitRegistration still
        // passes.
        if (BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.AppFreeMode})) {
            paymentTermsCheckbox.setChecked(true);
            termsOfPaymentLayout.setVisibility(View.GONE);
        }
        termsOfPaymentLayout.setOnClickListener(this);
        ((TextView) termsOfPaymentLayout.getChildAt(0)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        // 카카오톡 연결 계정 데이터 ui 적용
        loadLinkedAccount();
    }
}
