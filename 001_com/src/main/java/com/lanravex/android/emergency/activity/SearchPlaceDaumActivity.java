/*
 * Shows a web page for picking a place and returns the chosen point to the caller as an activity
 * result. updateUi builds the loading dialog, looks up the web view and attaches a JavaScript
 * bridge to a settings object. begin then loads the page with those settings, so it expects
 * updateUi to have run first. Page progress reported through the load callback shows or hides the
 * loading dialog. When page script calls the bridge's onPlaceSelected, the coordinates, address
 * and name are packed into an intent and the activity finishes with RESULT_OK.
 */
package com.lanravex.android.emergency.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanravex.android.emergency.webkit.HaWebView;

import app.config.ColorRes;
import app.config.LayoutRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.widget.LoadingDialog;

import com.lanravex.android.emergency.webkit.JavaScriptBridge;

public class SearchPlaceDaumActivity extends BaseActivity {

    private LoadingDialog progressDialog;
    private HaWebView webView;
    private HaWebView.WebViewSettings webViewSettings;


    /**
     * Every load reuses the same settings and callback fields, so the bridge and the progress
     * handling apply to each page loaded through here.
     */
    private void loadUrl(String url) {

        webView.load(webViewSettings, loadCallback, url);
    }

    private HaWebView.WebViewCallback loadCallback = new HaWebView.WebViewCallback() {

        @Override
        public void onProgressChanged(WebView view, int progress) {

            log.debug("onProgressChanged >> " + progress);

            // Any value at or above 100 counts as done; for example 60 keeps the dialog showing
            // and 100 hides it.
            if (progress >= 100) {

                progressDialog.hide();
            } else {

                progressDialog.show();
            }
        }

        @Override
        public boolean onPageStarted(WebView view, String url) {

            // Returns true for every URL, with no filtering done here.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            log.debug("onPageFinished  >> " + url);
            // Hides the dialog again on finish, so it closes even if no progress event reaches
            // 100.
            progressDialog.hide();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Errors are only logged; the dialog stays as the last progress event left it and the
            // activity does not finish.
            log.error("onReceivedError  >> " + errorCode + " >> " + description);
        }

        @Override
        public void onOpenFileChooser(Intent intent, int requestCode) {

            log.debug("onOpenFileChooser  >> " + requestCode);
        }

        @Override
        public void onJsAlert(String message, String result) {

        }
    };

    @Override
    protected void create() {

        // A non-null target switches to the app theme and paints the action bar with the primary
        // dark colour; with a null target the default theme and bar are kept.
        if (app.getConfig().getTarget() != null) {

            setTheme(StyleIds.AppTheme);
            ColorDrawable d = new ColorDrawable(getColor(ColorRes.color_primary_dark));
            getSupportActionBar().setBackgroundDrawable(d);
        }

        setContentView(LayoutRes.activity_webview);
    }

    @Override
    protected void begin() {

        // The current time in milliseconds is appended as the t parameter, so each visit requests
        // a different URL; together with LOAD_NO_CACHE below this avoids showing a stale copy of
        // the page.
        String pageUrl = app.getConfig().getHttpUrl(this, "/res/html/search_place.html?t=" + System.currentTimeMillis());
        loadUrl(pageUrl);
    }

    @Override
    protected void updateUi() {

        progressDialog = new LoadingDialog(this);
        // 30 * 1000 passes 30000 as the timeout value.
        progressDialog.setTimeout(30 * 1000);
        webView = (HaWebView) findViewById(ViewIds.webView);

        webViewSettings = new HaWebView.WebViewSettings();
        webViewSettings.setJavaScriptBridge(new PlaceSelectBridge());

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The caller opts into the up arrow with the boolean extra homeAsUpEnabled; if it is
        // absent it defaults to false and no arrow is shown.
        if (getIntent().getBooleanExtra("homeAsUpEnabled", false)) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void destroy() {

    }

    @Override
    protected void register() {

    }

    @Override
    protected void pause() {

    }

    @Override
    protected void resume() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow finishes without setting a result, so the caller gets the default
        // RESULT_CANCELED, and the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {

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

    /**
     * Instances reach the web view through the settings object, and the JavascriptInterface
     * annotation is what exposes onPlaceSelected to page script.
     */
    public class PlaceSelectBridge extends JavaScriptBridge {

        @JavascriptInterface
        public void onPlaceSelected(double latitude, double longitude, String address, String name) {

            logger.debug("latLng=" + latitude + " / " + longitude + " [" + address + "] >> " + name);
            finishWithPlace(latitude, longitude, address, name);
        }
    }

    @Override
    public void onBackPressed() {

        // Back first walks the web view's history and finishes only when there is no earlier page,
        // again without a result.
        if (webView.canGoBack()) {

            webView.goBack();
            return;
        }

        finish();
    }

    private void finishWithPlace(double latitude, double longitude, String address, String name) {

        // The extra keys latitude, longitude, placeName and placeAddress are what the caller
        // reads; the coordinates go in as double extras and the strings as given, including null.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("latitude", latitude);
        resultIntent.putExtra("longitude", longitude);
        resultIntent.putExtra("placeName", name);
        resultIntent.putExtra("placeAddress", address);

        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
