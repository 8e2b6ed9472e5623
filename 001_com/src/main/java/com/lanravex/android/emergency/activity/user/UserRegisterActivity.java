package com.lanravex.android.emergency.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.activity.BaseActivity;

import app.config.StringRes;
import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.util.DialogUtils;

/**
 * 사용자 가입: 아이디 가입 (Z) 이면 아이디와 비밀번호를, 구글 / 카카오 (G, K) 이면 받은 계정으로 가입하고 로그인 화면으로 돌아간다.
 */
public class UserRegisterActivity extends BaseActivity {

    private String linkType;
    private EditText idEdit;
    private EditText passwordEdit;
    private EditText nameEdit;

    @Override
    protected void create() {
        setContentView(R.layout.activity_user_register);
        linkType = getIntent().getStringExtra("linkType");
        if (linkType == null) {
            linkType = "Z";
        }
        getSupportActionBar().setTitle(StringRes.register);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void updateUi() {
        idEdit = findViewById(R.id.userRegisterIdEdit);
        passwordEdit = findViewById(R.id.userRegisterPasswordEdit);
        nameEdit = findViewById(R.id.userRegisterNameEdit);
        nameEdit.setText(getIntent().getStringExtra("name"));
        if (!linkType.equals("Z")) {
            // 구글 / 카카오 계정: 아이디는 계정 아이디, 비밀번호 없음
            idEdit.setText(getIntent().getStringExtra("id"));
            idEdit.setVisibility(View.GONE);
            passwordEdit.setVisibility(View.GONE);
        }
        findViewById(R.id.userRegisterBtn).setOnClickListener(v -> requestRegister());
    }

    private void requestRegister() {
        final String id = idEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name) || (linkType.equals("Z") && TextUtils.isEmpty(password))) {
            DialogUtils.showToast(this, getString(StringRes.src_a_ur_failed_register_user));
            return;
        }

        HttpRequest request = new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/user/register.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameter("linkType", linkType)
                .addParameter("id", id)
                .addParameter("name", name)
                .addParameter("os", "Android " + Build.VERSION.RELEASE)
                .addParameter("model", Build.MODEL);
        if (linkType.equals("Z")) {
            request.addParameter("password", password);
        }
        addIfPresent(request, "email", "email");
        addIfPresent(request, "dateOfBirth", "birthdate");
        addIfPresent(request, "sex", "gender");
        addIfPresent(request, "reqNo", "reqNo");
        addIfPresent(request, "deviceAccessToken", "deviceAccessToken");
        request.setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest request) {
                DialogUtils.showDialog(context, getString(StringRes.src_a_ur_failed_register_user));
            }

            @Override
            public void onSuccess(HttpRequest request, Object object) {
                String result = ((JsonObject) object).get("result").getAsString();
                if (result.equals("success")) {
                    Intent intent = new Intent(context, app.getUserLoginActivity());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("registerUserId", id);
                    intent.putExtra("linkType", linkType);
                    startActivity(intent);
                    finish();
                } else if (result.equals("duplicateId")) {
                    DialogUtils.showDialog(context, getString(StringRes.src_a_rr_already_register_id, id));
                } else {
                    onFailure(request);
                }
            }
        }).execute(this);
    }

    private void addIfPresent(HttpRequest request, String name, String extra) {
        String value = getIntent().getStringExtra(extra);
        if (value != null) {
            request.addParameter(name, value);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override protected void activityResult(int requestCode, int resultCode, Intent data) { }
    @Override protected void begin() { }
    @Override public void destroy() { }
    @Override protected void handleBroadcastMessage(Context context, Intent intent) { }
    @Override protected void handleMessage(Message msg) { }
    @Override protected void pause() { }
    @Override protected void register() { }
    @Override protected void resume() { }
}
