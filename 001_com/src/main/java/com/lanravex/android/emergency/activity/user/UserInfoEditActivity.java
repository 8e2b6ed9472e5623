package com.lanravex.android.emergency.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanravex.android.emergency.activity.BaseActivity;

import app.config.LayoutRes;
import app.config.ViewIds;

import app.util.DeviceSession;

import org.json.JSONObject;

import app.util.CryptoHelper;

public class UserInfoEditActivity extends BaseActivity {
	
	static void setUserName(UserInfoEditActivity hostActivity, String userName) {
		hostActivity.userName = userName;
	}

	private WebView webView;
	private String userName;
	/**
	 * Written on the UI thread and read by the bridge thread that runs JavascriptInterface
	 * methods, hence volatile.
	 */
	private volatile String loadedUrl;
	private volatile String pageUrl;

	/**
	 * Origins match only when scheme and host match ignoring case and the ports are equal.
	 * Uri.getPort gives -1 when no port is written, so a URL with an explicit default port differs
	 * from one without it. Either URL being null means no match.
	 */
	private static boolean isSameOrigin(String first, String second) {
		if (first == null || second == null) {
			return false;
		}
		Uri a = Uri.parse(first);
		Uri b = Uri.parse(second);
		return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
				&& a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
				&& a.getPort() == b.getPort();
	}

	@Override
	protected void updateUi() {
		
		webView = findViewById(ViewIds.webview);
		
		// 🔹 Enable required WebView features
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically ( true );
		webView.getSettings().setAllowFileAccess ( false );
		webView.getSettings().setSupportMultipleWindows ( true );
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		
		// 🔹 Set clients
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Records each page as it starts, so the bridge can reject results once navigation
				// leaves the loaded origin.
				pageUrl = url;
				super.onPageStarted(view, url, favicon);
			}
		});
		webView.setWebChromeClient(new WebChromeClient());

		// Page script sees this as window.Android, and only annotated methods are callable.
		webView.addJavascriptInterface(new JavascriptBridge(), "Android");

		try {
			// Device credentials, sent encrypted in the q query parameter.
			String params = "deviceId=" + DeviceSession.getDeviceId(this) + "&"
					+ "token=" + DeviceSession.getDeviceToken(this);

			final String enc = "q=" + CryptoHelper.getInstance().encryptToken(params.getBytes(), "REPLACE_WITH_32_BYTE_TOKEN_KEY__".getBytes(), CryptoHelper.TokenFormat.class).getValue();
			String url = app.getConfig().getHttpUrl(this, "/device/user/info.do?") + enc;
			// Both URLs are set before loading, so results from the initial page pass the origin
			// check.
			loadedUrl = url;
			pageUrl = url;
			webView.loadUrl(url);
		} catch (Exception e) {
			// Any failure building the URL propagates unchecked out of updateUi.
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * This is the class that will be exposed to the WebView's JavaScript
	 * environment.
	 */
	public class JavascriptBridge {

		/**
		 * This method can be called from your JavaScript code to send data back to the Java app.
		 * The @JavascriptInterface annotation is required for methods to callable from JS.
		 *
		 * @param jsonInfo The data sent from JavaScript, expected to be a JSON string.
		 */
		@JavascriptInterface
		public void onScriptResult(String jsonInfo) {
			// Results from a page outside the loaded origin are dropped.
			if (!isSameOrigin(pageUrl, loadedUrl)) {
				log.error(" >>>>>>>>> result from unexpected page ignored");
				return;
			}
			try {
				// Parse the JSON string sent from the page.
				JSONObject resultObject = new JSONObject(jsonInfo);

				// You can now use the JSONObject to get specific values.
				String result = resultObject.optString("result");
				// Only a "success" result updates userName. Other results and bad JSON leave it
				// unchanged.
				if (result.equals("success")) {
					setUserName(UserInfoEditActivity.this, resultObject.optString("userName"));
				} else {
					log.error(" >>>>>>>>> 본인인증 실패  result: ");
					return;
				}

			} catch (Exception e) {
				// Handle potential JSON parsing errors
				log.error("Error parsing JSON: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// userName stays null unless a successful result arrived, yet the caller still gets
		// RESULT_OK.
		setResult(RESULT_OK, new Intent().putExtra("userName", userName));
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// 1. 사용자 이름을 결과로 전달
			setResult(RESULT_OK, new Intent().putExtra("userName", userName));

			// 2. Activity 종료
			finish();

			// 3. true를 반환하여 이벤트가 처리되었음을 시스템에 알림
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void begin() {
	}

	@Override
	protected void create() {
		setContentView(LayoutRes.activity_webview_container);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {
	}

	@Override
	protected void handleMessage(Message message) {
	}

	@Override
	protected void pause() {
	}

	@Override
	protected void register() {
	}

	@Override
	protected void resume() {
	}

}
