/*
 * Runs the user's license screen. It loads the registration info from the server and shows expiry,
 * receiver count and storage use. It pages the purchase history into a list and redeems coupons
 * behind a captcha. The first successful license load also starts the purchase list and a Play
 * Billing connection, which caches subscription SKU details. A plan choice goes through
 * checkLicenseInfo, beginPurchase and launchBillingFlow. Each purchase that billing reports in
 * onPurchasesUpdated is sent to the server, and the screen reloads. The purchaseApplied and
 * couponApplied flags carry outcomes to destroy, which broadcasts a user-info change.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.ui.ItemDividerView;
import com.lanravex.android.emergency.util.PagingUtils;
import com.lanravex.android.emergency.webkit.HaWebView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.BitUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.DistanceFormatter;
import app.util.ImageUtil;
import app.util.PrefUtils;

import com.google.zxing.BarcodeFormat;

import app.widget.LoadingDialog;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import com.lanravex.android.emergency.webkit.JavaScriptBridge;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Registers itself as the BillingClient's purchases listener. create restores saved subscription
 * records, updateUi builds the dialogs, views and plan menu, and begin loads the license.
 * loadLicenseInfo uses the loadingDialog that updateUi creates, so updateUi must have run before
 * begin.
 */
public class UserLicenseActivity extends BaseActivity implements PurchasesUpdatedListener {

    /**
     * Pairs a server order id (oid) with the product id it was bought for. Gson reads and writes
     * these by field name as a JSON array under the preference key "licenseSubsDatas", so renaming
     * the fields breaks records already saved.
     */
    public static class LicenseSubsData {
        private String oid;
        private String productId;

        public String getOid() {
            return oid;
        }

        public void setOid(String oid) {
            this.oid = oid;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }
    }
    /**
     * Shows the license plan page, license_view.html resolved against the app's HTTP base URL, in
     * an HaWebView. It exposes close() to the page's script so the page can end this screen.
     */
    public static class LicensePlanWebViewActivty extends BaseActivity {

        /**
         * Found in updateUi; begin loads into it, so it is null until updateUi runs.
         */
        private HaWebView webView;

        /**
         * Created in updateUi with a 30-second timeout. It is shown on every page start and hidden
         * on page finish or error.
         */
        private LoadingDialog loadingDialog;

        @Override
        protected void activityResult(int requestCode, int resultCode, Intent data) {

        }

