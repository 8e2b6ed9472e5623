package com.lanravex.android.emergency.webkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.log4j.Logger;

/**
 * 앱 웹뷰. load() 로 설정(스크립트 브리지)과 콜백을 연결하고 url 을 연다.
 */
public class HaWebView extends WebView {

    /**
     * 페이지 스크립트에서 브리지를 부르는 이름
     */
    public static final String JAVASCRIPT_BRIDGE_NAME = "Android";

    public static final int REQUEST_FILE_CHOOSER = 9001;

    private final Logger logger = Logger.getLogger(HaWebView.class);

    public static class WebViewSettings {

        private JavaScriptBridge javaScriptBridge;

        public void setJavaScriptBridge(JavaScriptBridge javaScriptBridge) {
            this.javaScriptBridge = javaScriptBridge;
        }
    }

    public interface WebViewCallback {

        /**
         * @return false 이면 페이지 로딩을 멈춘다.
         */
        boolean onPageStarted(WebView view, String url);

        void onPageFinished(WebView view, String url);

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        void onProgressChanged(WebView view, int progress);

        void onJsAlert(String message, String url);

        void onOpenFileChooser(Intent intent, int requestCode);
    }

    public HaWebView(Context context) {
        super(context);
    }

    public HaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HaWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void load(WebViewSettings settings, final WebViewCallback callback, String url) {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        if (settings != null && settings.javaScriptBridge != null) {
            addJavascriptInterface(settings.javaScriptBridge, JAVASCRIPT_BRIDGE_NAME);
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!callback.onPageStarted(view, url)) {
                    view.stopLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                callback.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                logger.error("webview error " + errorCode + " " + description + " " + failingUrl);
                callback.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                callback.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                callback.onJsAlert(message, url);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                callback.onOpenFileChooser(params.createIntent(), REQUEST_FILE_CHOOSER);
                return false;
            }
        });

        loadUrl(url);
    }
}
