/*
 * Runs an identity-verification page from the app's server in a WebView and turns the page's
 * JavaScript callbacks into a result screen. start() packs the caller's values into the Intent,
 * and create() reads them back and resolves the URL. It refuses any address whose scheme, host and
 * port differ from the server's, adds query parameters, and loads the page with a JsBridge exposed
 * as Android. When the page reports a result, the bridge opens VerificationResultActivity with
 * either the verified data plus the forwarded account values or a fail flag, and this screen
 * finishes. An END_VERIFICATION broadcast also closes it.
 */
package com.lanravex.android.emergency.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lanravex.android.emergency.activity.user.VerificationResultActivity;

import app.config.ColorRes;
import app.config.LayoutRes;
import app.config.ViewIds;
import app.util.DeviceSession;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    public static final String EXTRA_URL = "extra_url";
    protected final Logger webLogger = Logger.getLogger(WebViewActivity.class);
    private String url = "";
    private boolean under14;
    private boolean isReVerification = false; // 재검증 여부
    /**
     * Written by onScriptFormResult, which runs on the WebView's bridge thread rather than the UI
     * thread.
     */
    private String sessionId;

    // 추가정보
    private String linkType;
    private String accountId;
    private String name;
    private String profileImagePath;
    private String email;
    private boolean isLeave;
    private boolean isEmpty;

    private WebView webView;



    /**
     * Each extra key here must match the key read in create(); the account id goes under "id" and
     * ends up in accountId.
     */
    public static void start(Context context, String url, boolean under14, boolean isReVerification, String linkType, @Nullable String id
            , @Nullable String name, @Nullable String profileImagePath, @Nullable String email, boolean isLeave, boolean isEmpty){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra("isUnder14", under14);
        intent.putExtra("isReVerification", isReVerification);
        intent.putExtra("linkType", linkType);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("profileImagePath", profileImagePath);
        intent.putExtra("email", email);
        intent.putExtra("isLeave", isLeave);
        intent.putExtra("isEmpty", isEmpty);

        context.startActivity(intent);
    }
    @Override
    protected void create() {
        setContentView(LayoutRes.activity_webview_container);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // A missing extra counts as under 14, while re-verification, isLeave and isEmpty default
        // to false.
        under14 = getIntent().getBooleanExtra("isUnder14", true);
        isReVerification = getIntent().getBooleanExtra("isReVerification", false);
        url = getIntent().getStringExtra(EXTRA_URL);
        // 추가정보
        linkType = getIntent().getStringExtra("linkType");
        accountId = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        profileImagePath = getIntent().getStringExtra("profileImagePath");
        email = getIntent().getStringExtra("email");
        isLeave = getIntent().getBooleanExtra("isLeave", false);
        isEmpty = getIntent().getBooleanExtra("isEmpty", false);

        // The URL from the app config is checked against the server root from the same config; a
        // mismatch ends the activity before any WebView setup or page load.
        String httpUrl = app.getConfig().getHttpUrl(this, url);
        if (!isServerUrl(httpUrl)) {
            webLogger.error(" >>>>>>>>> unsupported url: " + httpUrl);
            finish();
            return;
        }

        // Re-verification adds the device id and token from the stored session to the query;
        // otherwise only the age flag is sent. For example, under14=false without re-verification
        // gives httpUrl + "?under14=false". The url field now holds this full address, which
        // onScriptFormResult later uses to look up cookies.
        if(isReVerification) {
            String deviceId = DeviceSession.getUserTokenParameterMap(this).get("deviceId");
            String token = DeviceSession.getUserTokenParameterMap(this).get("token");
            url = httpUrl + "?under14=" + under14 + "&deviceId=" + deviceId + "&token=" + token;
        } else {
            url = httpUrl + "?under14=" + under14;
        }

        webView = findViewById(ViewIds.webview);

        // JavaScript must stay on for the page to reach the bridge; file access is turned off,
        // while DOM storage, databases and pop-up windows are allowed.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Pages see this object as window.Android, and its annotated methods are called on a
        // WebView background thread, not the UI thread.
        webView.addJavascriptInterface(new JsBridge(), "Android");

        webView.loadUrl(url);

        String target = null;
        target =app.getConfig().getTarget();
        // The status bar colour changes only for the configured target "gimcheon"; other targets,
        // and an empty or null one, keep the default.
        if (!TextUtils.isEmpty(target)) {
            if (target.equals("gimcheon")) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorRes.color_primary_dark_user));
            }
        }

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void begin() {

    }

    @Override
    public void destroy() {
        // webView is null when create() returned early on an unsupported URL, hence the check.
        if(webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        String action = intent.getAction();

        // Matches the action registered in register(); any broadcast with that action closes the
        // screen.
        if (action.equals("END_VERIFICATION")) {
            finish();
        }
    }

    @Override
    protected void handleMessage(Message message) {

    }

    @Override
    protected void pause() {

    }

    @Override
    protected void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("END_VERIFICATION");
        registerPrivateBroadcastReceiver(filter);
    }
    @Override
    protected void resume() {

    }

    @Override
    protected void updateUi() {

    }
    /**
     * Its methods are reached from page JavaScript through the name registered in create().
     */
    public class JsBridge {


        /**
         * 본인인증 스크립트 처리 결과 콜백
         */
        @JavascriptInterface
        public void onScriptResult(final String data) {


            // WebView calls such as getUrl must be made on the UI thread, so the work is posted
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String urlInner = webView.getUrl();
                        // The result is ignored unless the page shown at that moment is still on
                        // the server's origin.
                        if (!isServerUrl(urlInner)) {
                            webLogger.error(" >>>>>>>>> unsupported url: " + urlInner);
                            return;
                        }
                        readSessionCookie(urlInner);

                        // A body that is not valid JSON throws here and is only logged below,
                        // which leaves the screen open. optString gives "" for a missing key, so a
                        // missing result takes the failure branch, and a success without cdata
                        // does nothing.
                        JSONObject jsonObject = new JSONObject(data);
                        String result = jsonObject.optString("result");

                        if (result.equals("success")) {
                            String deviceAccessToken = jsonObject.optString("deviceAccessToken");
                            String requestNo = jsonObject.optString("reqNo");
                            if (jsonObject.has("cdata")) {
                                JSONObject cdata = jsonObject.getJSONObject("cdata");
                                String name = cdata.optString("name");
                                String birthdate = cdata.optString("birthdate");
                                String gender = cdata.optString("gender");
                                showVerificationResult(deviceAccessToken, requestNo, name, birthdate, gender);
                            }
                        } else {
                            // 실패 처리
                            finish();
                            // finish only marks the activity to close, so starting the result
                            // screen right after it still works; the result screen gets only the
                            // fail flag.
                            Intent intent = new Intent(WebViewActivity.this, VerificationResultActivity.class);
                            intent.putExtra("result", "fail");
                            startActivity(intent);
                            webLogger.error(" >>>>>>>>> 본인인증 실패  result: ");
                        }


                    } catch (Exception e) {
                        webLogger.error("Error parsing JSON: " + e.getMessage(), e);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onScriptFormResult(final String data) {

                // Reads the JSESSIONID stored for the loaded page URL and sets it on the result
                // endpoint's URL, so the WebView sends the same session there.
                sessionId = readSessionCookie(url);

                // WebView 쿠키 매니저를 사용하여 쿠키 저장
                String cookieUrl = app.getConfig().getHttpUrl(context, "/device/user/idv/result.do");
                CookieManager cookieManager = CookieManager.getInstance();
                String jSessionId = "JSESSIONID=" + sessionId;
                cookieManager.setCookie(cookieUrl, jSessionId);


        }
    }

    private boolean isServerUrl(String target) {
        if (target == null) {
            return false;
        }
        Uri base = Uri.parse(app.getConfig().getHttpUrl(this, "/"));
        Uri uri = Uri.parse(target);
        return uri.getHost() != null
                && uri.getHost().equalsIgnoreCase(base.getHost())
                && uri.getScheme() != null
                && uri.getScheme().equalsIgnoreCase(base.getScheme())
                && uri.getPort() == base.getPort();
    }

    /**
     * 세션쿠키 읽기
     *
     */
    private String readSessionCookie(String url) {
        // Given "a=1; JSESSIONID=abc; b=2", the split and trim yield "abc". With no cookies for
        // the URL, or none named JSESSIONID, the result is null.
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);

        if (cookies == null) {
            return null;
        }

        // 각 쿠키의 형식은 "name=value"
        String[] cookiesArray = cookies.split(";");
        for (String cookie : cookiesArray) {
            cookie = cookie.trim();
            if (cookie.startsWith("JSESSIONID=")) {
                return cookie.substring("JSESSIONID=".length());
            }
        }

        return null;
    }
    /**
     * The name extra is the verified name from the page, because the parameter hides the field of
     * the same name; the stored name field is never forwarded. The account values from start() are
     * forwarded only when linkType is non-empty. The result screen is started before this one
     * finishes.
     */
    private void showVerificationResult(String deviceAccessToken, String reqNo, String name, String birthdate, String gender) {

        webLogger.debug(">>>>>>>>>>>>> showVerificationResult: " + name + ", " + birthdate + ", " + gender);

        Intent intent = new Intent(this, VerificationResultActivity.class);
        intent.putExtra("result", "success");
        intent.putExtra("deviceAccessToken", deviceAccessToken);
        intent.putExtra("reqNo", reqNo);
        intent.putExtra("name", name);
        intent.putExtra("birthdate", birthdate);
        intent.putExtra("gender", gender);
        intent.putExtra("isUnder14", under14);
        intent.putExtra("isReVerification", isReVerification);

        // 추가정보 추가
        if(TextUtils.isEmpty(linkType) != true) {
            intent.putExtra("linkType", linkType);
            intent.putExtra("id", accountId);
            intent.putExtra("profileImagePath", profileImagePath);
            intent.putExtra("email", email);
            intent.putExtra("isLeave", isLeave);
            intent.putExtra("isEmpty", isEmpty);

            webLogger.debug(">>>>> WebActicity linkType : " + linkType + " id : " + accountId + "name: " + name + ", profileImagePath : " + profileImagePath + " email : " + email  +
                    " isLeave : " + isLeave + ", isEmpty : " + isEmpty);
        }

        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
