/*
 * Drives the login screen: password login (link type "Z"), Google sign-in ("G") and Kakao sign-in
 * ("K"), plus the path into registration. The register and social buttons first settle a country.
 * For the "gimcheon" target the current location is reverse-geocoded and must lie in that city;
 * then the device locale or the country.do endpoint supplies the country. moveToRegister then
 * starts the provider's sign-in or opens a registration screen. Social results go to
 * isRegister.do, which leads either to requestUserLogin or to registration. These asynchronous
 * steps share state through fields (userCountry, profile paths, last login type and ID) and the
 * "linkAuthToken" preference. A nested activity sends password-reset requests.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.AnimIds;
import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.util.AppHelper.FlagStore.Flag;
import app.util.AppHelper;
import app.util.BitUtils;
import app.util.ConversionUtils;
import app.util.DeviceSession;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.GeoUtils;
import app.util.IntentLauncher;
import app.util.JsonUtils;
import app.util.MapHelper;
import app.util.PhoneUtils;
import app.util.PrefUtils;
import app.util.UuidUtils;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.IntroGuideActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;

import app.widget.LoadingDialog;
import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.util.LocationTracker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

/**
 * Implements TextWatcher so that one listener, added to both the ID and the password field in
 * updateUi and removed in destroy, can keep the login button enabled only while both fields hold
 * text.
 */
public class UserLoginActivity extends BaseActivity implements TextWatcher {
    /**
     * Captcha row, hidden until login.do answers with enterCaptcha or invalidCaptcha, or with a
     * failure whose extras carry showCaptcha=true; requestUserLogin sends captchaAnswer only while
     * this layout is visible.
     */
    private LinearLayout captchaLayout;
    private EditText captchaEdit;
    private ImageView captchaImage;

    private ImageView captchaReloadBtn;
    /**
     * Created in updateUi and shown before each network or location step, then hidden in that
     * step's callbacks, so every method that uses it must run after updateUi.
     */
    private LoadingDialog progressView;
    private EditText idEdit;
    private EditText passwordEdit;
    private Button loginBtn;
    private TextView registerBtn;
    private TextView findPasswordBtn;
    /**
     * Request for the captcha image that is still running; kept so that a reload can cancel it
     * before starting a new one.
     */
    private HttpRequest captchaReq;
    /**
     * Decoded captcha image; it is recycled before a replacement is decoded and again in destroy,
     * so at most one bitmap is held at a time.
     */
    private Bitmap captchaBitmap;

    /**
     * A new tracker is made on each getLocationInfo call; checkAddress destroys it on the first
     * non-null location, and the permission callback destroys it when location access is denied.
     */
    private LocationTracker locationTracker = null;
    /**
     * Written by checkAddress from the geocoded address; the starting value true is replaced
     * before it is used to choose a branch.
     */
    private boolean isNowPositionGimcheong =true;
    /**
     * ISO country code chosen by getCountryInfo or requestUserLogin. It is null until one of them
     * runs. requestUserLogin sends it lowercased as defaultLang, and the registration routing
     * compares it with "kr".
     */
    private String userCountry;

    /**
     * Set at the top of every requestUserLogin call, before validation, so that the
     * battery-optimization result in activityResult can replay the same login.
     */
    private String lastLoginLinkType;
    private String lastLoginId;

    /**
     * Request codes that activityResult compares against; they must stay distinct, or a result
     * would take the wrong branch.
     */
    public static final int ACTIVITY_REQUESTCODE_IGNORE_BATTERY_OPTIMIZATIONS = 4;
    public static final int ACTIVITY_REQUESTCODE_REGISTER = 5;
    public static final int ACTIVITY_REQUESTCODE_GOOGLE_SIGN_IN = 6;

    /**
     * Social profile image URLs, set only when isRegister.do reports an existing account.
     * requestUserLogin sends them to login.do for non-password logins and writes both to
     * preferences on every call.
     */
    private String profileImagePath;
    private String profileThumbnailImagePath;

    private SignInButton googleSignInBtn;
    private GoogleSignInClient googleSignInClient;
    /**
     * Built in updateUi from KakaoLoginCallback and passed to both Kakao login methods in
     * requestKakaoLogin; the static accessor getKakaoSessionCallback returns it as well.
     */
    private Function2 kakaoSessionCallback;