        @Override
        protected void begin() {
            // The JavaScript bridge must be on the settings before load is called, because load
            // receives the settings object.
            HaWebView.WebViewSettings settings = new HaWebView.WebViewSettings();
            settings.setJavaScriptBridge(new JavaScriptBridge(){
               // Without @JavascriptInterface, WebView on API 17 and later does not expose close()
               // to page script. Calling it finishes this activity, not the parent license screen.
               @JavascriptInterface
               public void close() {
                   LicensePlanWebViewActivty.this.finish();
               }

               @Override
               public void simple() {
                   super.simple();
               }
            });
            // Shown before the first load as well as in onPageStarted, so the spinner covers the
            // gap until the first page callback.
            loadingDialog.show();
            webView.load(settings, new HaWebView.WebViewCallback() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    loadingDialog.hide();
                }

                @Override
                public void onJsAlert(String selector, String url) {

                }

                @Override
                public boolean onPageStarted(WebView view, String url) {
                    loadingDialog.show();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                }

                @Override
                public void onOpenFileChooser(Intent intent, int requestCode) {

                }

                // Logs the failing URL and hides the spinner, so a load error does not leave the
                // screen blocked until the timeout.
                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String fallingUrl) {
                    log.error("errorCode=" + errorCode + " description=" + description + " fallingUrl=" + fallingUrl);
                    loadingDialog.hide();
                }
            }, app.getConfig().getHttpUrl(this, "/res/html/license_view.html"));
        }

        @Override
        protected void create() {
            setContentView(LayoutRes.activity_webview);
        }

        @Override
        public void destroy() {

        }

        @Override
        protected void pause() {

        }

        @Override
        protected void handleBroadcastMessage(Context context, Intent intent) {

        }

        @Override
        protected void resume() {

        }

        @Override
        protected void handleMessage(Message msg) {

        }

        /**
         * Creates the dialog and finds the web view that begin depends on, so this must run before
         * begin.
         */
        @Override
        protected void updateUi() {
            loadingDialog = new LoadingDialog(this);
            // 30000 ms, that is 30 seconds, after which the loading dialog gives up on its own.
            loadingDialog.setTimeout(30000L);
            getSupportActionBar().setTitle(StringRes.menu_a_ul_plan);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            webView = findViewById(ViewIds.webView);
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
            // The action bar up arrow closes the plan page and returns to the previous screen.
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        protected void register() {

        }
    }

    /**
     * Feeds PurchaseItem rows to the purchase ListView. It starts empty, is appended to by
     * showPurchases and cleared by loadPurchases(1).
     */
    private class PurchaseListAdapter extends ArrayAdapter {

        private final int rowLayout;

        public PurchaseListAdapter(int rowLayout) {
            // Uses the enclosing activity's context field, which is why this is an inner,
            // non-static class.
            super(context, rowLayout, new ArrayList());
            this.rowLayout = rowLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This adapter creates every row as a PurchaseRowView, so a recycled convertView from
            // this list can be cast back and reused instead of inflating again.
            PurchaseRowView reusable = (PurchaseRowView) convertView;
            PurchaseRowView row = reusable == null ? new PurchaseRowView(rowLayout) : reusable;
            PurchaseItem item = (PurchaseItem) getItem(position);
            TextView numText = row.numText;
            numText.setText(String.valueOf(item.number));
            // regDate is epoch milliseconds from the server, wrapped in a Date for DateUtils
            // formatting.
            row.dateText.setText(DateUtils.getDateTime(2, 2, new Date(item.regDate)));
            row.storeText.setText(item.store);
            row.productText.setText(item.productInfo);
            return row;
        }
    }

    /**
     * One purchase-history row. Gson fills orderId through regDate by field name from the server's
     * "list" array. number is not sent by the server; showPurchases computes it from the paging
     * data.
     */
    private static class PurchaseItem {
        private String orderId;
        private String productId;
        private String productInfo;
        private String store;
        private long regDate;
        private int number;
    }
    /**
     * One list row. It inflates the row layout into itself and caches its four TextViews, so
     * getView only sets text on a reused row.
     */
    private class PurchaseRowView extends LinearLayout {
        private final TextView numText;
        private final TextView dateText;
        private final TextView storeText;
        private final TextView productText;

        public PurchaseRowView(int rowLayout) {
            super(context);
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is true, so the inflated children hang under this LinearLayout and the
            // lookups below search them.
            View layout = inflater.inflate(rowLayout, this, true);
            numText = layout.findViewById(ViewIds.numText);
            dateText = layout.findViewById(ViewIds.dateText);
            storeText = layout.findViewById(ViewIds.storeText);
            productText = layout.findViewById(ViewIds.productText);
        }

    }
    /**
     * Popup item ids. updateUi adds only the four subscription ids, 100 to 103, to planMenu. The
     * click listener still routes ids 1 to 4 to a LicensePurchaseDialog and id 5 to a direct
     * in-app purchase.
     */
    public static final int POPUP_MENU_LICENSE_DATE = 1;
    public static final int POPUP_MENU_LICENSE_SPACE = 2;
    public static final int POPUP_MENU_LICENSE_RECEIVER = 3;
    public static final int POPUP_MENU_LICENSE_SUBSCRIBE_SPACE = 4;
    public static final int POPUP_MENU_LICENSE_MEDIA_FILE_DOWNLOAD = 5;
    public static final int POPUP_MENU_LICENSE_SUBSCRIBE_BASIC = 100;
    public static final int POPUP_MENU_LICENSE_SUBSCRIBE_STRANDARD = 101;
    public static final int POPUP_MENU_LICENSE_SUBSCRIBE_ADVANCED = 102;
    public static final int POPUP_MENU_LICENSE_SUBSCRIBE_PREMIUM = 103;

    /**
     * Request code that activityResult matches to take a scanned QR text into the coupon field.
     */
    public static final int ACTIVITY_REQUESTCODE_QR_CODE = 1;
    private final Gson gson = new Gson();
    /**
     * Maps a SKU string to its SkuDetails. queryBillingSkus fills it and launchBillingFlow reads
     * it. It holds only SKUs the store returned for the four subscriptions queried.
     */
    private final HashMap skuDetailsMap = new HashMap();

    /**
     * Paging metadata from the latest purchase-list response, replaced on each one. It is null
     * until the first response; loadPurchases and the scroll listener read it to pick the delay
     * and the next page.
     */
    private PagingUtils paging;
    private LoadingDialog loadingDialog;

    private Button purchaseButton;

    private Button couponButton;

    private LinearLayout licenseLayout;
    private LinearLayout licenseEmptyLayout;
    private ItemDividerView licenseSubsItem;
    private ItemDividerView expireDateItem;
    private ItemDividerView spaceItem;
    private ItemDividerView purchaseItem;

    private TextView subProductInfoText;
    private TextView expireDateText;
    private TextView receiverText;
    private TextView spaceInfoText;
    private TextView maxSpaceInfoText;

    private ProgressBar spaceProgressBar;
    private ProgressBar listRefreshProgressBar;

    private ListView listView;

    private PurchaseListAdapter purchaseAdapter;
    private PopupMenu planMenu;

    private ProgressDialog progressDialog;
    private BillingClient billingClient;
    /**
     * Set after the server applies a purchase. destroy then broadcasts ACTION_USER_INFO_CHANGED so
     * other screens refresh the user info.
     */
    private boolean purchaseApplied;
    /**
     * Set after a coupon succeeds. destroy sends its own ACTION_USER_INFO_CHANGED broadcast, so a
     * session with both a coupon and a purchase sends two.
     */
    private boolean couponApplied;
    /**
     * Read only in checkLicenseInfo. When it is null or empty, the server's current subscription
     * decides whether a new purchase may begin.
     */
    private List purchaseList;
    /**
     * Saved subscription records, restored in create and appended by saveSubsData. It must not be
     * null, because launchBillingFlow and saveSubsData use it directly.
     */
    private List subsDataList;
    /**
     * Switches the billing callbacks between two modes. While null they show progress and result
     * dialogs. Otherwise they release a permit instead, so a caller blocked on the semaphore can
     * go on without dialogs.
     */
    private Semaphore requestLock;

    /**
     * The coupon dialog's views are inflated anew by each showCouponDialog. These fields point at
     * the latest dialog and are null until the first one opens.
     */
    private View couponDialogView;
    private EditText captchaEdit;
    private EditText couponEdit;
    private ItemDividerView captchaLayout;
    private ImageView captchaImage;
    /**
     * The captcha image now on screen, owned by this activity. It is recycled before a new image
     * replaces it and released when the coupon dialog is dismissed.
     */
    private Bitmap captchaBitmap;
    /**
     * The latest captcha fetch. requestCaptchaImage cancels it before starting another, so an
     * older response does not overwrite a newer image.
     */
    private HttpRequest captchaRequest;

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful QR scan fills the coupon field. The code is the text after the last
        // slash, so "a/b/XYZ9" gives "XYZ9". Text with no slash gives pos -1 and the whole text,
        // and a trailing slash gives an empty code.
        if (requestCode == ACTIVITY_REQUESTCODE_QR_CODE && resultCode == Activity.RESULT_OK) {
            BarcodeFormat barcodeFormat = (BarcodeFormat) data.getSerializableExtra("format");
            String rawText = data.getStringExtra("text");
            int pos = rawText.lastIndexOf("/");
            // lastIndexOf returns at most length-1, so this test holds for any non-null scan text.
            if (rawText.length() > pos) {
                String code = rawText.substring(pos + 1);
                couponEdit.setText(code);
            }
        }
    }

    @Override
    protected void begin() {
        // The first license load also starts the purchase list and billing, through
        // showLicenseInfo.
        loadLicenseInfo();
    }

    /**
     * Gate before a purchase. It does nothing until billing is connected, so plan choices made
     * before setup are dropped. It asks the server for the current license. Purchasing proceeds if
     * the server reports no subscription or only free_subscribe. A paid subscription shows a
     * dialog naming it instead. number is used only in the log line.
     */
    private void checkLicenseInfo(String skuCode, int number) {
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/user/license/info.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(this))
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest httpRequest) {
                        // Also reached from onSuccess for non-success results and parse errors. In
                        // dialog mode it reports the failure; with requestLock set it only
                        // releases the permit.
                        if (requestLock == null) {
                            progressDialog.dismiss();
                            DialogUtils.showDialog(context, getString(StringRes.src_a_ul_license_pre_proc_falied_get_license_info));
                        } else {
                            requestLock.release();
                        }
                    }

                    @Override
                    public void onSuccess(HttpRequest httpRequest, Object object) {
                        progressDialog.dismiss();
                        try {
                            JsonObject json = (JsonObject) object;
                            String result = json.get("result").getAsString();
                            if (result.equals("success")) {
                                JsonObject extras = json.getAsJsonObject("extras");
                                // mediaDownloadCount must be present and numeric; otherwise the
                                // exception below routes the response to onFailure.
                                int mediaDownloadCount = extras.get("mediaDownloadCount").getAsInt();
                                // If "subs" is missing, get returns null and isJsonNull throws.
                                // The catch turns that into onFailure rather than allowing the
                                // purchase.
                                if ((purchaseList == null || purchaseList.isEmpty()) && !extras.get("subs").isJsonNull()) {
                                    JsonObject subJson = extras.get("subs").getAsJsonObject();
                                    // free_subscribe counts as having no paid subscription, so the
                                    // user may buy one over it.
                                    if (subJson.get("productId").getAsString().equals("free_subscribe")) {
                                        log.error(">>>>>>>>>>>>>>>>>>> 결제 시작 " + skuCode + ", " + number);
                                        beginPurchase(skuCode);
                                    } else {
                                        DialogUtils.showDialog(context,
                                                getString(StringRes.src_a_ul_license_pre_proc_subs_title),
                                                getString(StringRes.src_a_ul_license_pre_proc_subs_message, subJson.get("productInfo").getAsString()));
                                    }
                                } else {
                                    // A non-empty purchaseList, or a null subscription, skips the
                                    // current-subscription check.
                                    beginPurchase(skuCode);
                                }
                            } else {
                                onFailure(httpRequest);
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            onFailure(httpRequest);
                        }
                    }
                })
                .execute(this);
    }

    /**
     * Restores subsDataList from preferences. The default "[]" gives an empty list rather than
     * null, so later isEmpty and add calls work on a first launch.
     */
    @Override
    protected void create() {
        setContentView(LayoutRes.activity_user_license);
        String jsonText = PrefUtils.get(this).getString("licenseSubsDatas", "[]");
        // The TypeToken keeps the element type. Without it Gson would build generic maps, and the
        // LicenseSubsData casts in saveSubsData and launchBillingFlow would fail.
        Type subsType = new TypeToken<ArrayList<LicenseSubsData>>(){}.getType();
        subsDataList = new Gson().fromJson(jsonText, subsType);
        log.error("license subs datas >> " + subsDataList.size());
    }

    /**
     * Ends the billing connection, if one was started, to release the billing service. It then
     * sends the change broadcasts for an applied coupon or purchase. A caller that launched this
     * screen with redirectUserMain also gets UserMainActivity opened.
     */
    @Override
    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        if (couponApplied) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lanravex.android.emergency.ACTION_USER_INFO_CHANGED"));
        }
        if (getIntent().getBooleanExtra("redirectUserMain", false)) {
            startActivity(new Intent(UserLicenseActivity.this, UserMainActivity.class));
        }
        if (purchaseApplied) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lanravex.android.emergency.ACTION_USER_INFO_CHANGED"));
        }
    }

    @Override
    protected void pause() {

    }

    /**
     * Package-level static accessors that expose the latest coupon dialog's views and
     * validateCoupon to other classes in this package. Each returns whatever the last
     * showCouponDialog stored, null before the first one.
     */
    static EditText getCouponEdit(UserLicenseActivity activity) { return activity.couponEdit; }

    static EditText getCaptchaEdit(UserLicenseActivity activity) { return activity.captchaEdit; }

    static ItemDividerView getCaptchaLayout(UserLicenseActivity activity) { return activity.captchaLayout; }

    static void callValidateCoupon(UserLicenseActivity activity, AlertDialog dialog, String code, String captcha) { activity.validateCoupon(dialog, code, captcha); }

    /**
     * Posts the coupon code and captcha answer; the server's result string picks the outcome.
     * Captcha results show the captcha row with a fresh image. invalidCode clears the code, and
     * the server's showCaptcha decides the captcha row. success closes the dialog and reloads the
     * license and list. Other known results only show a message and leave the dialog open. Unknown
     * results fall to the generic error.
     */
    private void validateCoupon(AlertDialog conponDialog, String couponCode, String captchaAnswer) {
        progressDialog.show();
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/user/coupon/valid.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(this))
                .addParameter("couponCode", couponCode)
                .addParameter("captchaAnswer", captchaAnswer)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest httpRequest) {
                        progressDialog.dismiss();
                        DialogUtils.showDialog(context, getString(StringRes.layout_a_ul_coupon_valid_error));
                    }

                    @Override
                    public void onSuccess(HttpRequest httpRequest, Object object) {
                        progressDialog.dismiss();
                        try {
                            JsonObject json = (JsonObject) object;
                            String result = json.get("result").getAsString();
                            // enterCaptcha and invalidCaptcha both reveal the captcha row and
                            // fetch a new image, so the next try answers the image on screen.
                            if (result.equals("enterCaptcha")) {
                                resetCouponDialog();
                                DialogUtils.showDialog(context, getString(StringRes.enter_captcha));
                            } else if (result.equals("invalidCaptcha")) {
                                resetCouponDialog();
                                DialogUtils.showDialog(context, getString(StringRes.not_match_captcha));
                            } else if (result.equals("invalidCode")) {
                                JsonObject extras = json.getAsJsonObject("extras");
                                // After a bad code the server says whether a captcha is now
                                // required; if not, the row is hidden and its old answer cleared.
                                if (extras.get("showCaptcha").getAsBoolean()) {
                                    resetCouponDialog();
                                } else {
                                    hideCouponCaptcha();
                                }
                                couponEdit.setText(null);
                                DialogUtils.showDialog(context, getString(StringRes.layout_a_ul_coupon_valid_invalid_code, couponCode));
                            } else {
                                // Every result past the captcha cases hides the captcha row first.
                                hideCouponCaptcha();
                                if (result.equals("success")) {
                                    DialogUtils.showDialog(context, getString(StringRes.layout_a_ul_coupon_valid_success));
                                    // Dismisses only a dialog still on screen. The coupon dialog
                                    // may already have closed while the request ran.
                                    if (conponDialog.isShowing())
                                        conponDialog.dismiss();
                                    couponApplied = true;
                                    // Reloads both the license summary and page 1 of the
                                    // purchases, so the new coupon shows at once. Billing is not
                                    // restarted, because billingClient is already set.
                                    loadLicenseInfo();
                                    loadPurchases(1);
                                } else if (result.equals("used")) {
                                    DialogUtils.showDialog(context, getString(StringRes.layout_a_ul_coupon_valid_used, couponCode));
                                } else if (result.equals("differentSubscription")) {
                                    DialogUtils.showDialog(context, getString(StringRes.layout_a_ul_coupon_valid_different_subs));
                                } else if (result.equals("beforeStart")) {
                                    DialogUtils.showDialog(context, getString(StringRes.layout_a_ul_coupon_valid_before_start));
                                } else if (result.equals("afterEnd")) {
                                    DialogUtils.showDialog(context, getString(StringRes.layout_a_ul_coupon_valid_after_end));
                                } else if (result.equals("activeSubsExists")) {
                                    DialogUtils.showDialog(context, getString(StringRes.layout_a_ul_coupon_valid_active_subs_exists));
                                } else {
                                    onFailure(httpRequest);
                                }
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            onFailure(httpRequest);
                        }
                    }
                })
                .execute(this);

    }
    /**
     * Fetches one page of purchase history and appends it through showPurchases. Page 1 clears the
     * adapter first, so a refresh starts clean. The visible spinner doubles as the scroll
     * listener's in-flight flag.
     */
    private void loadPurchases(int page) {
        View progressBar = listRefreshProgressBar;
        progressBar.setVisibility(View.VISIBLE);
        if (page == 1) {
            purchaseAdapter.clear();
        }
        // No forced wait for page 1 or before any paging is known; later pages wait at least 1500
        // ms. For example, loadPurchases(3) after a loaded page 2 gets 1500.
        int sleepMillis = paging == null || page == 1 ? 0 : 1500;
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/user/license/purchases/list.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .setMinWaitTimeMillis(sleepMillis)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(this))
                .addParameter("page", String.valueOf(page))
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest httpRequest) {
                        listRefreshProgressBar.setVisibility(View.GONE);
                        DialogUtils.showDialog(context, getString(StringRes.src_a_ul_failed_get_purchase_info));
                    }

                    @Override
                    public void onSuccess(HttpRequest httpRequest, Object object) {
                        listRefreshProgressBar.setVisibility(View.GONE);
                        try {
                            JsonObject json = (JsonObject) object;
                            String result = json.get("result").getAsString();
                            if (result.equals("success")) {
                                showPurchases(json);
                            } else if (result.equals("failure")) {
                                onFailure(httpRequest);
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            onFailure(httpRequest);
                        }
                    }
                })
                .execute(context);
    }
    /**
     * Loads the registration info that showLicenseInfo renders. Coupon success and each applied
     * purchase call it again.
     */
    private void loadLicenseInfo() {
        loadingDialog.show();
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/user/getRegisterInfo.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(this))
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest httpRequest) {
                        loadingDialog.hide();
                        DialogUtils.showDialog(context, getString(StringRes.src_a_ul_failed_get_license_info));
                    }

                    @Override
                    public void onSuccess(HttpRequest httpRequest, Object object) {
                        loadingDialog.hide();
                        try {
                            JsonObject json = (JsonObject) object;
                            String result = json.get("result").getAsString();
                            if (result.equals("success")) {
                                showLicenseInfo(json);
                            } else if (result.equals("failure")) {
                                onFailure(httpRequest);
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            onFailure(httpRequest);
                        }
                    }
                })
                .execute(this);
    }
    /**
     * Reports a billing purchase token to the server, which applies it. If extras.subscribe is
     * true, the oid is saved and the screen reloads. Otherwise the in-app item is consumed
     * locally. "empty" means the server found no user info. "consumed" means the token was already
     * processed; with requestLock set the item is still consumed locally.
     */
    private void initAndConsumePurchase(String packageName, String sku, String purchaseToken) {
        if (requestLock == null) {
            // In dialog mode a blocking progress dialog covers the whole server and consume
            // sequence.
            DialogUtils.show(this, progressDialog, getString(StringRes.src_a_ul_license_applied_please_wait));
        }
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/user/purchase/initAndConsume.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(this))
                .addParameter("packageName", packageName)
                .addParameter("sku", sku)
                .addParameter("purchaseToken", purchaseToken)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest httpRequest) {
                        if (requestLock == null) {
                            progressDialog.dismiss();
                            DialogUtils.showDialog(context, getString(StringRes.src_a_ul_failed_license_applied));
                        } else {
                            requestLock.release();
                        }
                    }

                    @Override
                    public void onSuccess(HttpRequest httpRequest, Object object) {
                        // Dismissed for any server reply. On the in-app path consumeItem may show
                        // it again while consuming.
                        progressDialog.dismiss();
                        try {
                            JsonObject json = (JsonObject) object;
                            String result = json.get("result").getAsString();
                            if (result.equals("success")) {
                                JsonObject extras = json.getAsJsonObject("extras");
                                // oid identifies the server-side order. It is stored with the SKU
                                // only for subscriptions.
                                String key = extras.get("oid").getAsString();
                                boolean subscribeAction = extras.get("subscribe").getAsBoolean();
                                log.error("oid > " + key);
                                if (subscribeAction) {
                                    saveSubsData(sku, key);
                                    if (requestLock != null) {
                                        requestLock.release();
                                    }
                                    purchaseApplied = true;
                                    loadLicenseInfo();
                                    // Page 1 reload replaces the list, so the new purchase appears
                                    // with renumbered rows.
                                    loadPurchases(1);
                                } else {
                                    // Non-subscription items are consumed so the same in-app
                                    // product can be bought again.
                                    consumeItem(sku, true);
                                }
                            } else if (result.equals("empty")) {
                                if (requestLock == null) {
                                    DialogUtils.showDialog(context, getString(StringRes.src_a_ul_empty_user_info));
                                } else {
                                    requestLock.release();
                                }
                            } else if (result.equals("consumed")) {
                                if (requestLock == null) {
                                    DialogUtils.showDialog(context, getString(StringRes.src_a_ul_license_has_already_processed));
                                } else {
                                    consumeItem(sku, true);
                                }
                            } else if (result.equals("failure")) {
                                onFailure(httpRequest);
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            onFailure(httpRequest);
                        }
                    }
                })
                .execute(this);


    }

    @Override
    protected void register() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    /**
     * Builds the dialogs, views, list and plan menu. The loading dialog is shown at once and
     * hidden by the first license response.
     */
    @Override
    protected void updateUi() {
        getSupportActionBar().setTitle(StringRes.src_a_ul_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss the progress dialog while a purchase is being
        // applied.
        progressDialog.setCancelable(false);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        purchaseButton = findViewById(ViewIds.purchaseBtn);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planMenu.show();
            }
        });

        couponButton = findViewById(ViewIds.couponBtn);
        couponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCouponDialog();
            }
        });

        licenseLayout = findViewById(ViewIds.licenseLayout);
        licenseEmptyLayout = findViewById(ViewIds.licenseEmptyLayout);
        licenseSubsItem = findViewById(ViewIds.licenseSubsItemView);
        expireDateItem = findViewById(ViewIds.exprieDateItemView);
        spaceItem = findViewById(ViewIds.spaceItemView);
        purchaseItem = findViewById(ViewIds.purchaseItemView);
        subProductInfoText = findViewById(ViewIds.licneseSubProductInfoText);
        expireDateText = findViewById(ViewIds.licneseExprieDateText);
        receiverText = findViewById(ViewIds.licenseReceiverText);
        spaceProgressBar = findViewById(ViewIds.spaceProgressBar);
        spaceInfoText = findViewById(ViewIds.spaceInfoText);
        maxSpaceInfoText = findViewById(ViewIds.maxSpaceInfoText);

        listRefreshProgressBar = findViewById(ViewIds.listRefreshProgressBar);
        listView = findViewById(ViewIds.logListView);
        purchaseAdapter = new PurchaseListAdapter(LayoutRes.activity_user_license_list_row);
        listView.setAdapter(purchaseAdapter);
        // Loads the next page when the last row becomes visible. lastRequested keeps the total row
        // count at the last request. For example, 20 rows with rows 12 to 19 visible gives 12+8 =
        // 20, which matches the total, so page 2 loads and lastRequested becomes 20. Later
        // callbacks at 20 are ignored until more rows arrive.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastRequested;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int wholeItemCount = firstVisibleItem + visibleItemCount;
                // With an empty list 0+0 equals 0, but lastRequested starts at 0, so nothing is
                // requested before the first rows arrive and paging is set.
                if (wholeItemCount == totalItemCount && lastRequested != wholeItemCount) {
                    // Also requires the spinner to be hidden, so no second page is requested while
                    // one is in flight.
                    if (paging.getCurrentPage() < paging.getTotalPage() && listRefreshProgressBar.getVisibility() == View.GONE) {
                        loadPurchases(paging.getCurrentPage() + 1);
                        lastRequested = wholeItemCount;
                    }
                }
            }
        });
        // Holds only the four monthly subscription plans. Each entry's id doubles as its order, so
        // they appear basic, standard, advanced, premium.
        planMenu = new PopupMenu(context, purchaseButton);
        planMenu.getMenu().add(0, POPUP_MENU_LICENSE_SUBSCRIBE_BASIC, POPUP_MENU_LICENSE_SUBSCRIBE_BASIC, getString(StringRes.src_a_ul_product_basic));
        planMenu.getMenu().add(0, POPUP_MENU_LICENSE_SUBSCRIBE_STRANDARD, POPUP_MENU_LICENSE_SUBSCRIBE_STRANDARD, getString(StringRes.src_a_ul_product_standard));
        planMenu.getMenu().add(0, POPUP_MENU_LICENSE_SUBSCRIBE_ADVANCED, POPUP_MENU_LICENSE_SUBSCRIBE_ADVANCED, getString(StringRes.src_a_ul_product_advance));
        planMenu.getMenu().add(0, POPUP_MENU_LICENSE_SUBSCRIBE_PREMIUM, POPUP_MENU_LICENSE_SUBSCRIBE_PREMIUM, getString(StringRes.src_a_ul_product_premium));
        planMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The value returned tells PopupMenu whether the click was handled; ids matching
                // no branch return false.
                int itemId = item.getItemId();
                boolean skuLocked = true;
                if (!(itemId == POPUP_MENU_LICENSE_DATE
                    || itemId == POPUP_MENU_LICENSE_SPACE
                    || itemId == POPUP_MENU_LICENSE_RECEIVER
                    || itemId == POPUP_MENU_LICENSE_SUBSCRIBE_SPACE)) {
                    if (itemId == POPUP_MENU_LICENSE_MEDIA_FILE_DOWNLOAD) {
                        // The media-download product skips checkLicenseInfo, so neither the server
                        // check nor the billing-ready check runs for it.
                        beginPurchase("media_file_download_1");
                    } else if (itemId == POPUP_MENU_LICENSE_SUBSCRIBE_BASIC) {
                        String sku = "basic_subscribe_1month";
                        // The second argument to checkLicenseInfo only appears in its log line.
                        checkLicenseInfo(sku, 0);
                    } else if (itemId == POPUP_MENU_LICENSE_SUBSCRIBE_STRANDARD) {
                        String sku = "standard_subscribe_1month";
                        checkLicenseInfo(sku, 1);
                    } else if (itemId == POPUP_MENU_LICENSE_SUBSCRIBE_ADVANCED) {
                        String sku = "advanced_subscribe_1month";
                        checkLicenseInfo(sku, 2);
                    } else if (itemId == POPUP_MENU_LICENSE_SUBSCRIBE_PREMIUM) {
                        String sku = "premium_subscribe_1month";
                        checkLicenseInfo(sku, 4);
                    } else {
                        skuLocked = false;
                    }
                } else {
                    // Ids 1 to 4 open a LicensePurchaseDialog of the matching type. The SKU it
                    // reports goes through checkLicenseInfo like the subscription entries.
                    LicensePurchaseDialog.LicenseType type = null;
                    if (item.getItemId() == POPUP_MENU_LICENSE_DATE) {
                        type = LicensePurchaseDialog.LicenseType.Date;
                    } else if (item.getItemId() == POPUP_MENU_LICENSE_SPACE) {
                        type = LicensePurchaseDialog.LicenseType.Space;
                    } else if (item.getItemId() == POPUP_MENU_LICENSE_RECEIVER) {
                        type = LicensePurchaseDialog.LicenseType.Receiver;
                    } else if (item.getItemId() == POPUP_MENU_LICENSE_SUBSCRIBE_SPACE) {
                        type = LicensePurchaseDialog.LicenseType.SubscribeSpace;
                    }
                    LicensePurchaseDialog dialog = new LicensePurchaseDialog();
                    dialog.setType(type);
                    dialog.setOnSelectedListener(new LicensePurchaseDialog.SelectionListener() {
                        @Override
                        public void onSelected(String sku) {
                            log.error("selected purchase sku >> " + sku);
                            checkLicenseInfo(sku, 0);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "user_license_select_dlaog_fragment");
                }
                return skuLocked;
            }
        });
    }
    /**
     * Hides the captcha row and clears its answer, so a stale answer is not sent with the next
     * coupon.
     */
    public void hideCouponCaptcha() {
        if (captchaLayout.getVisibility() != View.GONE) {
            captchaLayout.setVisibility(View.GONE);
        }
        captchaEdit.setText(null);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.activity_user_license, menu);
        return true;
    }

    /**
     * Up finishes the screen. planAction opens the plan web page, couponAction the coupon dialog,
     * and subscribeCheck the store's subscription page with no SKU filter.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == ViewIds.planAction) {
            startActivity(new Intent(this, LicensePlanWebViewActivty.class));
        } else if (item.getItemId() == ViewIds.couponAction) {
            showCouponDialog();
        } else if (item.getItemId() == ViewIds.subscribeCheck) {
            openPlayStoreSubscriptions(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        log.error("hasCapture >> " + hasCapture);
    }

    /**
     * Billing results arrive here after launchBillingFlow. Each purchase is sent to the server
     * with its first SKU and token; the server's reply decides whether it is a subscription or an
     * item to consume. A null list with OK, a cancel, or any error is only logged.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        log.error(">>>>>>>>>>>>>> responseCode=" + responseCode + " purchases=" + purchases);
        // response code 0: ok, 1: user canceled
        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                String sku = (String) purchase.getSkus().get(0);
                log.error("purchas sku : " + sku + " TOKEN >> " + purchase.getPurchaseToken());
                initAndConsumePurchase(getPackageName(), sku, purchase.getPurchaseToken());
            }
        } else if (responseCode == 0 && purchases == null) {
            log.error("subscribe ok.");
        } else if (responseCode == 1) {
            log.error("user cancel.");
        } else {
            log.error("failed.");
        }
    }

    /**
     * With a null SKU it opens the store's general subscriptions page. Otherwise it links to the
     * one SKU for this app's package. The ACTION_VIEW intent goes to whatever app handles the URL.
     */
    public void openPlayStoreSubscriptions(String sku) {
        String subscriptionUrl = sku == null ?
                "https://play.google.com/store/account/subscriptions" :
                String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                sku, getApplicationContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(subscriptionUrl));
        startActivity(intent);
    }

    /**
     * Shows the captcha row, clears the old answer and fetches a new image. validateCoupon uses it
     * when the server asks for or rejects a captcha.
     */
    private void resetCouponDialog() {
        if (captchaLayout.getVisibility() != View.VISIBLE)
            captchaLayout.setVisibility(View.VISIBLE);
        captchaEdit.setText(null);
        requestCaptchaImage();
    }

    /**
     * Builds a fresh coupon dialog on each call and points the coupon and captcha fields at its
     * views. The QR button's click listener is empty, and the DialogShowListener receives the
     * activity and the dialog. Dismissing the dialog releases the captcha bitmap.
     */
    private void showCouponDialog() {
        DialogUtils.CustomDialogBuilder customDialogBuilder = DialogUtils.getCustomAlertDialogBuilder(context);
        couponDialogView =
                getLayoutInflater().inflate(LayoutRes.activity_user_license_coupon_dialog, null);
        captchaLayout = couponDialogView.findViewById(ViewIds.captchaLayout);
        captchaImage = couponDialogView.findViewById(ViewIds.captchaImage);
        captchaEdit = couponDialogView.findViewById(ViewIds.captchaEdit);
        ImageView imageView = couponDialogView.findViewById(ViewIds.captchaReloadBtn);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCaptchaImage();
            }
        });
        couponEdit = couponDialogView.findViewById(ViewIds.value);
        customDialogBuilder.layout.addView(couponDialogView);
        customDialogBuilder.builder
                .setTitle(StringRes.layout_a_ul_coupon)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton("QR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = customDialogBuilder.builder.create();
        // Releases the captcha bitmap on every dismiss and clears the field, so the next dialog
        // starts with no image.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (captchaBitmap != null) {
                    ImageUtil.releaseImage(captchaBitmap);
                    captchaBitmap = null;
                }
            }
        });
        dialog.setOnShowListener(new DialogShowListener(this, dialog));
        DialogUtils.show(context, dialog);
    }

    /**
     * Renders the registration response. The subscription fields are read only when subProductId
     * is present and non-null, and then subProductInfo and subProductLicenseType must be present
     * too. Expiry, receiver count, storage and which layout shows all come from extras and its
     * "license" object.
     */
    private void showLicenseInfo(JsonObject json) {
        JsonObject extras = json.getAsJsonObject("extras");

        String productId = null;
        String productInfo = null;
        String productLicenseType = null;
        if (extras.has("subProductId") && !extras.get("subProductId").isJsonNull()) {
            productId = extras.get("subProductId").getAsString();
            productInfo = extras.get("subProductInfo").getAsString();
            productLicenseType = extras.get("subProductLicenseType").getAsString();
        }
        JsonObject license = extras.getAsJsonObject("license");
        String remainText;

        if (productId != null) {
            // Free or "J" license types show a dated expiry with remaining days; other products
            // show the regular-payment text. For example, remainDays 5 gives a red extend-soon
            // hint plus the remaining-day text. 0 or less gives a red extend hint and the expired
            // text.
            if (productId.equals("free_subscribe") || productLicenseType.equals("J")) {
                long remainDays = extras.get("remainDays").getAsLong();
                String color = "#ff0000";
                if (remainDays > 0L) {
                    if (remainDays < 7L) {
                        expireDateItem.setDescriptionText(getString(StringRes.src_a_ul_license_info_expire_date_beforehand_extend_date));
                        expireDateItem.setDescriptionTextColor(color);
                    }
                    remainText = getString(StringRes.src_a_ul_license_info_expire_date_remain_day, remainDays);
                } else {
                    expireDateItem.setDescriptionText(getString(StringRes.src_a_ul_license_info_expire_date_extend_date));
                    expireDateItem.setDescriptionTextColor(color);

                    remainText = getString(StringRes.src_a_ul_license_info_expired);
                }
                Date expireDate = new Date(license.get("licenseExpireDate").getAsLong());
                expireDateText.setText(DateUtils.getDateTime(2, expireDate) + " (" + remainText + ")");
            } else {
                expireDateText.setText(getString(StringRes.src_a_ul_license_info_expire_regular_payment));
            }
        }

        // Shows the receivers in use against the license maximum, both as integers from the
        // response.
        receiverText.setText(String.format(getString(StringRes.src_a_ul_receiver_info), extras.get("lastReceiverCount").getAsInt(), license.get("licenseMaxReceiverCount").getAsInt()));

        // The storage section appears only for a paid product and only when the AppFreeMode
        // feature flag is not set in the app config.
        if (productId != null && !productId.equals("free_subscribe")
            && !BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.AppFreeMode})) {
            long maxSpace = license.get("licenseMaxSpace").getAsLong();
            long lastUsedSpaceSize = extras.get("lastUsedSpaceSize").getAsLong();
            // Space is in bytes. For example, max 100 MB and used 95 MB give remain 5 MB and used
            // 95%. The remainder is then 5%, at or under 10, so the low-space warning shows with
            // 5.
            long remainSpace = maxSpace - lastUsedSpaceSize;
            String totalSpaceText = DistanceFormatter.formatFileSize(this, Math.abs(maxSpace));
            // Despite its name, usedSpaceText holds the remaining space, clamped to zero once
            // usage reaches the maximum.
            String usedSpaceText = DistanceFormatter.formatFileSize(this, remainSpace <= 0 ? 0 : remainSpace);
            String spaceText = String.format(getString(StringRes.src_a_ul_max_space_info), usedSpaceText, maxSpace < 0L ? "-" + totalSpaceText : totalSpaceText);
            // A zero maximum counts as 100% used, which avoids dividing by zero and shows the
            // no-space warning. Integer division floors, so 99.9% shows as 99.
            int usedPercent = maxSpace == 0L ? 100 : (int) (lastUsedSpaceSize * 100 / maxSpace);
            int remainPercent = 100 - usedPercent;
            if (remainPercent <= 0) {
                spaceItem.setDescriptionText(getString(StringRes.src_a_ul_warn_no_space));
                spaceItem.setDescriptionTextColor("#ff0000");
            } else if (remainPercent <= 10) {
                spaceItem.setDescriptionText(getString(StringRes.src_a_ul_warn_lack_of_space, remainPercent));
                spaceItem.setDescriptionTextColor("#ff0000");
            }
            spaceProgressBar.setMax(100);
            spaceProgressBar.setProgress(usedPercent);
            spaceInfoText.setText((DistanceFormatter.formatFileSize(this, lastUsedSpaceSize) + " ("
                    + usedPercent + "%)"));
            maxSpaceInfoText.setText(spaceText);
            spaceItem.setVisibility(View.VISIBLE);
        }

        // No product info means no subscription, so the empty-state layout replaces the license
        // details.
        if (productInfo == null) {
            licenseLayout.setVisibility(View.GONE);
            licenseEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            licenseLayout.setVisibility(View.VISIBLE);
            licenseEmptyLayout.setVisibility(View.GONE);
            subProductInfoText.setText(productInfo);
        }
        // billingClient is null only before the first successful load. That first load starts page
        // 1 of the purchases and the billing connection; later reloads skip it, because their
        // callers reload purchases themselves.
        if (billingClient == null) {
            loadPurchases(1);
            startBillingConnection();
        }
    }

    /**
     * Appends one page of purchases and replaces paging with this response's metadata. Each item's
     * number comes from PagingUtils using its index, the total count, the page size and the
     * current page. The header shows the total purchase count.
     */
    private void showPurchases(JsonObject json) {
        JsonObject extras = json.getAsJsonObject("extras");
        JsonArray listArray = extras.getAsJsonArray("list");
        JsonObject pagingJson = extras.getAsJsonObject("paging");
        paging = gson.fromJson(pagingJson, PagingUtils.class);
        PurchaseItem[] items = gson.fromJson(listArray, PurchaseItem[].class);
        for (int i = 0; i < items.length; i++) {
            PurchaseItem item = items[i];
            item.number = PagingUtils.getNumberOfIndex(i, paging.getTotalCount(), paging.getViewDataCount(), paging.getCurrentPage());
            purchaseAdapter.add(item);
        }
        if (paging.getTotalCount() == 0) {
            purchaseItem.setText(String.format(getString(StringRes.src_a_ul_purchases_list), 0));
        } else {
            purchaseItem.setText(String.format(getString(StringRes.src_a_ul_purchases_list), paging.getTotalCount()));
        }
    }

    /**
     * Fetches a captcha image as raw bytes, cancelling any fetch still pending so only the newest
     * response sets the image.
     */
    private void requestCaptchaImage() {
        if (captchaRequest != null) {
            captchaRequest.cancel();
            captchaRequest = null;
        }
        captchaRequest = new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/captcha/img"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.BINARY)
                .setUseUiThread(true)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest httpRequest) {
                        DialogUtils.showDialog(context, getString(StringRes.failed_get_captcha));
                    }

                    @Override
                    public void onSuccess(HttpRequest httpRequest, Object object) {
                        // Skips the update once the activity is finishing, since the dialog's
                        // views are going away.
                        if (isFinishing()) {
                            return;
                        }
                        byte[] imageData = (byte[]) object;
                        log.error("data >> " + imageData.length);
                        // Recycles the previous bitmap before replacing it, so repeated reloads do
                        // not build up native image memory.
                        if (captchaBitmap != null) {
                            captchaBitmap.recycle();
                            captchaBitmap = null;
                        }
                        // decodeByteArray returns null for bytes it cannot decode, which leaves
                        // the image view empty.
                        captchaBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        captchaImage.setImageBitmap(captchaBitmap);
                    }
                });
        captchaRequest.execute(this);
    }

    /**
     * Clears the in-memory list, scans it for an entry with the same oid, appends the new record
     * and writes the whole list back as JSON under the key create reads.
     */
    private void saveSubsData(String productId, String oid) {
        subsDataList.clear();
        for (LicenseSubsData data : (List<LicenseSubsData>)subsDataList) {
            if (data.getOid().equals(oid)) {
                log.warn("oid[" + oid + "] is already exists.");
                return;
            }
        }
        LicenseSubsData data = new LicenseSubsData();
        data.setProductId(productId);
        data.setOid(oid);
        subsDataList.add(data);
        PrefUtils.put(this, "licenseSubsDatas", gson.toJson(subsDataList));
    }

    /**
     * Creates the billing client with this activity as its purchases listener.
     * enablePendingPurchases is required by the billing library before build. After a setup result
     * of 0 (OK) it caches the subscription SKU details. A disconnect only hides the spinner;
     * nothing here reconnects.
     */
    private void startBillingConnection() {
        loadingDialog.show();
        billingClient = BillingClient
                .newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                log.error("disconnected.");
                // Leaves the dialog alone once the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                loadingDialog.hide();
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                loadingDialog.hide();
                log.error(">>>>>>>>>>>>>>>>>>> onBillingSetupFinished " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == 0) {
                    log.error("connected.");
                    // Skips the SKU query if the screen closed while setup was running.
                    if (isFinishing()) return;
                    queryBillingSkus();
                }
            }
        });
    }

    /**
     * The six SKUs listed are bought as subscriptions ("subs"); any other SKU, such as
     * media_file_download_1, as an in-app product ("inapp"). The type goes on to
     * launchBillingFlow.
     */
    private void beginPurchase(String sku) {
        String skuType;
        if (sku.equals("test_test_test_subscribe_1month_space_10mb") ||
                sku.equals("test_test_test_subscribe_1month_space_50mb") ||
                sku.equals("basic_subscribe_1month") ||
                sku.equals("standard_subscribe_1month") ||
                sku.equals("advanced_subscribe_1month") ||
                sku.equals("premium_subscribe_1month")) {
            skuType = "subs";
        } else {
            skuType = "inapp";
        }
        log.error(">>>>>>>>>>>>>>>>>>>> beginPurchase " + sku);
        launchBillingFlow(sku, skuType);
    }

    /**
     * Caches SkuDetails for the four monthly subscription SKUs, keyed by SKU. launchBillingFlow
     * can only use details that this query returned. A non-zero response code leaves the map as it
     * was.
     */
    private void queryBillingSkus() {
        if (!billingClient.isReady()) {
            DialogUtils.showDialog(this, getString(StringRes.src_a_ul_payment_module_not_loaded));
        } else {
            log.error("ready.. license billing new client.");
            loadingDialog.show();
            List<String> skus = new ArrayList();
            skus.add("basic_subscribe_1month");
            skus.add("standard_subscribe_1month");
            skus.add("advanced_subscribe_1month");
            skus.add("premium_subscribe_1month");
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(skus).setType("subs");
            billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    loadingDialog.hide();
                    if (billingResult.getResponseCode() == 0) {
                        Iterator<SkuDetails> it = skuDetailsList.iterator();
                        while (it.hasNext()) {
                            SkuDetails skuDetail = it.next();
                            skuDetailsMap.put(skuDetail.getSku(), skuDetail);
                            log.error(">>>>>>>>>>>>>>>>>>> skuDetail " + skuDetail.getSku() + ", " + skuDetail.getTitle() + ", " + skuDetail.getPrice() + ", " + skuDetail);
                        }
                        log.error(">>>>>>>>>>>>>>>>>>>>> onSkuDetailsResponse " + ("message :" + billingResult.getDebugMessage() + ", " + billingResult.getResponseCode() + ", " + skuDetailsMap.size()));
                    }
                }
            });
        }
    }

    /**
     * Finds the account's in-app purchases that include sku and consumes each one. Each consume
     * then closes the progress dialog, releases requestLock if set, flags the purchase and reloads
     * the license and page 1. The subscribe parameter is not read.
     */
    private void consumeItem(String sku, boolean subscribe) {
        if (requestLock == null) {
            DialogUtils.show(this, progressDialog, getString(StringRes.src_a_ul_license_consumed_please_wait));
        }
        log.error("starting .. consumeItem " + sku);
        // Depends on billingClient, which exists only after the first license load; the token is
        // looked up from billing again rather than passed in.
        billingClient.queryPurchasesAsync("inapp", (billingResult, purchases) -> {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains(sku)) {
                    billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (consumeResult, token) -> {
                        progressDialog.dismiss();
                        if (requestLock != null) {
                            requestLock.release();
                        }
                        purchaseApplied = true;
                        loadLicenseInfo();
                        loadPurchases(1);
                    });
                }
            }
        });
    }

    /**
     * Starts the store purchase UI with the SkuDetails cached for sku. The result arrives later in
     * onPurchasesUpdated. Only the four subscription SKUs are cached by queryBillingSkus.
     */
    private void launchBillingFlow(String sku, String skuType) {
        log.error("starting .. launchBullingFlow >> sku=" + sku + " type=" + skuType);
        if (skuType == "subs" && !subsDataList.isEmpty()) {
            ((LicenseSubsData) subsDataList.get(0)).getProductId();
        }
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setSkuDetails((SkuDetails) skuDetailsMap.get(sku));
        billingClient.launchBillingFlow(this, billingFlowParamsBuilder.build());
    }

}
