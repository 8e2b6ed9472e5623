package com.lanravex.android.emergency.webkit;

import android.webkit.JavascriptInterface;

import org.apache.log4j.Logger;

/**
 * HaWebView 페이지에서 "Android" 이름으로 호출하는 스크립트 인터페이스. 화면마다 필요한 함수만 재정의한다.
 */
public class JavaScriptBridge {

    protected final Logger logger = Logger.getLogger(getClass());

    @JavascriptInterface
    public void close() {
    }

    @JavascriptInterface
    public void simple() {
    }

    @JavascriptInterface
    public void debug(String message) {
    }

    @JavascriptInterface
    public void openPackageInfo(int type, String value) {
    }

    @JavascriptInterface
    public void openShowMap(double latitude, double longitude) {
    }
}