    /**
     * One Gson instance, reused to serialize the organization and receiver data and to parse the
     * device list in the login callback.
     */
    private final Gson gson = new Gson();

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        // Battery result: if the app is now exempt from battery optimization, the login that was
        // interrupted is retried with the saved link type and ID; if not, a dialog explains the
        // requirement and nothing is retried.
        if (requestCode == ACTIVITY_REQUESTCODE_IGNORE_BATTERY_OPTIMIZATIONS) {
            if (!DeviceUtils.isIgnoringBatteryOptimizations(this, getPackageName())) {
                DialogUtils.showDialog(UserLoginActivity.this, getString(StringRes.src_a_um_need_battery_optimization));
            } else {
                requestUserLogin(lastLoginLinkType, lastLoginId);
            }
        } else if(requestCode == ACTIVITY_REQUESTCODE_REGISTER) {
            this.log.debug(">>>>>>> ACTIVITY_REQUESTCODE_REGISTER requestCode=" + requestCode + ", resultCode=" + resultCode);
            // Only a RESULT_OK registration result is handled. A Kakao or Google link type asks
            // the user to log in through that provider again, while a plain registration fills in
            // the new ID and moves focus to the password field. The branches match setUserID,
            // applied to the result intent.
            if(resultCode == Activity.RESULT_OK) {
                String registerUserId = data.getStringExtra("registerUserId");
                String loginType = data.getStringExtra("linkType");
                if ((loginType != null) && loginType.equals("K")) {
                    DialogUtils.showDialog(UserLoginActivity.this, getString(StringRes.src_a_ul_again_login_kakao));

                }else if ((loginType != null) && loginType.equals("G")) {
                    DialogUtils.showDialog(UserLoginActivity.this, getString(StringRes.src_a_ul_210113_19763));

                } else if (registerUserId != null) {
                    this.idEdit.setText(registerUserId);
                    this.passwordEdit.requestFocus();
                }
            }
        } else if(requestCode == ACTIVITY_REQUESTCODE_GOOGLE_SIGN_IN) {
            // Google Sign-In returns the account inside the result intent;
            // getResult(ApiException.class) throws when sign-in failed or was cancelled, and its
            // status code is appended in brackets to the error dialog, e.g. "[12501]".
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                registerCheckUserRegisterForGoogle(account);
                // Signs the Google client out once the account object has been passed on; the ID,
                // photo URL, name and email used afterwards all come from that account object.
                googleSignInClient.signOut();
            } catch (ApiException e) {
                this.log.warn("signInResult:failed code=" + e.getStatusCode());
                DialogUtils.showDialog(context, getString(StringRes.src_a_ul_210113_31033) + " [" + e.getStatusCode() + "]");
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after any edit in either field. The button is disabled when the ID or the password
        // is empty and re-enabled only if it is currently disabled. Example: ID "abc" with an
        // empty password disables it, and typing one password character enables it.
        if(TextUtils.isEmpty(this.idEdit.getText().toString())) {
            this.loginBtn.setEnabled(false);
        } else if(TextUtils.isEmpty(this.passwordEdit.getText().toString())) {
            this.loginBtn.setEnabled(false);
        } else if(!this.loginBtn.isEnabled()){
            this.loginBtn.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    protected void begin() {
        // Asks AppHelper to show the intro guide with arguments 1 and true, then applies any
        // registration extras in the launching intent through setUserID.
        AppHelper.showIntroGuide(UserLoginActivity.this, 1, true);
        setUserID(getIntent());
    }

    // 현재 위치가 김천시인지 확인한 뒤 가입 절차로 넘어간다.
    private void checkAddress(Location location, String linkType){
        // Hides the spinner that getLocationInfo showed, whether or not a location arrived.
        progressView.hide();

        // A null location only shows a toast and leaves the tracker running. A real location stops
        // the tracker first, so a single fix leads to only one check and one dialog or country
        // lookup.
        if (location != null) {
            locationTracker.destory();
            // Reverse-geocodes the coordinates and shortens the address with MapHelper.
            // Registration goes on only if the result contains "김천": an address holding that text
            // goes to getCountryInfo, and any other address gets the explanatory dialog.
            String address = GeoUtils.getGeoLocationAddress(context,
                    location.getLatitude(),
                    location.getLongitude()).address;
            address = MapHelper.getLocaleSimpleAddress(address);

            this.isNowPositionGimcheong = address.contains("김천");

            this.log.debug(">>>>>>>>>>>>> checkAddress is gimcheon  = " + this.isNowPositionGimcheong + ", address = " + address);
            if (!this.isNowPositionGimcheong) {
                    DialogUtils.showDialog(context,
                            "김천 안심귀가 SOS 앱을 이용해 주셔서 감사합니다.\n\n" +
                            "본 앱은 김천시 지역 주민의 안전한 귀가를 지원하기 위해 설계된 서비스로, 현재 김천시 내에서만 회원가입이 가능합니다.\n\n" +
                            "고객님의 현재 위치가 김천시가 아닌 것으로 확인되었습니다. 김천시 내에서 앱을 이용하시면 회원가입을 진행하실 수 있습니다.\n\n" +
                            "이용에 불편을 드려 죄송합니다. 추가 문의가 있으시면 고객 지원센터로 연락 부탁드립니다.");
            } else {
                // Inside the city the country lookup runs next, with the same link type, and it
                // decides between the provider sign-in and the registration screens.
                getCountryInfo(linkType);
            }
        } else {
            DialogUtils.showToast(context,
                    "위치 정보를 확인할수 없습니다.");
        }
    }

    private void getCountryInfo(String linkType) {
        // Reads the system-wide locale through Resources.getSystem(), not the app's resources, so
        // the first KR check follows the device setting rather than any app-level locale.
        Locale currentLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
        this.log.debug(">>>>>> getCountryInfo getDisplayName: " + currentLocale.getDisplayName() + ", Country: " + currentLocale.getCountry() + ", getDisplayCountry:" +  currentLocale.getDisplayCountry() + ", link :" + linkType);

        //장비의 언어설정을 한국어로 하였으면 국가는 여기서 검사하지말고 바로 KR로 간주한다
        if(currentLocale.getCountry().equalsIgnoreCase("KR")) {
            // A KR device locale skips the server call: the ISO code and display name both go to
            // preferences before moveToRegister, because the Google path later reads
            // userCountryIso from preferences instead of the field.
            this.userCountry = "KR";
            PrefUtils.put(context, "userCountryIso", "KR");
            PrefUtils.put(context, "userCountryName", "South Korea");
            moveToRegister(this.userCountry, linkType);

        } else {
            // 이 서버에서는 조회된 고객의 국가정보가 없는 경우 타켓이 김천이면 KR, 아니면 디바이스에 설정된 국가정보로 설정됨

            new HttpRequest()
                    .setUrl(this.app.getConfig().getHttpUrl(this, "/device/user/country.do"))
                    .setMethod(HttpRequestOptions.HttpMethod.GET)
                    .setConnectTimeout(10)
                    .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                    .setUseUiThread(true)
                    .setListener(new HttpRequestOptions.HttpResponseListener() {

                        // Expects {result, extras}. "success" with extras stores iso and name when
                        // present. "empty" falls back to KR for the gimcheon target, or else to
                        // the app locale's country. moveToRegister runs whenever a result key
                        // exists; for other result values nothing new is stored first.
                        @Override
                        public void onSuccess(HttpRequest request, Object responseData) {
                            JsonObject responseObj = (JsonObject) responseData;
                            try {
                                UserLoginActivity.this.log.debug(">>>>>>>>>> country.do " + responseObj);
                                if (responseObj.has("result")) {

                                    String result = responseObj.get("result").getAsString();
                                    if ("success".equals(result) && responseObj.has("extras")) {
                                        JsonObject extras = responseObj.getAsJsonObject("extras");
                                        if (extras.has("iso")) {
                                            userCountry = extras.get("iso").getAsString();
                                            PrefUtils.put(context, "userCountryIso", userCountry);
                                            UserLoginActivity.this.log.debug("Country ISO code: " + userCountry);
                                        }
                                        if (extras.has("name")) {
                                            String countryName = extras.get("name").getAsString();
                                            PrefUtils.put(context, "userCountryName", countryName);
                                            UserLoginActivity.this.log.debug("Country name: " + countryName);
                                        }
                                    } else if ("empty".equals(result)) {
                                        //김천타겟이면 KR 아니면 장비언어 국가
                                        if ((UserLoginActivity.this.app.getConfig().getTarget() != null)
                                                && (UserLoginActivity.this.app.getConfig().getTarget().equalsIgnoreCase("gimcheon"))) {
                                            userCountry = "KR";
                                            PrefUtils.put(context, "userCountryIso", "KR");
                                            PrefUtils.put(context, "userCountryName", "South Korea");
                                        } else {
                                            // This fallback reads the app's resource
                                            // configuration, unlike the system locale checked
                                            // before the request; for a device set to en-US it
                                            // stores "US" and the locale's display name for that
                                            // country.
                                            Locale currentLocale = getResources().getConfiguration().getLocales().get(0);
                                            userCountry = currentLocale.getCountry();
                                            PrefUtils.put(context, "userCountryIso", userCountry);
                                            PrefUtils.put(context, "userCountryName", currentLocale.getDisplayCountry());
                                            UserLoginActivity.this.log.debug(">>>>>> Country info not found, using device language: " + currentLocale.getDisplayCountry() + ", Country: " + currentLocale.getCountry());
                                        }
                                    }

                                    moveToRegister(userCountry, linkType);
                                }
                            } catch (Exception et) {
                                // A malformed response is only logged: no dialog appears and
                                // registration does not continue.
                                UserLoginActivity.this.log.error("Failed to parse country info", et);
                            }
                        }

                        @Override
                        public void onFailure(HttpRequest request) {
                            // A network failure is only logged, so the user stays on the login
                            // screen with no message.
                            UserLoginActivity.this.log.error(">>>>>>>>> getCountryInfo error " + request);
                        }
                    })
                    .execute(this);
        }
    }

    /**
     * Clears the answer before hiding the row, so an old answer is gone if the row is shown again
     * later.
     */
    private void hideCaptcha() {
        this.captchaEdit.setText(null);
        this.captchaLayout.setVisibility(View.GONE);
    }

    /**
     * Used after failed password logins, so that the user retypes only the password while the ID
     * stays.
     */
    private void inputClearAndFocus(EditText editText) {
        editText.setText(null);
        editText.requestFocus();
    }

    /**
     * Step after the country is known. "G" opens Google Sign-In, whose result arrives in
     * activityResult. "K" asks Kakao for the current user. Any other value opens a registration
     * screen directly, with no link data.
     */
    private void moveToRegister(String country, String linkType) {
        this.log.debug(">>>>>>>>> registerBtn" + " getCountry : " + country +", linkType: " + linkType );

        if(linkType.equals("G")) {
            Intent signInIntent = this.googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, ACTIVITY_REQUESTCODE_GOOGLE_SIGN_IN);
        } else if(linkType.equals("K")) {
            // Kakao me() fails when no session exists, and then a fresh Kakao login starts. With a
            // session, a missing link_auth_token property starts
            // updateLinkAuthTokenForKakao(null), which only creates and saves a token, and the
            // registration check follows at once with the same user object.
            UserApiClient.getInstance().me((user, throwable) -> {
                this.log.debug(">>>>>>>>>>>>>> UserApiClient.getInstance().me: " + " " + throwable);
                if (throwable != null) {
                    requestKakaoLogin();
                } else {
                    if (user.getProperties().get("link_auth_token") == null) {
                        updateLinkAuthTokenForKakao(null);
                    }

                    registerCheckUserRegisterForKakao(user);
                }

                return null;
            });

        } else {
            // Non-Korean users with no configured target skip the terms screen. For example,
            // country "US" with a null target opens UserRegisterActivity, while "KR", or any
            // non-null target, opens TermsAgreementActivity.
            if ((!country.equalsIgnoreCase("kr")) && (this.app.getConfig().getTarget()) == null) {
                startActivity(new Intent(this.context, UserRegisterActivity.class));
            } else {
                startActivity(new Intent(this.context, TermsAgreementActivity.class));
            }
        }
    }

    private void registerCheckUserRegisterForGoogle(GoogleSignInAccount account) {
        this.log.debug(">>>>>>>>>> registerCheckUserRegisterForGoogle");
        // The Google link token is taken from ConversionUtils.md5 over the account ID bytes, not
        // from any token Google returns.
        String linkAuthToken = ConversionUtils.md5(account.getId().getBytes());

        // The previous token is read before the new one overwrites it, so beforeLinkAuthToken ==
        // null marks the first social login saved on this install. Only then, and only if the
        // account has a photo URL, is the photo downloaded.
        String beforeLinkAuthToken = PrefUtils.get(this).getString("linkAuthToken", null);
        PrefUtils.put(context, "linkAuthToken", linkAuthToken);

        String profileImagePath=null;

        if (account.getPhotoUrl() !=null) {
            profileImagePath = account.getPhotoUrl().toString();
        }

        this.log.debug("account >>>>> id=" + account.getId() + ", token:" + (account.getIdToken() != null)
                + ", profileUrl:" + profileImagePath
                + ", email : " + account.getEmail()
                + ", displayName : " + account.getDisplayName());

        if (linkAuthToken != null && beforeLinkAuthToken == null && profileImagePath != null) {
            new HttpRequest()
                    .setUrl(profileImagePath)
                    .setMethod(HttpRequestOptions.HttpMethod.GET)
                    .setResponseBody(HttpRequestOptions.ResponseType.BINARY)
                    .setUseUiThread(true)
                    .setListener(new HttpRequestOptions.HttpResponseListener() {

                        @Override
                        public void onSuccess(HttpRequest request, Object responseData) {
                            byte[] data = (byte[]) responseData;

                            // The downloaded bytes go to AppHelper.saveProfileImage with index 2,
                            // the same index the Kakao path uses; a failed download is ignored and
                            // the login goes on without it.
                            AppHelper.saveProfileImage(context, 2, data);
                        }

                        @Override
                        public void onFailure(HttpRequest request) {
                        }
                    })
                    .execute(this);
        }

        // The spinner covers the isRegister.do check; both callbacks hide it, and a parse error
        // hides it again through onFailure.
        this.progressView.show();

        // An effectively final copy, so the anonymous listener can capture the photo URL, which
        // was assigned conditionally above.
        String finalProfileImagePath = profileImagePath;
        new HttpRequest()
                .setUrl(this.app.getConfig().getHttpUrl(this, "/device/user/isRegister.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameter("userId", String.valueOf(account.getId()))
                .setListener(new HttpRequestOptions.HttpResponseListener() {

                    @Override
                    public void onSuccess(HttpRequest request, Object responseData) {
                        // Result values: "success" logs in, "failure" and "delete" show dialogs,
                        // and "empty" or "leave" open registration with the Google profile. Any
                        // other value only hides the spinner.
                        UserLoginActivity.this.progressView.hide();

                        try {
                            JsonObject responseObj = (JsonObject) responseData;
                            String result = responseObj.get("result").getAsString();

                            if (result.equals("success")) {
                                // profileUrl 에서 이미지 받으면서 프로파일 이미지 경로 저장.
                                UserLoginActivity.this.profileImagePath = finalProfileImagePath;
                                UserLoginActivity.this.profileThumbnailImagePath = finalProfileImagePath;

                                // Google users log in with the account ID string as their ID, and
                                // login.do receives the profile paths just assigned to the fields.
                                requestUserLogin("G", String.valueOf(account.getId()));
                            } else if (result.equals("failure")) {
                                DialogUtils.showDialog(context, getString(StringRes.src_a_rl_failed_get_user_info_error));
                            } else if (result.equals("delete")) {
                                DialogUtils.showDialog(context, getString(StringRes.src_a_ul_link_type_google_deleted_id));
                            } else if (result.equals("empty") || result.equals("leave")) {
                                Intent intent;
                                // The country comes from preferences, with "" as the default, not
                                // from the userCountry field. An empty value is not "kr", so with
                                // no target it leads to UserRegisterActivity.
                                String userCountryIso= PrefUtils.get(UserLoginActivity.this.context).getString("userCountryIso", "");
                                String userCountryName= PrefUtils.get(UserLoginActivity.this.context).getString("userCountryName", "");

                                if ((!userCountryIso.equalsIgnoreCase("kr")) && (UserLoginActivity.this.app.getConfig().getTarget()) == null) {
                                    intent = new Intent(UserLoginActivity.this.context, UserRegisterActivity.class);

                                } else {
                                    intent = new Intent(UserLoginActivity.this.context, TermsAgreementActivity.class);
                                }

                                intent.putExtra("linkType", "G");
                                intent.putExtra("id", account.getId());
                                intent.putExtra("name", account.getDisplayName());
                                intent.putExtra("profileImagePath", finalProfileImagePath);
                                intent.putExtra("email", account.getEmail());
                                // isLeave is put only for "leave"; for "empty" the extra is left
                                // out entirely.
                                if(result.equals("leave")) {
                                    intent.putExtra("isLeave", true);
                                }

                                // Stores the token computed above again right before the hand-off,
                                // so the registration screen starts with this account's token in
                                // preferences.
                                PrefUtils.put(context, "linkAuthToken", linkAuthToken);

                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Errors while parsing, such as a missing result key or a response
                            // that is not an object, go through onFailure, so the user sees the
                            // same dialog as for a network failure.
                            UserLoginActivity.this.log.error("", e);
                            onFailure(request);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        UserLoginActivity.this.progressView.hide();
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rl_failed_get_user_info_error));
                    }
                })
                .execute(this);
    }

    private void registerCheckUserRegisterForKakao(User user) {
        this.log.debug(">>>>> registerCheckUserRegisterForKakao user >>>> " + user);

        // The Kakao token is the custom link_auth_token property of the Kakao user profile. It is
        // null for an account that never received one, and it is passed to PrefUtils.put as is,
        // even when null.
        String linkAuthToken = (String) user.getProperties().get("link_auth_token");
        String beforeLinkAuthToken = PrefUtils.get(this).getString("linkAuthToken", null);

        this.log.debug("registerCheckUserRegisterForKakao linkAuthToken  >>>> " + (linkAuthToken != null) +", seve token " + (beforeLinkAuthToken != null));

        PrefUtils.put(context, "linkAuthToken", linkAuthToken);
        Profile profile = user.getKakaoAccount().getProfile();

        // Unlike the Google path, no null check is made on the photo URL here; the download runs
        // whenever the account has a token and none was saved on this install before.
        if (linkAuthToken != null && beforeLinkAuthToken == null) {
            new HttpRequest()
                    .setUrl(profile.getProfileImageUrl())
                    .setMethod(HttpRequestOptions.HttpMethod.GET)
                    .setResponseBody(HttpRequestOptions.ResponseType.BINARY)
                    .setUseUiThread(true)
                    .setListener(new HttpRequestOptions.HttpResponseListener() {

                        @Override
                        public void onSuccess(HttpRequest request, Object responseData) {
                            byte[] data = (byte[]) responseData;

                            AppHelper.saveProfileImage(context, 2, data);
                        }

                        @Override
                        public void onFailure(HttpRequest request) {
                        }
                    })
                    .execute(this);
        }

        this.progressView.show();

        String userId = String.valueOf(user.getId());

        new HttpRequest()
                .setUrl(this.app.getConfig().getHttpUrl(this, "/device/user/isRegister.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameter("userId", userId)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object responseData) {
                        UserLoginActivity.this.progressView.hide();
                        try {
                            JsonObject responseObj = (JsonObject) responseData;
                            String result = responseObj.get("result").getAsString();

                            // An existing account whose Kakao profile has no token goes to
                            // registKakaoAgain, which creates the token and opens registration
                            // instead of logging in; with a token the login continues with link
                            // type "K".
                            if (result.equals("success")) {
                                if(linkAuthToken == null) {
                                    registKakaoAgain(user);

                                } else {
                                    // profileUrl 에서 이미지 받으면서 프로파일 이미지 경로 저장.
                                    UserLoginActivity.this.profileImagePath = profile.getProfileImageUrl();
                                    UserLoginActivity.this.profileThumbnailImagePath = profile.getThumbnailImageUrl();

                                    requestUserLogin("K", userId);
                                }
                            } else if (result.equals("failure")) {
                                DialogUtils.showDialog(context, getString(StringRes.src_a_rl_failed_get_user_info_error));

                            } else if (result.equals("delete")) {
                                // "delete" and "leave" both open registration with isLeave true,
                                // and "empty" opens it with isEmpty true; every Kakao registration
                                // passes through updateLinkAuthTokenForKakao.
                                registKakaoAgain(user, true, false);

                            } else if (result.equals("leave")) {
                                registKakaoAgain(user, true, false);
                            } else if (result.equals("empty")) {
                                registKakaoAgain(user, false, true);
                            }
                        } catch (Exception e) {
                            UserLoginActivity.this.log.error(">>>>>>> isRegister error :  ", e);
                            onFailure(request);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        UserLoginActivity.this.progressView.hide();
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rl_failed_get_user_info_error));

                    }
                }).execute(this);
    }

    @Override
    protected void create() {
        // The theme is set before setContentView so that it applies to the layout being inflated.
        setTheme(StyleIds.AppTheme_new_user_register);
        setContentView(LayoutRes.activity_user_login);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .requestProfile()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        this.googleSignInClient = GoogleSignIn.getClient(this, gso);

        this.log.error(">>>>>>>>>>>>>>>>>>>>>>>>>>>>> libMain login >>>>>>>>>>>>>>>>>>>>>>>>");

        // The gimcheon target also recolors the status bar with the user primary-dark color; for
        // other targets the default color stays.
        if (!TextUtils.isEmpty(this.app.getConfig().getTarget()) && this.app.getConfig().getTarget().equals("gimcheon")) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorRes.color_primary_dark_user));


        }
    }

    @Override
    public void destroy() {
        // Removes the text watcher that updateUi added to both fields and frees the captcha
        // bitmap.
        this.idEdit.removeTextChangedListener(this);
        this.passwordEdit.removeTextChangedListener(this);

        if(this.captchaBitmap != null) {
            this.captchaBitmap.recycle();
            this.captchaBitmap = null;
        }
    }

    public void getLocationInfo(String linkType) {
        // Entry point for the gimcheon target from the social and register buttons. It shows the
        // spinner and starts a tracker, and the tracker's location updates are handed to
        // checkAddress with the same link type.
        this.progressView.show();

        this.locationTracker = new LocationTracker(this, new LocationTracker.TrackerListener() {
            @Override
            public void OnLocationTrackerChanged(Location location, int accuracy) {

                UserLoginActivity.this.log.debug(">>>>>>>>>>>> OnLocationTrackerChanged " + location);
                checkAddress(location, linkType);
            }

            @Override
            public void OnLocationNotPermission(String provider) {

                UserLoginActivity.this.log.debug(">>>>>>>>>>>> OnLocationNotPermission " + provider);

                // Without location permission the tracker is stopped and checkAddress never runs,
                // so registration does not go on from this press.
                if (locationTracker != null)
                    locationTracker.destory();
            }

            @Override
            public void OnLocationTrackerGpsStatus(LocationTracker.GpsStatus status) {
                UserLoginActivity.this.log.debug(">>>>>>>>>>>> OnLocationTrackerGpsStatus " + status);
            }

            @Override
            public void onLocationTrackerProviderDisabled(int status) {
            }
        });

        locationTracker.start();
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        this.log.debug(">>>>>>>>>>>>>> userLogin Activity handleBroadcastMessage " + intent.getAction());
        // Closes the screen when the LOGIN_CLOSE action, subscribed to in register, arrives; other
        // actions are only logged.
        if (intent.getAction().equals("LOGIN_CLOSE")) {
            finish();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.activity_user_login, menu);
        return true;
    } 

    @Override
    protected void onNewIntent(Intent newIntent) {
        // setIntent keeps getIntent() in step with the newest intent, and setUserID handles the
        // new extras the same way begin handles the first intent.
        super.onNewIntent(newIntent);
        this.setIntent(newIntent);
        this.setUserID(newIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes back through onBackPressed and the info action opens
        // IntroGuideActivity; both then fall through to the superclass, whose return value is
        // passed on.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        } else if (item.getItemId() == ViewIds.infoAction) {
            Intent intent = new Intent(this, IntroGuideActivity.class
            );
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    protected void pause() {
    }

    @Override
    protected void register() {
        this.log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>> userLogin register >>>>>>>>>>>>>>>>>>>>>>>");
        // Subscribes to LOGIN_CLOSE through BaseActivity's private receiver;
        // handleBroadcastMessage receives it.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN_CLOSE");
        this.registerPrivateBroadcastReceiver(filter);
    }

    private void registKakaoAgain(User user) {
        // Variant for an account that exists but lacks a Kakao link token: both flags are false.
        registKakaoAgain(user, false, false);
    }

    private void registKakaoAgain(User user, boolean isLeave, boolean isEmpty) {
        this.log.debug(">>>>>>>>>>>>>>>>>>>>> registKakaoAgain " + user +", isLeave " + isLeave + ", isEmpty " + isEmpty);
        Intent intent;

        // Uses the same routing rule as moveToRegister, but with the userCountry field, so it
        // expects that field to have been set earlier in the flow.
        if ((!this.userCountry.equalsIgnoreCase("kr")) && (this.app.getConfig().getTarget()) == null) {
            intent = new Intent(this.context, UserRegisterActivity.class);

        } else {
            intent = new Intent(this.context, TermsAgreementActivity.class);
        }

        intent.putExtra("linkType", "K");
        intent.putExtra("id", String.valueOf(user.getId()));
        intent.putExtra("name", user.getKakaoAccount().getProfile().getNickname());
        intent.putExtra("profileImagePath", user.getKakaoAccount().getProfile().getProfileImageUrl());
        intent.putExtra("email", user.getKakaoAccount().getEmail());

        intent.putExtra("isLeave", isLeave);
        intent.putExtra("isEmpty", isEmpty);

        // The intent is not started here. updateLinkAuthTokenForKakao starts it at once when a
        // token is already saved, or after a new token has been written to the Kakao profile; if
        // that update fails, no screen opens.
        this.updateLinkAuthTokenForKakao(intent);
    }

    private void requestCaptchaImage() {
        // Cancels a request still running before starting a new one, so that at most one captcha
        // request is tracked at a time.
        if (this.captchaReq != null) {
            this.captchaReq.cancel();
            this.captchaReq = null;
        }

        this.captchaReq = new HttpRequest()
                .setUrl(this.app.getConfig().getHttpUrl(this, "/captcha/img"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.BINARY)
                .setUseUiThread(true)
                .setListener(new HttpRequestOptions.HttpResponseListener() {

                    @Override
                    public void onSuccess(HttpRequest request, Object responseData) {
                        // Skips all UI work when the activity is finishing, because destroy may
                        // already have recycled the bitmap.
                        if(isFinishing()) {
                            return;
                        }

                        byte[] captchaData = (byte[]) responseData;
                        UserLoginActivity.this.log.debug("data >> " + captchaData.length);

                        // Recycles the previous bitmap before decoding the new bytes, so repeated
                        // reloads do not pile up bitmaps.
                        if(UserLoginActivity.this.captchaBitmap != null) {
                            UserLoginActivity.this.captchaBitmap.recycle();
                            UserLoginActivity.this.captchaBitmap = null;
                        }

                        UserLoginActivity.this.captchaBitmap = BitmapFactory.decodeByteArray(captchaData, 0, captchaData.length);
                        UserLoginActivity.this.captchaImage.setImageBitmap(UserLoginActivity.this.captchaBitmap);
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        DialogUtils.showDialog(context, getString(StringRes.failed_get_captcha));
                    }
                });

        this.captchaReq.execute(this);
    }

    private void requestKakaoLogin() {
        // 카카오톡이 설치되어 있으면 카카오톡으로 로그인, 아니면 카카오계정으로 로그인
        if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(this)) {
            this.log.debug(">>>>>>>>>>>>>>>>>>>>>>카카오톡 로그인 설치됨");

            // Both login paths report to the callback built in updateUi, so requestKakaoLogin must
            // not be called before updateUi.
            UserApiClient.getInstance().loginWithKakaoTalk(this, this.kakaoSessionCallback);
        } else {
            this.log.debug(">>>>>>>>>>>>>>>>>>>>>>카카오톡 로그인 미설치");
            UserApiClient.getInstance().loginWithKakaoAccount(this, this.kakaoSessionCallback);
        }
    }

    private void requestUserLogin(String linkType, String userId) {
        this.log.debug(">>>>>>> requestUserLogin " + linkType +" " + userId);
        // Saved before validation so that the battery-optimization result can replay exactly this
        // login.
        this.lastLoginLinkType = linkType;
        this.lastLoginId = userId;
        // The password and captcha answer are read for every link type, but the password is sent
        // only for "Z" and the answer only while the captcha row is visible; the password is also
        // passed on to device management.
        final String userPassword = this.passwordEdit.getText().toString();
        final String captchaAnswer = this.captchaEdit.getText().toString().trim();

        this.log.debug(">>>>>> 1 defaultLang: " + this.userCountry);

        // Any configured target forces KR. Otherwise a missing country falls back to the saved
        // userCountryIso, and then to "KR".
        if (this.app.getConfig().getTarget() != null) {
            this.userCountry = "KR";
        } else if(TextUtils.isEmpty(this.userCountry)) {
            this.userCountry = PrefUtils.get(context).getString("userCountryIso", "KR");
        }
        // A password login stops silently when the ID, the password, or a visible captcha answer
        // is empty; social logins need none of these fields.
        if (linkType.equals("Z") && (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userPassword) ||
                (this.captchaLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(captchaAnswer)))) {
            return;
        }

        this.progressView.show();

        final HttpRequest loginRequest = new HttpRequest();
        final String linkType1 = linkType;

        // Base parameters: type is always "1", and defaultLang is userCountry lowercased, e.g.
        // "KR" is sent as "kr".
        loginRequest
                .setUrl(this.app.getConfig().getHttpUrl(this, "/device/user/login.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameter("linkType", linkType)
                .addParameter("type", String.valueOf(1))
                .addParameter("id", userId)
                .addParameter("model", Build.MODEL)
                .addParameter("os", "Android " + Build.VERSION.RELEASE)
                .addParameter("defaultLang", this.userCountry.toLowerCase())
                .addParameter("orgId", this.app.getConfig().getDefaultOrgId())
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object responseData) {
                        try {
                            UserLoginActivity.this.progressView.hide();

                            JsonObject root = (JsonObject) responseData;
                            String result = root.get("result").getAsString();

                            if (result.equals("success")) {
                                JsonObject extras = root.getAsJsonObject("extras");
                                String userName = extras.get("name").getAsString();
                                String userAuthToken = extras.get("token").getAsString();
                                String deviceId = extras.get("deviceId").getAsString();

                                // On success the login ID is stored in DeviceSession together with
                                // the deviceId and token that the server issued.
                                DeviceSession.setUser(context, userId, deviceId, userAuthToken);

                                // Only the display name is kept, as a JSON string under userInfo.
                                JSONObject userInfo = new JSONObject();
                                userInfo.put("name", userName);
                                PrefUtils.put(context, "userInfo", userInfo.toString());
                                
                                // orgId may be JSON null. Then any earlier organization choice is
                                // removed from default preferences; otherwise the ID and name are
                                // saved under orgSelect as a serialized OrganizationInfo.
                                if(!extras.get("orgId").isJsonNull()) {
                                    String orgId = extras.get("orgId").getAsString();
                                    String orgName = extras.get("orgName").getAsString();

                                    UserSettingsOrgSelectDialogFragment.OrganizationInfo organizationInfo = new UserSettingsOrgSelectDialogFragment.OrganizationInfo(orgId, orgName);
                                    String organizationInfoJson = gson.toJson(organizationInfo);

                                    PrefUtils.put(PrefUtils.def(context), "orgSelect", organizationInfoJson);
                                } else {
                                    PrefUtils.remove(PrefUtils.def(context), "orgSelect");
                                }

                                if(extras.has("profileInfo")) {
                                    JsonObject profileInfo = extras.getAsJsonObject("profileInfo");
                                    String profileImagePath = JsonUtils.getAsString(profileInfo, "profileImagePath", null);
                                    String profileThumbnailImagePath = JsonUtils.getAsString(profileInfo, "profileThumbnailImagePath", null);

                                    // The server images are fetched again only for password logins
                                    // whose thumbnail path contains "sosea"; the full image uses
                                    // index 1 and the thumbnail index 2.
                                    if (linkType1.equals("Z") && (profileThumbnailImagePath != null) && profileThumbnailImagePath.contains("sosea")) {
                                        AppHelper.requestAndSaveProfileImage(context, 1, profileImagePath);
                                        AppHelper.requestAndSaveProfileImage(context, 2, profileThumbnailImagePath, "com.lanravex.android.emergency.ACTION_RELOAD_PROFILE_IMAGE");
                                    }
                                }

                                if(extras.has("receivers")) {
                                    JsonArray receivers = extras.getAsJsonArray("receivers");

                                    UserLoginActivity.this.log.debug("store receivers info json >> " + receivers.size());

                                    // The receivers array is stored as JSON text under
                                    // receiversInfoJson, and only when extras contains it.
                                    PrefUtils.put(context, "receiversInfoJson", gson.toJson(receivers));
                                } 

                                // rinfo is a nested {result, extras} block. On success its token
                                // and publishId go to DeviceSession.setReceiver, the subscribe
                                // broadcast is sent and the receiver service starts; on any other
                                // result only a toast shows, and the login still completes.
                                JsonObject rinfo = extras.getAsJsonObject("rinfo");

                                if(rinfo.get("result").getAsString().equals("success")) {
                                    JsonObject rinfoExtras = rinfo.getAsJsonObject("extras");
                                    String tokenForReceiver = rinfoExtras.get("token").getAsString();
                                    String publishId = rinfoExtras.get("publishId").getAsString();

                                    DeviceSession.setReceiver(context, userId, tokenForReceiver, publishId);

                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_RECEIVER_INTEGRATION_SUBSCRIBE"));
                                    ReceiverMainActivity.startReceiverMainService(context);
                                } else {
                                    DialogUtils.showToast(context, getString(StringRes.src_a_ul_210113_62020));
                                }

                                // When showIntroGuide returns false, the configured start-up
                                // activity opens with forceReceiverDeviceListSync=true; in both
                                // cases this screen finishes afterwards.
                                if (AppHelper.showIntroGuide(UserLoginActivity.this, 1)) {
                                    UserLoginActivity.this.log.debug(">>>>>>>>>>>>>>>>> Utils.showIntroGuide true " + linkType1);
                                } else {
                                    UserLoginActivity.this.log.debug(">>>>>>>>>>>>>>>>> Utils.showIntroGuide false " + linkType1);

                                        Intent intent = new Intent(UserLoginActivity.this.context, app.getConfig().getStartUpActivity());
                                        intent.putExtra("forceReceiverDeviceListSync", true);
                                        UserLoginActivity.this.startActivity(intent);

                                }

                                finish();
                            } else if (result.equals("empty")) {

                                DialogUtils.showDialog(context, getString(StringRes.src_a_rl_login_failed));

                            } else if (result.equals("maxDeviceCountExceeded")) {
                                // The server returns its limit and the registered devices. The
                                // dialog puts maxDeviceCount into the message, e.g. 3. Confirming
                                // opens UserDeviceManageActivity with the device list and the
                                // login data (link type, saved token, ID, password); declining
                                // leaves the user here.
                                final JsonObject extras = root.get("extras").getAsJsonObject();
                                final int maxDeviceCount = extras.get("maxDeviceCount").getAsInt();
                                AlertDialog dialog = new AlertDialog.Builder(context)
                                        .setMessage(String.format(getString(StringRes.src_a_rl_exceeded_maximum_device), maxDeviceCount))
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                JsonArray devices = extras.getAsJsonArray("devices");

                                                UserLoginActivity.this.log.debug("device arrays = " + devices.size());

                                                UserDeviceManageActivity.UserDeviceVo[] list = gson.fromJson(devices, UserDeviceManageActivity.UserDeviceVo[].class);

                                                if (list == null) {
                                                    UserLoginActivity.this.log.error(">>>>>>>>>>>>>>>>>> devices gson parser error, devices: " + list.length + ", " + list[0]);
                                                }

                                                Intent intent = new Intent(context, UserDeviceManageActivity.class);
                                                intent.putExtra("maxDeviceCount", maxDeviceCount);
                                                intent.putExtra("devices", list);
                                                intent.putExtra("linkType", linkType1);
                                                intent.putExtra("linkAuthToken", PrefUtils.get(context).getString("linkAuthToken", null));

                                                intent.putExtra("id", userId);
                                                intent.putExtra("password", userPassword);

                                                startActivity(intent);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null)
                                        .setCancelable(false)
                                        .create();
                                DialogUtils.show(context, dialog);
                            } else if (result.equals("enterCaptcha")) {
                                // Both captcha results reset the answer and load a new image
                                // through showCaptcha, after a dialog explains why.
                                DialogUtils.showDialog(context, getString(StringRes.enter_captcha));
                                showCaptcha();
                            } else if (result.equals("invalidCaptcha")) {
                                DialogUtils.showDialog(context, getString(StringRes.not_match_captcha));
                                showCaptcha();
                            } else if (result.equals("failure")) {
                                // Wrong credentials clear the password field. When extras has
                                // showCaptcha, that value decides whether the captcha row appears
                                // or is hidden for the next attempt.
                                DialogUtils.showDialog(context, getString(StringRes.src_a_rl_login_failed));

                                inputClearAndFocus(UserLoginActivity.this.passwordEdit);

                                if(root.has("extras")) {
                                    JsonObject extras = root.getAsJsonObject("extras");

                                    if(extras.has("showCaptcha")) {
                                        if(extras.get("showCaptcha").getAsBoolean()) {
                                            showCaptcha();
                                        } else {
                                            hideCaptcha();
                                        }
                                    }
                                }
                            } else {
                                // Any other result value shows the generic login-request error and
                                // clears the password.
                                DialogUtils.showDialog(context, getString(StringRes.src_a_rl_failed_req_login));

                                inputClearAndFocus(UserLoginActivity.this.passwordEdit);
                            }
                        } catch (Exception e) {
                            // Parse errors, for example a missing extras key on success, end in
                            // the same spinner-hide and dialog as a network failure.
                            UserLoginActivity.this.log.error("", e);
                            onFailure(request);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        UserLoginActivity.this.progressView.hide();
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rl_failed_req_login));
                    }
                });

        if (this.app.getConfig().getTarget() == null && TextUtils.isEmpty(this.app.getConfig().getTarget()) && (this.app.getConfig().getDefaultOrgId()) != null) {
            // The line number is added only when getTarget() returns null and a default orgId is
            // configured.
            loginRequest.addParameter("lineNumber", PhoneUtils.getKoreaLineNumber(this));
        }

        // A uuid saved in preferences is sent as deviceId; without one the parameter is left out.
        String uuid = PrefUtils.get(context).getString("uuid", null);

        if(uuid != null) {
            this.log.debug("use uuid - deviceId = " + uuid);
            loginRequest.addParameter("deviceId", uuid);
        }

        // Password logins send the password; social logins send the profile URLs and the link
        // token saved in preferences instead.
        if (linkType.equals("Z")) {
            loginRequest.addParameter("password", userPassword);

        } else {
            loginRequest.addParameter("profileImagePath", this.profileImagePath);
            loginRequest.addParameter("profileThumbnailImagePath", this.profileThumbnailImagePath);
            loginRequest.addParameter("linkAuthToken", PrefUtils.get(context).getString("linkAuthToken", null));
        }

        // Both profile paths are written to preferences for every link type, including password
        // logins, whatever the fields hold at that moment.
        PrefUtils.put(this, "profileImagePath", this.profileImagePath);
        PrefUtils.put(this, "profileThumbnailImagePath", this.profileThumbnailImagePath);

        if (this.captchaLayout.getVisibility() == View.VISIBLE) {
            loginRequest.addParameter("captchaAnswer", captchaAnswer);
        }

        // When the AppFreeMode feature bit is set, updateOrgIdNullValue=true is added.
        if(BitUtils.bitwise(this.app.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.AppFreeMode)) {
            loginRequest.addParameter("updateOrgIdNullValue", "true");
        }

        // Every parameter is added after setListener but before execute, so all of them go out
        // with this request.
        loginRequest.execute(this);
    }

    private void setUserID(Intent intent) {
        // A null intent is ignored. Otherwise a Kakao or Google link type shows the matching
        // re-login dialog, and a plain registerUserId fills in the ID and focuses the password
        // field.
        if (intent == null) {
            return;
        }

        this.log.debug(">>>>>>>>>>>>>> setUserID = " + intent.getData() + ", " + intent.getDataString());

        String registerUserId = intent.getStringExtra("registerUserId");
        String loginType = intent.getStringExtra("linkType");

        if ((loginType != null) && loginType.equals("K")) {
            DialogUtils.showDialog(UserLoginActivity.this, getString(StringRes.src_a_ul_again_login_kakao));

        } else if ((loginType != null) && loginType.equals("G")) {
            DialogUtils.showDialog(UserLoginActivity.this, getString(StringRes.src_a_ul_210113_19763));
            
        } else if (registerUserId != null) {
            this.idEdit.setText(registerUserId);
            this.passwordEdit.requestFocus();
        }
    }

    private void showCaptcha() {
        // Clears the old answer and requests a new image before showing the row, so a new
        // challenge is never shown next to an old answer.
        this.captchaEdit.setText(null);
        this.requestCaptchaImage();
        this.captchaLayout.setVisibility(View.VISIBLE);
    }

    private void showIntegrationMessage() {
        // Shows the integration notice until the user ticks the checkbox and presses OK; the flag
        // is then flipped and saved, and the check above skips the dialog from then on. OK without
        // the tick changes nothing.
        if (!AppHelper.FlagStore.getInstance(this).is(Flag.UserLoginIntegrationAlert)) {
            DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(this);
            final CheckBox checkHide = new CheckBox(this);
            checkHide.setText(StringRes.dont_show_again);
            AlertDialog dialogOrgInfo = builder.builder
                    .setTitle(getString(StringRes.src_ul_integration_info_title))
                    .setMessage(getString(StringRes.src_ul_integration_info_message))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (checkHide.isChecked()){
                            AppHelper.FlagStore.getInstance(context).flip(Flag.UserLoginIntegrationAlert).save();
                        }
                    })
                    .create();
            // The checkbox goes into the builder's layout after create() but before the dialog is
            // shown.
            builder.layout.addView(checkHide);
            DialogUtils.show(this, dialogOrgInfo);
        }
    }

    // 저장된 토큰이 없으면 새 토큰을 만들어 카카오 프로필 속성(link_auth_token)에 저장한 뒤 다음 화면으로 이동한다.
    static Function2 getKakaoSessionCallback(UserLoginActivity activity) { return activity.kakaoSessionCallback; }

    /**
     * Static accessors that take the activity as an argument and forward to its private Kakao
     * members.
     */
    static void updateLinkAuthTokenForKakaoOf(UserLoginActivity activity, Intent targetIntent) { activity.updateLinkAuthTokenForKakao(targetIntent); }

    static void registerCheckUserRegisterForKakaoOf(UserLoginActivity activity, User user) { activity.registerCheckUserRegisterForKakao(user); }

    private void updateLinkAuthTokenForKakao(final Intent targetIntent) {
        String savedToken = PrefUtils.get(context).getString("linkAuthToken", null);

        this.log.debug(">>>>>>>>>>>> updateLinkAuthTokenForKakao : " + targetIntent + ", saveToken : " + (savedToken != null));

        // 저장된 값이 있다면 추가 하지 않는다.
        if(savedToken != null) {
            if (targetIntent != null) {
                startActivity(targetIntent);
            }

            return;
        }

        // With no saved token a random UUID becomes the token. It is written to the Kakao property
        // link_auth_token first and saved locally only after the SDK reports success, so a failed
        // update leaves the preference empty and a later call tries again.
        this.progressView.show();
        
        String uuid = UuidUtils.getRandUUID();
        final String linkAuthToken = uuid;
        Map<String, String> properties = new HashMap<>();
        properties.put("link_auth_token", linkAuthToken);

        this.log.debug(">>>>>>>>>>>>>  makeToken updateLinkAuthTokenForKakao 2");

        UserApiClient.getInstance().updateProfile(properties, new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable throwable) {
                // The spinner is hidden for both outcomes; the target screen opens only after a
                // successful save, and an error shows the user-info failure dialog.
                UserLoginActivity.this.progressView.hide();
                if (throwable == null) {
                    PrefUtils.put(context, "linkAuthToken", linkAuthToken);

                    if (targetIntent != null) {
                        startActivity(targetIntent);
                    }
                } else {
                    UserLoginActivity.this.log.error(">>>>>>>>>>>> updateLinkAuthTokenForKakao error " + throwable);
                    DialogUtils.showDialog(context, getString(StringRes.src_a_rl_failed_get_user_info_error));
                }
                return null;
            }
        });
    }

    protected void setGoogleLoginButtonText(SignInButton signInButton, String buttonText) {
        // Sets the text on the first TextView child of the sign-in button and stops there; if the
        // button has no TextView child, nothing changes.
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);

                return;
            }
        }
    }

    @Override
    protected void  resume() { }

    @Override
    protected void updateUi() {
        // Creates the spinner that every network step uses, so no flow can start before updateUi
        // has run.
        this.progressView = new LoadingDialog(this);
        this.idEdit = (EditText) this.findViewById(ViewIds.idEdit);
        this.passwordEdit = (EditText) this.findViewById(ViewIds.passwordEdit);

        // Built here, which is why Kakao login depends on updateUi having run.
        this.kakaoSessionCallback = new KakaoLoginCallback(this);

        // Google 로그인 버튼  
        this.googleSignInBtn = (SignInButton) this.findViewById(ViewIds.googleSignInBtn);

        // This SignInButton starts Google Sign-In directly, without the location and country
        // checks that the googleLogin image button runs.
        this.googleSignInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserLoginActivity.this.log.debug(">>>>>>>> googleSignInBtn click");

                Intent signInIntent = UserLoginActivity.this.googleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, ACTIVITY_REQUESTCODE_GOOGLE_SIGN_IN);
            }
        });


        ImageButton googleLoginBtn = this.findViewById(ViewIds.googleLogin);

        googleLoginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserLoginActivity.this.log.debug(">>>>>>>> googleLogin");

                // The gimcheon target must pass the location check before the country lookup;
                // other builds go straight to getCountryInfo. The Kakao and register buttons below
                // use the same split.
                v.startAnimation(AnimationUtils.loadAnimation(UserLoginActivity.this, AnimIds.click));

                if (!TextUtils.isEmpty(UserLoginActivity.this.app.getConfig().getTarget()) && UserLoginActivity.this.app.getConfig().getTarget().equals("gimcheon")) {
                    getLocationInfo("G");
                } else {
                    getCountryInfo("G");
                }
            }
        });

        ImageButton kakaoLoginBtn = this.findViewById(ViewIds.kakaoLogin);

        kakaoLoginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(UserLoginActivity.this, AnimIds.click));

                if (!TextUtils.isEmpty(UserLoginActivity.this.app.getConfig().getTarget()) && UserLoginActivity.this.app.getConfig().getTarget().equals("gimcheon")) {
                    getLocationInfo("K");
                } else {
                    getCountryInfo("K");
                }
            }
        });

        // Any non-empty target hides Kakao login and its label.
        if(!TextUtils.isEmpty(this.app.getConfig().getTarget())) {
            findViewById(ViewIds.kakao_layout).setVisibility(View.GONE);
            findViewById(ViewIds.kakaoLoginLabel).setVisibility(View.GONE);
        }

        this.captchaLayout = (LinearLayout) this.findViewById(ViewIds.captchaLayout);
        this.captchaEdit = (EditText) this.findViewById(ViewIds.captchaEdit);
        this.captchaImage = (ImageView) this.findViewById(ViewIds.captchaImage);
        this.captchaReloadBtn = (ImageView) this.findViewById(ViewIds.captchaReloadBtn);
        this.captchaReloadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestCaptchaImage();
            }
        });

        this.loginBtn = (Button) this.findViewById(ViewIds.loginBtn);
        this.loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(UserLoginActivity.this, AnimIds.click));
                // Password login uses link type "Z" with the typed ID; requestUserLogin rejects
                // empty fields itself.
                requestUserLogin("Z", UserLoginActivity.this.idEdit.getText().toString());

            }
        });

        if (!TextUtils.isEmpty(this.app.getConfig().getTarget()) && this.app.getConfig().getTarget().equals("gimcheon")) {
            this.loginBtn.setBackgroundResource(DrawableRes.permission_dart_check_btn);
        }

        this.registerBtn = (TextView) this.findViewById(ViewIds.registerBtn);
        this.registerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                if (!TextUtils.isEmpty(UserLoginActivity.this.app.getConfig().getTarget()) && UserLoginActivity.this.app.getConfig().getTarget().equals("gimcheon")) {
                    // Registration starts with link type "Z", so moveToRegister opens a
                    // registration screen instead of a provider sign-in.
                    getLocationInfo("Z");
                } else {
                    getCountryInfo("Z");
                }
            }
        });

        this.findPasswordBtn = (TextView) this.findViewById(ViewIds.findPasswordBtn);
        this.findPasswordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the nested password-reset screen with no extras.
                Intent intent = new Intent(UserLoginActivity.this.context, UserLoginActivity.FindPasswordWebViewActivty.class);
                startActivity(intent);
            }
        });

        this.idEdit.addTextChangedListener(this);
        this.passwordEdit.addTextChangedListener(this);

        final ImageView bottomLogoImage = (ImageView) this.findViewById(ViewIds.bottomLogoImage);

        if (this.app.getExternalResources().getUserMainBottomLogoResourceId() != 0) {
            bottomLogoImage.setBackgroundResource(this.app.getExternalResources().getUserLoginBottomLogoResourceId());
            bottomLogoImage.setVisibility(View.VISIBLE);
            bottomLogoImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the home site in an external browser only when a URL is configured.
                    if(UserLoginActivity.this.app.getExternalResources().getHomeWebSiteUrl() != null) {
                        IntentLauncher.goUrlExternalWebBrowser(context, UserLoginActivity.this.app.getExternalResources().getHomeWebSiteUrl());
                    }
                }
            });
        }

        if (!TextUtils.isEmpty(this.app.getConfig().getTarget()) && this.app.getConfig().getTarget().equals("gimcheon")) {
            // The gimcheon target hides the bottom logo even if it was made visible above.
            bottomLogoImage.setVisibility(View.GONE);
        }

        // Replaces the sign-in button's label with the localized string through
        // setGoogleLoginButtonText.
        this.setGoogleLoginButtonText(this.googleSignInBtn,getString(StringRes.src_a_ul_210113_9949));
    }

    /**
     * Screen with ID and email fields that sends a password-reset request; its lifecycle hooks
     * other than create and updateUi do nothing.
     */
    public static class FindPasswordWebViewActivty extends BaseActivity {
        private LoadingDialog progressView;

        @Override
        protected void activityResult(int requestCode, int resultCode, Intent data) {
            this.log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  onActivityResult " + requestCode + ", " + data);
        }

        @Override
        protected void begin() {
        }

        @Override
        protected void create() {
            setTheme(StyleIds.AppTheme_new_user_register);
            setContentView(LayoutRes.activity_find_password);

            if(!TextUtils.isEmpty(this.app.getConfig().getTarget())) {
                // Any non-empty target recolors the status bar here, unlike the login screen,
                // which does so only for gimcheon.
                getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorRes.color_primary_dark_user));
            }
        }

        @Override
        public void destroy() {
        }

        @Override
        protected void handleBroadcastMessage(Context context, Intent intent) {
        }

        @Override
        protected void handleMessage(Message msg) {
        }

        @Override
        protected void pause() {
        }

        @Override
        protected void register() {
        }

        private void requestPasswordReset(final String id, final String email) {
            // Posts id and email with output=json; ut=U is fixed in the URL's query string.
            this.progressView.show();

            new HttpRequest()
                    .setUrl(this.app.getConfig().getHttpUrl(this, "/user/find/password.do?ut=U"))
                    .setMethod(HttpRequestOptions.HttpMethod.POST)
                    .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                    .setUseUiThread(true)
                    .addParameter("id", id)
                    .addParameter("email", email)
                    .addParameter("output", "json")
                    .setListener(new HttpRequestOptions.HttpResponseListener() {

                        @Override
                        public void onSuccess(HttpRequest request, Object responseData) {
                            try {
                                FindPasswordWebViewActivty.this.progressView.hide();

                                JsonObject jsonObject = (JsonObject) responseData;

                                String result = null;

                                // Keeps the JSON text of the last entry's value and matches
                                // substrings against it. For example, {"result":"success"} gives
                                // "\"success\"", which contains success. A value containing
                                // password_incorrect_check already matches the password_incorrect
                                // branch, which shows the same message.
                                for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                                    result = entry.getValue().toString();
                                }

                                if (result.contains("success")) {
                                    DialogUtils.showDialog(context,  getString(StringRes.text_find_pass_error_success, email));

                                } else if (result.contains("password_incorrect")) {
                                    DialogUtils.showDialog(context, getString(StringRes.text_find_pass_error_password_incorrect_check));

                                } else if (result.contains("enter_captcha")) {
                                    DialogUtils.showDialog(context, getString(StringRes.enter_captcha));

                                } else if (result.contains("not_match_captcha")) {
                                    DialogUtils.showDialog(context, getString(StringRes.not_match_captcha));

                                } else if (result.contains("password_incorrect_check")) {
                                    DialogUtils.showDialog(context, getString(StringRes.text_find_pass_error_password_incorrect_check));

                                }
                            } catch (Exception e) {
                                FindPasswordWebViewActivty.this.log.error("", e);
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
        protected void resume() {
        }

        @Override
        protected void updateUi() {
            this.progressView = new LoadingDialog(this);
            this.progressView.setTimeout(30000L);
            // Pan mode keeps the focused field visible above the soft keyboard without resizing
            // the layout.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            final EditText idEdit = (EditText) this.findViewById(ViewIds.idEdit);
            final EditText emailEdit = (EditText) this.findViewById(ViewIds.emailEdit);

            ImageButton requestFindPassBtn = (ImageButton) this.findViewById(ViewIds.requestFindPassBtn);
            requestFindPassBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An empty ID is reported first, then an empty email; the request is sent only
                    // when both hold text.
                    if (idEdit.getText().length() == 0) {
                        DialogUtils.showDialog(FindPasswordWebViewActivty.this.context, getString(StringRes.src_a_rr_enter_id));

                    } else if (emailEdit.getText().length() == 0) {
                        DialogUtils.showDialog(FindPasswordWebViewActivty.this.context, getString(StringRes.src_a_rr_enter_email_address));

                    } else {
                        requestPasswordReset(idEdit.getText().toString(), emailEdit.getText().toString());

                    }
                }
            });
        }
    }
}
