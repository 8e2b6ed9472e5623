/*
 * Shows one receiver device's remote-management page in a web view and pushes live device
 * notifications into that page. The device is chosen by the "deviceId" extra. begin builds a query
 * string from the receiver session token parameters plus that id, picks one of three server pages
 * by the "loadType" extra, and loads it with a JavaScript bridge that lets the page log, close the
 * screen, open a Play listing or open a map. Broadcasts with ACTION_NOFITY_MESSAGE become calls to
 * the page functions showNotifyDeviceLocation or updateStatus. A loading dialog covers page loads,
 * and leaving the screen with back asks for confirmation.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyLocationMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyStatusMessage;
import com.lanravex.android.emergency.webkit.HaWebView;
import com.google.gson.Gson;

import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.IntentLauncher;

import app.widget.LoadingDialog;
import app.http.HttpRequestOptions;
import app.model.ReceiverDevice;
import com.lanravex.android.emergency.webkit.JavaScriptBridge;

import java.util.Date;
import java.util.Map;

public class ReceiverDeviceMdmActivity extends BaseActivity {
	/**
	 * Action of the private broadcast registered in register; its Intent carries the notification
	 * as a serializable "msg" extra of type DeviceMdmNotifyMessage.
	 */
	public static final String ACTION_NOFITY_MESSAGE = "com.lanravex.android.emergency.act.receiver.ACTION_NOFITY_MESSAGE";

	public static final String ERR_INCOMPLETE_CHUNKED_ENCODING = "ERR_INCOMPLETE_CHUNKED_ENCODING";
	
	/**
	 * Values of the "loadType" extra read in begin; an unlisted value leaves the URL null.
	 */
	public static final int LOAD_TYPE_NORMAL = 0;
	
	public static final int LOAD_TYPE_INSTALLED_APPS = 1;
	
	public static final int LOAD_TYPE_DELETE_MDM_SERVICE = 2;
	
	private HaWebView webView;
	
	/**
	 * Created in updateUi, shown when a page starts loading and hidden when it finishes or fails.
	 */
	private LoadingDialog progressDialog;
	
	/**
	 * Serializes status notifications into the JSON argument passed to updateStatus.
	 */
	private final Gson gson = new Gson();
	
	/**
	 * True only while onBackPressed runs from a long press of the back key.
	 */
	private boolean backKeyPressed;
	
	private String deviceId;
	
	/**
	 * Loaded from the local database in create; openShowMap uses its display nickname as the map
	 * label.
	 */
	private ReceiverDevice receiverDevice;
	
	@Override
	protected void create() {
		setContentView(LayoutRes.activity_webview);
		
		// The same id is later added to the token parameters of every page URL.
		deviceId = getIntent().getStringExtra("deviceId");
		
		receiverDevice = EmergencyDatabaseDao.getReceiverDevice(this, deviceId);
	}
	
	@Override
	protected void activityResult(int requestCode, int resultCode, Intent intent) {

	}
	
	@Override
	public void destroy() {

	}
	
	@Override
	protected void begin() {
		HaWebView.WebViewSettings settings = new HaWebView.WebViewSettings();
		
		JavaScriptBridge javaScriptBridge = new JavaScriptBridge() {
			
			@Override
			public void simple() {
			}
			
			@JavascriptInterface
			public void debug(String message) {
				log.debug("webview >> debug >> " + message);
			}
			
			@JavascriptInterface
			public void close() {
				finish();
			}
			
			@JavascriptInterface
			public void openPackageInfo(int type, String value) {
				log.debug("webview >> openPackageInfo >> " + type + " / " + value);
				
				// Only type 1 opens a Google Play detail page; any other type is only logged.
				if(type == 1) {
					IntentLauncher.openGooglePlayAppDetail(context, value);
				}
			}
			
			@JavascriptInterface
			public void openShowMap(double lat, double lng) {
				log.debug("webview >> openShowMap >> " + lat + " / " + lng);
				
				try {
					// Example: lat 37.5, lng 127.0 and nickname Home give the label
					// "37.5,127.0(Home)". Uri.encode turns it into 37.5%2C127.0(Home), so the
					// intent URI is geo:37.5,127.0?q=37.5%2C127.0(Home).
					String q = Uri.encode(lat + "," + lng + "(" + receiverDevice.getDisplayNickname() + ")");
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?q=" + q));
					
					// If no app handles the geo URI, or the device record is null, the exception
					// is caught and only its message is logged.
					startActivity(intent);
				} catch(Exception e) {
					log.error(e.getMessage());
				}
			}
		};
		settings.setJavaScriptBridge(javaScriptBridge);
		
		Map<String, String> tokenParamFormMap = DeviceSession.getReceiverTokenParameterMap(this);
		// The device id joins the session token parameters so the server page knows which receiver
		// to show.
		tokenParamFormMap.put("deviceId", deviceId);
		
		String tokenParams = HttpRequestOptions.buildQueryString(tokenParamFormMap);
		
		int loadType = getIntent().getIntExtra("loadType", LOAD_TYPE_NORMAL);
		
		String url = null;
		
		// The installed-apps page also gets sort=date ahead of the token parameters.
		if(loadType == LOAD_TYPE_INSTALLED_APPS)
			url = app.getConfig().getHttpUrl(context, "/device/receiver/mdm/installed/apps.do?sort=date&" + tokenParams);
		else if(loadType == LOAD_TYPE_NORMAL)
			url = app.getConfig().getHttpUrl(context, "/device/receiver/mdm/info.do?" + tokenParams);
		else if(loadType == LOAD_TYPE_DELETE_MDM_SERVICE)
			url = app.getConfig().getHttpUrl(context, "/device/receiver/mdm/settings/type/update.do?" + tokenParams);
		
		HaWebView.WebViewCallback callback = new HaWebView.WebViewCallback()  {
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				log.debug(">>>>>>>>>>>> error errcode: " + errorCode + " errStrintg: " + description + ", fail_URL " + failingUrl);
				
				// Only error code -1 whose description mentions CHUNKED_ENCODING shows a toast and
				// steps the web view back one page. Every error, including that one, hides the
				// loading dialog.
				if(errorCode == -1 && description.contains("CHUNKED_ENCODING")) {
					String msg = "errcode: " + errorCode + description;
					DialogUtils.showToast(context, msg);
					getWebView().goBack();
				} 
				
				getProgressDialog().hide();
			}
			
			@Override
			public boolean onPageStarted(WebView view, String url) {
				getProgressDialog().show();
				return true;
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				getProgressDialog().hide();
			}
			
			@Override
			public void onOpenFileChooser(Intent intent, int requestCode) {
				
			}
			
			@Override
			public void onJsAlert(String message, String defaultValue) {
				
			}
		};
		// Relies on webView and progressDialog already being set by updateUi.
		webView.load(settings, callback, url);
	}
	
	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {
		String action = intent.getAction();

		// register adds only this action, so no other broadcast reaches this branch.
		if(action.equals(ACTION_NOFITY_MESSAGE)) {
			DeviceMdmNotifyMessage msg = (DeviceMdmNotifyMessage) intent.getSerializableExtra("msg");
			log.debug("nofity message >> " + msg);
			
			if(msg instanceof DeviceMdmNotifyLocationMessage) {
				DeviceMdmNotifyLocationMessage locMsg = (DeviceMdmNotifyLocationMessage) msg;
				
				// Any result code other than 1 sends the page only the code. With code 1 the page
				// also gets latitude, longitude, the address and the time formatted from the
				// millisecond timestamp.
				if(locMsg.getResultCode() != 1)
					getWebView().loadUrl("javascript:showNotifyDeviceLocation(" + locMsg.getResultCode() + ")");
				else {
					String date = DateUtils.getDateTime("yyyy-MM-dd HH:mm:ss", new Date(locMsg.getTimestamp()));
					// escape the address so it stays inside the single-quoted JS string literal
					String addr = String.valueOf(locMsg.getAddr())
							.replace("\\", "\\\\")
							.replace("'", "\\'")
							.replace("\n", "\\n")
							.replace("\r", "\\r");
					// Example: the address A'B is passed as 'A\'B'; a null address becomes the
					// text null through String.valueOf.
					getWebView().loadUrl("javascript:showNotifyDeviceLocation(" + locMsg.getResultCode() + ", " + locMsg.getLatitude() + ", " + locMsg.getLongitude() + ", '" + addr + "', '" + date + "')");
				}
			} else if(msg instanceof DeviceMdmNotifyStatusMessage) {
				DeviceMdmNotifyStatusMessage stateMsg = (DeviceMdmNotifyStatusMessage) msg;
				// The Gson output is a JSON object literal, so it is placed directly as the
				// argument of updateStatus without quoting.
				String json = gson.toJson(stateMsg);
				getWebView().loadUrl("javascript:updateStatus(" + json + ")");
			}
		}
	}
	
	@Override
	protected void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_NOFITY_MESSAGE);
		
		registerPrivateBroadcastReceiver(filter);
	}
	
	@Override
	protected void handleMessage(Message msg) {
		
	}
	
	@Override
	protected void pause() {

	}
	
	@Override
	protected void resume() {

	}
	
	@Override
	protected void updateUi() {
		// The loading dialog is given a timeout of 30,000 ms.
		progressDialog = new LoadingDialog(this);
		progressDialog.setTimeout(30 * 1000L);
		
		webView = (HaWebView) findViewById(ViewIds.webView);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) button closes the screen, and the event is still passed to the superclass.
		if(item.getItemId() == android.R.id.home)
			finish();
		
		return super.onOptionsItemSelected(item);
	}
	
	private HaWebView getWebView() {
		return webView;
	}
	
	private LoadingDialog getProgressDialog() {
		return progressDialog;
	}
	
	@Override
	public void onBackPressed() {
		// Back never closes the screen directly: yes calls finish, and no has no listener, so it
		// only dismisses the dialog.
		AlertDialog alert = new AlertDialog.Builder(this)
		.setMessage(StringRes.src_a_rdm_close_message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton(android.R.string.no, null).create();
		
		DialogUtils.show(this, alert);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press of back shows the same confirmation and consumes the event; other keys go
		// to the superclass onKeyDown.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			backKeyPressed = true;
			onBackPressed();
			backKeyPressed = false;
			
			return true;
		} else 
			return super.onKeyDown(keyCode, event);
	}
}
