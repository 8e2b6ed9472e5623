/*
 * Runs the receiver login screen. updateUi finds the form views and wires the buttons. The
 * TextWatcher callbacks keep the login button disabled while the ID or password field is empty.
 * login posts the credentials to the receiver login endpoint, and the JSON "result" decides the
 * next step: on success it stores a session and opens the start-up activity; otherwise it shows a
 * dialog and may show or hide a captcha panel, whose image is fetched separately into a bitmap
 * this class owns. A battery-optimization redirect with request code 1 sends control to
 * activityResult, which repeats the saved login attempt. The nested FindPasswordActivity shows a
 * password-recovery web page behind a loading dialog.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.IntroGuideActivity;
import com.lanravex.android.emergency.webkit.HaWebView;
import com.google.gson.JsonObject;
import com.kakao.sdk.auth.model.OAuthToken;

import com.lanravex.android.emergency.R;

import app.widget.LoadingDialog;
import app.http.HttpRequest;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;
import com.lanravex.android.emergency.webkit.JavaScriptBridge;

import java.util.Locale;

import kotlin.Unit;

import app.util.AppHelper;
import app.util.DeviceSession;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.JsonUtils;
import app.util.PrefUtils;

/**
 * Registers itself as the TextWatcher for both the ID and password fields, so one afterTextChanged
 * gates the login button for both.
 */
public class ReceiverLoginActivity extends BaseActivity implements TextWatcher {
  /**
   * Used for the registration screen. It must differ from request code 1, which login passes to
   * the battery-optimization redirect, because activityResult tells the two flows apart by this
   * number.
   */
  public static final int ACTIVITY_REQUESTCODE_REGISTER = 2;

  private LoadingDialog loadingDialog;

  private Function2 kakaoCallback;

  private EditText idEdit;
  private EditText passwordEdit;

  private LinearLayout captchaLayout;
  private EditText captchaEdit;
  private ImageView captchaImage;
  private ImageView captchaReloadButton;
  private Button loginButton;
  private Button registerButton;
  private TextView findPasswordButton;

  /**
   * linkType and loginId are saved on every login call so activityResult can repeat the same
   * attempt after the battery-optimization screen returns.
   */
  private String linkType;
  private String loginId;
  /**
   * Sent as parameters only for link types other than "Z", and written to preferences on every
   * login call that passes the early checks.
   */
  private String profileImagePath;
  private String profileThumbnailImagePath;

  /**
   * Holds the captcha fetch in progress so a newer fetch can cancel it.
   */
  private HttpRequest captchaRequest;
  /**
   * Bitmap owned by this activity. It is recycled before a new captcha replaces it and again in
   * destroy.
   */
  private Bitmap captchaBitmap;

  @Override
  protected void begin() {
    AppHelper.showIntroGuide(this, 2, true);
  }

  @Override
  protected void handleBroadcastMessage(Context context, Intent intent) {

  }

