/*
 * Opens the user manual in a web view and closes it when the page asks. updateUi creates the
 * loading dialog and finds the web view, and begin uses both. begin builds a JavaScript bridge,
 * adds an optional defaultApp query parameter to the manual URL, shows the dialog and loads the
 * page with the shared callback. The callback hides the dialog at full progress or on a load
 * error, and back navigation walks the web history before finishing.
 */
package com.lanravex.android.emergency.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lanravex.android.emergency.webkit.HaWebView;

import app.config.LayoutRes;
import app.config.ViewIds;

import app.widget.LoadingDialog;

import com.lanravex.android.emergency.webkit.JavaScriptBridge;

public class UserManualActivity extends BaseActivity {

    private LoadingDialog progressDialog;
    private HaWebView webView;

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    protected void begin() {


        HaWebView.WebViewSettings webSettings = new HaWebView.WebViewSettings();
        // The anonymous bridge exposes close and debug to page script; close finishes the activity
        // when the script calls it.
        webSettings.setJavaScriptBridge(new JavaScriptBridge() {

            @JavascriptInterface
            public void close() {

                finish();
            }

            @JavascriptInterface
            public void debug(String msg) {

                logger.debug("webview >> " + "debug >> " + msg);
            }

            @Override
            public void simple() {

            }
        });

        String defaultApp = getIntent().getStringExtra("defaultApp");
        String defaultAppStr = null;
        // With no extra the URL has no query string; with a defaultApp value of x it becomes
        // /device/app/manual.do?defaultApp=x, with the value appended as given and not
        // URL-encoded.
        if (defaultApp != null) {

            defaultAppStr = "defaultApp=" + defaultApp;
        }

            String pageUrl;
        	pageUrl = app.getConfig().getHttpUrl(context, "/device/app/manual.do" + (defaultAppStr == null ? "" : "?" + defaultAppStr));

        // The dialog is shown before loading starts, so it is visible even before the first
        // progress event.
        progressDialog.show();

        webView.load(webSettings, loadCallback, pageUrl);
    }

    @Override
    protected void create() {

        setContentView(LayoutRes.activity_webview);
    }

    @Override
    protected void updateUi() {

        progressDialog = new LoadingDialog(this);
        progressDialog.setTimeout(30 * 1000);
        webView = (HaWebView) findViewById(ViewIds.webView);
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
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    private HaWebView.WebViewCallback loadCallback = new HaWebView.WebViewCallback() {

        @Override
        public void onProgressChanged(WebView view, int progress) {

            // Only a value of exactly 100 hides the dialog; any other value, for example 99, shows
            // it.
            if (progress == 100) {

                progressDialog.hide();
            } else {

                progressDialog.show();
            }
        }

        @Override
        public boolean onPageStarted(WebView view, String url) {

            return true;
        }

        // Nothing is hidden on finish, so the dialog closes only on a progress of 100 or on an
        // error.
        @Override
        public void onPageFinished(WebView view, String url) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Errors hide the dialog and are logged without their code or description; the
            // activity stays open.
            log.debug("error");
            progressDialog.hide();
        }

        @Override
        public void onOpenFileChooser(Intent intent, int requestCode) {

        }

        @Override
        public void onJsAlert(String message, String result) {

        }
    };

    @Override
    public void onBackPressed() {

        // Back goes to the previous page while history exists and finishes only on the first page.
        if (webView.canGoBack()) {

            webView.goBack();
            return;
        }

        finish();
    }
}
