/*
 * Connects to the Google Play Billing client when created and, once setup reports an OK result,
 * asynchronously queries four monthly subscription products, keeping the returned details in
 * mSkuDetailsList. Three buttons open the store's subscription management page, launch a purchase
 * for the first stored product, or open the license screen. Purchase outcomes arrive in
 * onPurchasesUpdated, which only logs them. destroy ends the billing connection.
 */
package com.lanravex.android.emergency.activity.friendalarm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.user.UserLicenseActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is registered as the billing client's purchase listener, so every purchase result
 * reaches onPurchasesUpdated here.
 */
public class InappActivity extends BaseActivity implements PurchasesUpdatedListener {

    /**
     * Created in connectBilling from create and released in destroy.
     */
    private BillingClient billingClient;

    @Override
    protected void create() {
        setContentView(LayoutRes.activity_inapp);
        connectBilling();
    }

    /**
     * If the client is not ready, a dialog reports it and no query runs. Otherwise it asks for the
     * details of four subscription product ids of type "subs", and the answer arrives later on the
     * callback.
     */
    private void querySubscriptions() {
        if (billingClient.isReady() == false) {
            DialogUtils.showDialog(this, getString(StringRes.src_a_ul_payment_module_not_loaded));
        } else {
            log.error("ready.. license billing new client.");

            List<String> skuList = new ArrayList<>();
            skuList.add("basic_subscribe_1month");
            skuList.add("standard_subscribe_1month");
            skuList.add("advanced_subscribe_1month");
            skuList.add("premium_subscribe_1month");
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType("subs").build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // The callback replaces the whole list. The buy button later uses index 0 of
                    // whatever came back, so the order of this result decides which product is
                    // offered for purchase.
                    mSkuDetailsList = skuDetailsList;
                    String text = "debug message :" + billingResult.getDebugMessage() +
                            ", responseCode: " + billingResult.getResponseCode() +
                            ", ListSize:" + mSkuDetailsList.size();
                    log.error(">>>>>>>>>>>>>>>>>>>>> onSkuDetailsResponse " + text);
                    for (SkuDetails sd : (List<SkuDetails>) mSkuDetailsList) {
                        log.error(">>>>>>>>>>>>>>>>>>> skuDetail " + sd.getSku() + ", " + sd.getTitle() + ", " + sd.getPrice() + ", " + sd);
                    }
                }
            });

        }
    }

    /**
     * enablePendingPurchases is set on the builder before build; startConnection returns
     * immediately and reports through the listener.
     */
    private void connectBilling() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Response code 0 is the billing library's OK result. The query is skipped when
                // the activity is finishing, because it may try to show a dialog on a closing
                // screen.
                if (billingResult.getResponseCode() == 0) {
                    log.error("connected.");
                    // The BillingClient is ready.
                    if (!isFinishing()) querySubscriptions();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                log.error("disconnected.");
                isFinishing();
            }
        });
    }

    @Override
    public void destroy() {
        if (billingClient != null) billingClient.endConnection();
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

    /**
     * Wires the three buttons; the purchase button depends on the detail query having filled
     * mSkuDetailsList.
     */
    @Override
    protected void updateUi() {

        Button getsubcriptionButton = (Button) findViewById(ViewIds.getsubcriptionButton);
        getsubcriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing null opens the general subscriptions page rather than one product's
                // page.
                openPlayStoreSubscriptions(null);
            }
        });

        Button buyAlwaysButton = (Button) findViewById(ViewIds.buyAlwaysButton);
        buyAlwaysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list stays empty until the detail query answers, so taps before then only
                // show a toast.
                if (mSkuDetailsList.isEmpty()) {
                    DialogUtils.showToast(InappActivity.this, "mSkuDetailsList is 0");
                } else {
                    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                            // retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                            .setSkuDetails((SkuDetails) mSkuDetailsList.get(0))
                            .build();

                    billingClient.launchBillingFlow(InappActivity.this, purchaseParams);
                }
            }
        });

        Button buyOnceButton = (Button) findViewById(ViewIds.buyOnceButton);
        buyOnceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InappActivity.this, UserLicenseActivity.class);
                startActivity(intent);
            }
        });

    }
    /**
     * Starts as an empty raw list, so the isEmpty check in the buy button works before any query
     * result arrives.
     */
    private List mSkuDetailsList = new ArrayList();

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent message) {

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void register() {

    }

    /**
     * Code 0 with purchases logs each purchase's first SKU and its token. Code 0 with a null list,
     * code 1 (user cancelled) and any other code each only log a message. Nothing is acknowledged
     * or stored here.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        log.error(">>>>>>>>>>>>>> responseCode=" + responseCode + " purchases=" + purchases);


        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) {


                List<String> objs = purchase.getSkus();
                String firstKey = objs.get(0);
                log.error("purchas sku : " + firstKey + " TOKEN >> " + purchase.getPurchaseToken());
            }
        } else if (responseCode == 0 && purchases == null) {
            //purchases list is null ,
            log.error("subscribe ok.");


        } else if (responseCode == 1) {
            log.error("user cancel.");
        } else {
            log.error("failed.");
        }
    }


    /**
     * With a product id, the link carries that id and this app's package name as query values, for
     * example basic_subscribe_1month plus the package; with null, it is the general subscriptions
     * page. The link is opened through ACTION_VIEW by whatever app handles it.
     */
    public void openPlayStoreSubscriptions(String sku) {
        final String baseSubscriptionsUrl = "https://play.google.com/store/account/subscriptions";
        final String skuFormat = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";

        String url;
        if (sku != null) {
            String pkgName = getApplicationContext().getPackageName();
            url = String.format(skuFormat, sku, pkgName);


        } else {
            url = baseSubscriptionsUrl;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
}