  @Override
  protected void handleMessage(Message msg) {

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_receiver_login, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // Respond to the action bar's Up/Home button
      onBackPressed();
    } else if (id == R.id.infoAction) {
      // The info action opens the intro guide as a separate activity.
      startActivity(new Intent(this, IntroGuideActivity.class));
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void register() {

  }

  @Override
  protected void create() {
    setContentView(R.layout.activity_receiver_login);
  }

  @Override
  protected void resume() {

  }

  @Override
  protected void pause() {

  }

  @Override
  public void destroy() {
    // Undoes the listeners added at the end of updateUi. This assumes updateUi already assigned
    // these fields.
    idEdit.removeTextChangedListener(this);
    passwordEdit.removeTextChangedListener(this);

    if (captchaBitmap != null) {
      captchaBitmap.recycle();
      captchaBitmap = null;
    }
  }

  @Override
  protected void updateUi() {
    getSupportActionBar().setSubtitle(R.string.src_a_rl_login_receiver);

    // login and its response listener use this dialog, so it must exist before the login button
    // can be pressed.
    loadingDialog = new LoadingDialog(this);

    kakaoCallback = new Function2<OAuthToken, Throwable, Unit>() {
      @Override
      public Unit invoke(OAuthToken oAuthToken, Throwable throwable) {
        return null;
      }
    };

    idEdit = findViewById(R.id.idEdit);
    passwordEdit = findViewById(R.id.passwordEdit);

    captchaLayout = findViewById(R.id.captchaLayout);
    captchaEdit = findViewById(R.id.captchaEdit);
    captchaImage = findViewById(R.id.captchaImage);

    captchaReloadButton = findViewById(R.id.captchaReloadBtn);
    captchaReloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestCaptchaImage();
      }
    });

    loginButton = findViewById(R.id.loginBtn);
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The login button always uses the local link type "Z", with the typed ID as the login ID.
        login("Z", idEdit.getText().toString());
      }
    });

    registerButton = findViewById(R.id.registerBtn);
    registerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, ReceiverRegisterActivity.class);
        // Starts registration for a result, so activityResult can receive the registered ID.
        startActivityForResult(intent, ACTIVITY_REQUESTCODE_REGISTER);
      }
    });

    findPasswordButton = findViewById(R.id.findPasswordBtn);
    findPasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, FindPasswordActivity.class);
        startActivity(intent);
      }
    });

    // Listeners are added only after every view is found, because afterTextChanged reads
    // loginButton as well as both fields.
    idEdit.addTextChangedListener(this);
    passwordEdit.addTextChangedListener(this);
  }

  /**
   * Shows the server's password-recovery page. The page can close this activity through the
   * JavaScript bridge.
   */
  public static class FindPasswordActivity extends BaseActivity {
    private LoadingDialog loadingDialog;
    private HaWebView webView;

    @Override
    protected void begin() {
      // begin uses loadingDialog and webView, which are assigned in updateUi, so updateUi must run
      // before it.
      HaWebView.WebViewSettings settings = new HaWebView.WebViewSettings();

      settings.setJavaScriptBridge(new JavaScriptBridge() {
        // Exposed to page JavaScript through @JavascriptInterface, so the web page can end this
        // activity by calling close.
        @JavascriptInterface
        public void close() {
          finish();
        }

        @Override
        public void simple() {
          super.simple();
        }
      });

      loadingDialog.show();
      // Loads the recovery page. The URL is built from app config with the path
      // "/user/find/password.do?ut=R".
      webView.load(settings, new HaWebView.WebViewCallback() {
        @Override
        public boolean onPageStarted(WebView view, String url) {
          // Shows the dialog again on each page navigation, not just on the first load.
          loadingDialog.show();
          return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          loadingDialog.hide();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          // Hides the dialog on a load error too, so a failed page doesn't leave it showing.
          loadingDialog.hide();
        }

        @Override
        public void onJsAlert(String url, String message) {

        }

        @Override
        public void onOpenFileChooser(Intent intent, int requestCode) {

        }
      }, app.getConfig().getHttpUrl(this, "/user/find/password.do?ut=R"));
    }

    @Override
    protected void create() {
      setContentView(R.layout.activity_webview);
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
    protected void register() {

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void updateUi() {
      loadingDialog = new LoadingDialog(this);
      // Sets the timeout before begin shows the dialog for the first page load.
      loadingDialog.setTimeout(30000L);
      getSupportActionBar().setTitle(R.string.src_a_rl_find_password);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      webView = findViewById(R.id.webView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
        // Up finishes this activity directly and returns to the login screen below it.
        finish();
      }

      return super.onOptionsItemSelected(item);
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }
  }

  @Override
  protected void activityResult(int requestCode, int resultCode, Intent data) {
    // Code 1 comes from the redirect in login. If the app still isn't exempt from battery
    // optimization, only a dialog is shown. Otherwise login runs again with the saved linkType and
    // loginId, reading the password and captcha fields fresh.
    if(requestCode == 1) {
      if(!DeviceUtils.isIgnoringBatteryOptimizations(this, getPackageName())) {
        DialogUtils.showDialog(this, getString(R.string.src_a_rr_need_battery_optimization));
      } else {
        this.login(linkType, loginId);
      }
    } else if (requestCode == ACTIVITY_REQUESTCODE_REGISTER) {
      if (resultCode == RESULT_OK) {
        // Both extras are read only when registration returned RESULT_OK.
        String registerUserId = data.getStringExtra("registerUserId");
        String linkType = data.getStringExtra("linkType");

        // For link type "K", a dialog asks the user to log in again, and the ID field is left
        // unchanged.
        if (linkType != null && linkType.equals("K")) {
          DialogUtils.showDialog(this, getString(R.string.src_a_ul_again_login_kakao));
        } else if (registerUserId != null) {
          // 로그인 필드에 등록한 아이디를 채운다.
          idEdit.setText(registerUserId);
          // With the ID already filled in, focus moves to the password so only it needs typing.
          passwordEdit.requestFocus();
        }
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    // Checks both fields whichever one changed. For example, ID "a" with an empty password keeps
    // the button disabled.
    if (TextUtils.isEmpty(idEdit.getText().toString())) {
      loginButton.setEnabled(false);
      return;
    }

    if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
      loginButton.setEnabled(false);
      return;
    }

    // Enables the button only when it is currently disabled.
    if (!loginButton.isEnabled()) loginButton.setEnabled(true);
  }

  /**
   * The arguments are saved before any early return, so a later battery-optimization retry repeats
   * exactly this attempt.
   */
  private void login(String linkType, String linkId) {
    this.linkType = linkType;
    this.loginId = linkId;

    String password = passwordEdit.getText().toString();
    String captchaAnswer = captchaEdit.getText().toString().trim();

    // 로컬 계정을 이용한 로그인
    if (linkType.equals("Z")) {
      // For local login, an empty ID or password, or an empty answer while the captcha panel is
      // visible, ends the call silently. Other link types skip these checks.
      if (TextUtils.isEmpty(loginId) || TextUtils.isEmpty(password)) {
        return;
      }

      if (captchaLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(captchaAnswer)) {
        return;
      }
    }

    // If this returns false, the user has been redirected with request code 1 and the attempt ends
    // here. activityResult picks it up on return.
    if(!DeviceUtils.checkAndRedirectIgnoringBatteryOptimizations(this, getPackageName(), 1)) {
      return;
    }

    // Shown before the request is sent and hidden at the start of both the success and the failure
    // path.
    loadingDialog.show();

    // The request is built with the common parameters and the listener first. The password or link
    // parameters and the captcha answer are added below, still before execute.
    HttpRequest request = new HttpRequest()
      .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/login.do"))
      .setMethod(HttpMethod.POST)
      .setResponseBody(ResponseType.GSON)
      .setUseUiThread(true)
      .addParameter("linkType", linkType)
      .addParameter("id", loginId)
      .addParameter("model", Build.MODEL)
      .addParameter("os", "Android " + Build.VERSION.RELEASE)
      .addParameter("defaultLang", Locale.getDefault().getLanguage().toLowerCase())
      .setListener(new HttpResponseListener() {
        @Override
        public void onFailure(HttpRequest httpRequest) {
          loadingDialog.hide();
          DialogUtils.showDialog(context, getString(R.string.src_a_rl_failed_req_login));
        }

        @Override
        public void onSuccess(HttpRequest httpRequest, Object data) {
          try {
            loadingDialog.hide();
            JsonObject response = (JsonObject) data;
            // Each known "result" string gets its own branch. An unrecognized value falls through
            // to the final else.
            String result = response.get("result").getAsString();
            if (result.equals("success")) {
              JsonObject extras = response.getAsJsonObject("extras");
              // token and publishId are required. If either is missing, the exception is caught
              // below and treated as a request failure.
              String token = extras.get("token").getAsString();
              String publishId = extras.get("publishId").getAsString();

              // Downloads the profile images into slots 1 and 2. The thumbnail call also sends the
              // reload-profile-image broadcast so other screens can refresh.
              if (extras.has("profileInfo")) {
                JsonObject profileInfo = extras.getAsJsonObject("profileInfo");
                String profileImagePath = JsonUtils.getAsString(profileInfo, "profileImagePath", null);
                String profileThumbnailImagePath = JsonUtils.getAsString(profileInfo, "profileThumbnailImagePath", null);

                // 프로필 이미지 다운로드
                AppHelper.requestAndSaveProfileImage(context, 1, profileImagePath);

                // 프로필 썸네일 이미지 다운로드 및 브로드캐스트 전송
                AppHelper.requestAndSaveProfileImage(context, 2, profileThumbnailImagePath, "com.lanravex.android.emergency.ACTION_RELOAD_PROFILE_IMAGE");
              }

              // The session is stored before the start-up activity launches, and this screen
              // finishes so Back doesn't return to the login form.
              DeviceSession.setReceiver(context, linkId, token, publishId);

              Intent intent = new Intent(context, app.getConfig().getStartUpActivity());
              startActivity(intent);
              finish();

            } else if (result.equals("empty")) {
              DialogUtils.showDialog(context, getString(R.string.src_a_rl_login_failed));
            }
            else if (result.equals("maxLimitReceiverCountExceed")) {
              DialogUtils.showDialog(context, getString(R.string.src_a_rl_exceeded_maximum_receiver));
            }
            else if (result.equals("enterCaptcha")) {
              // showCaptcha clears the old answer and fetches a new image, so the user answers a
              // fresh captcha.
              DialogUtils.showDialog(context, getString(R.string.enter_captcha));
              showCaptcha();
            } else if (result.equals("invalidCaptcha")) {
              DialogUtils.showDialog(context, getString(R.string.not_match_captcha));
              showCaptcha();
            } else if (result.equals("failure")) {
              DialogUtils.showDialog(context, getString(R.string.src_a_rl_login_failed));
              // A rejected login clears only the password, keeping the ID for another try.
              inputClearAndFocus(passwordEdit);

              JsonObject extras = response.get("extras").getAsJsonObject();
              // The server can switch the captcha panel on or off here. Without a "showCaptcha"
              // key, the panel stays as it is.
              if (extras.has("showCaptcha")) {
                boolean showCaptcha = extras.get("showCaptcha").getAsBoolean();
                if (showCaptcha) {
                  showCaptcha();
                } else {
                  hideCaptcha();
                }
              }
            } else {
              // Any other result is treated as a failed request, and the password is cleared.
              DialogUtils.showDialog(context, getString(R.string.src_a_rl_failed_req_login));
              inputClearAndFocus(passwordEdit);
            }
          } catch (Exception ex) {
            // Parsing errors such as a missing field or a wrong type are logged and then handled
            // like a network failure.
            log.error("", ex);
            this.onFailure(httpRequest);
          }
        }
      });

    // Local login sends the password. Other link types send the stored profile paths and the
    // "linkAuthToken" from preferences instead.
    if (linkType.equals("Z")) {
      request.addParameter("password", password); // local
    } else {
      request.addParameter("profileImagePath", profileImagePath);
      request.addParameter("profileThumbnailImagePath", profileThumbnailImagePath);
      request.addParameter("linkAuthToken", PrefUtils.get(context).getString("linkAuthToken", null));
    }

    // Stores the current profile-path fields on every attempt that gets this far, whatever the
    // link type.
    PrefUtils.put(this, "profileImagePath", profileImagePath);
    PrefUtils.put(this, "profileThumbnailImagePath", profileThumbnailImagePath);

    // The answer is sent only while the panel is visible, which keeps the request in step with
    // what the user was shown.
    if (captchaLayout.getVisibility() == View.VISIBLE) {
      request.addParameter("captchaAnswer", captchaAnswer);
    }

    request.execute(this);
  }

  private void inputClearAndFocus(EditText editText) {
    // Clears the field with a null text, then focuses it for re-entry.
    editText.setText(null);
    editText.requestFocus();
  }

  private void showCaptcha() {
    captchaEdit.setText(null);
    // The new image is requested before the panel becomes visible, so it can appear as soon as the
    // fetch completes.
    requestCaptchaImage();
    captchaLayout.setVisibility(View.VISIBLE);
  }

  private void hideCaptcha() {
    // Clears the hidden answer so an old entry isn't shown if the panel appears again.
    captchaEdit.setText(null);
    captchaLayout.setVisibility(View.GONE);
  }

  private void requestCaptchaImage() {
    // Cancels any earlier fetch, so only the newest captcha image can reach the ImageView.
    if (this.captchaRequest != null) {
      this.captchaRequest.cancel();
      this.captchaRequest = null;
    }

    this.captchaRequest = new HttpRequest()
      .setUrl(app.getConfig().getHttpUrl(this, "/captcha/img"))
      .setMethod(HttpMethod.GET)
      .setResponseBody(ResponseType.BINARY)
      .setUseUiThread(true)
      .setListener(new HttpResponseListener() {
        @Override
        public void onFailure(HttpRequest httpRequest) {
          DialogUtils.showDialog(context, getString(R.string.failed_get_captcha));
        }

        @Override
        public void onSuccess(HttpRequest httpRequest, Object data) {
          // Ignores the response once the activity is finishing, because destroy may already have
          // recycled the bitmap.
          if (isFinishing()) return;

          byte[] bytes = (byte[]) data;
          log.debug("data >> " + bytes.length);

          // The previous bitmap is recycled before being replaced so its memory is freed at once.
          if(captchaBitmap != null) {
            captchaBitmap.recycle();
            captchaBitmap = null;
          }

          // decodeByteArray returns null for bytes it can't decode, and the ImageView is then
          // cleared.
          captchaBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          captchaImage.setImageBitmap(captchaBitmap);
        }
      });

    this.captchaRequest.execute(this);
  }
}
