package com.lanravex.android.emergency.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import app.util.DeviceSession;
import app.util.PrefUtils;

/**
 * 공지사항 목록 (서버 페이지). 열어 보면 새 공지 표시를 지운다.
 */
public class NoticeActivity extends BaseActivity {

    /**
     * 공지사항 보기. 팝업 공지 (popupNotice) 이면 닫을 때 본 시각을 남긴다 (다시 보지 않기 간격의 기준).
     */
    public static class NoticeViewActivty extends NoticeActivity {
        @Override
        protected void create() {
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setContentView(createWebView(this, "/device/notice/view.do", getIntent().getLongExtra("seq", 0)));
        }

        @Override
        public void finish() {
            if (getIntent().getBooleanExtra("popupNotice", false)) {
                PrefUtils.put(this, "showPopupNoticeInfoTime", System.currentTimeMillis());
            }
            setResult(RESULT_OK);
            super.finish();
        }
    }

    static WebView createWebView(BaseActivity activity, String path, long seq) {
        Uri.Builder uri = Uri.parse(activity.app.getConfig().getHttpUrl(activity, path)).buildUpon();
        Map<String, String> tokens = DeviceSession.isServiceTypeReceiver(activity)
                ? DeviceSession.getReceiverTokenParameterMap(activity) : DeviceSession.getUserTokenParameterMap(activity);
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            uri.appendQueryParameter(e.getKey(), e.getValue());
        }
        if (seq != 0) {
            uri.appendQueryParameter("seq", String.valueOf(seq));
        }
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(uri.build().toString());
        return webView;
    }

    @Override
    protected void create() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(createWebView(this, "/device/notice/list.do", 0));
        // 공지 목록을 보았으니 새 공지 표시를 지운다
        PrefUtils.remove(this, "newNoticeSyncRequest");
        PrefUtils.put(this, "lastNoticeSeq", PrefUtils.get(this).getLong("serverLastNoticeSeq", 0));
        setResult(RESULT_OK);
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
    @Override protected void updateUi() { }
}
