/*
 * Runs a receiver's control session for one emergency call on one device. It first asks the server
 * whether the device can be controlled and then whether control may start. After that it connects
 * an MQTT client on the call topic "/device/emergency/call/"+uid to exchange heartbeats, chat and
 * location messages. Live video is requested over HTTP and started either at once or after a
 * publish notice or stream-info polling; it plays through a FramePlayer, optionally recorded to a
 * file logged in the local database, while a LiveStreamer sends the receiver's microphone,
 * starting paused. Handler messages drive the heartbeat loop, the polling retries, restoring the
 * play button and a background warning. Shared flags such as controlActive, ended,
 * heartBeatReceived and waitingLivePublish coordinate these callbacks, and stopControl is the
 * one-way end of a session.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.BeginLiveStreamingMessage;
import com.lanravex.android.emergency.mqtt.message.ChatMessage;
import com.lanravex.android.emergency.mqtt.message.ClientEndEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceStatusResultMessage;
import com.lanravex.android.emergency.mqtt.message.EmergencyCallProcHeartBeatMessage;
import com.lanravex.android.emergency.mqtt.message.ForceStopEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.LiveOnPublishMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.service.UserMainService;
import com.lanravex.android.emergency.ui.SelectorImageView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.config.AnimIds;
import app.config.ColorRes;
import app.config.DefaultPaths;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.velveto.FramePlayer;
import velveto.MediaRecorderWrapper;
import app.velveto.LiveStreamer;
import app.velveto.RecorderConfig;

import app.mqtt.CallProcListener;
import app.mqtt.MqttClient;
import app.mqtt.ReceiverControlEmergencyCallMqttClient;

import app.util.BitUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.MapHelper;
import app.util.PrefUtils;
import app.util.StringMasker;

import app.widget.LoadingDialog;
import app.widget.BadgeTextView;
import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.model.ReceiverDevice;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * 수신자가 긴급호출을 처리시의 화면 클래스
 */
public class ReceiverControlEmergencyCallActivity extends BaseActivity implements CallProcListener {

	/**
	 * Broadcast action handled in handleBroadcastMessage; its intent carries an
	 * EmergencyCallLocationMessage under "msg", which is converted into a
	 * LocationAccessResultMessage and passed to onLocationAccessResult like an MQTT location
	 * result.
	 */
	public static final String ACTION_LOCATION_RESULT = "com.lanravex.android.emergency.ACTION_LOCATION_RESULT";

	/**
	 * Broadcast action whose intent carries a DeviceStatusResultMessage under "message"; only
	 * messages whose device id equals this activity's deviceId reach handleDeviceStatus.
	 */
	public static final String ACTION_RECEIVER_DEVICE_STATUS_RESULT_MESSAGE = "com.lanravex.android.emergency.ACTION_RECEIVER_DEVICE_STATUS_RESULT_MESSAGE";
	
	/**
	 * Created in updateUi; shown around each HTTP request and the MQTT connect, and hidden again
	 * by the request listeners and the MQTT status listener.
	 */
	private LoadingDialog loadingDialog;
	
	/**
	 * Created in updateUi and used only while waiting for a device status reply; its buttons
	 * either retry the status request or leave the screen.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Call id read from the intent in create; it forms the MQTT topic used for unsubscribe,
	 * heartbeat and chat, and is sent with every live-stream request.
	 */
	private String uid;

	private String deviceId;
	
	/**
	 * Uid of the device status request that is still awaiting a reply; requestDeviceStatus sets
	 * it, and a matching reply or exitControl clears it, so late or duplicate replies are ignored.
	 */
	private String pendingUid;
	
	/**
	 * Loaded from the local database in create; when it is null begin finishes the activity and
	 * updateUi builds no views.
	 */
	private ReceiverDevice receiverDevice;

	private ReceiverControlEmergencyCallMqttClient mqttClient;
	
	private ChatFragment chatFragment;

	/**
	 * Size multiplier that sizedTitle applies to the disconnect and exit-fullscreen menu titles.
	 */
	private final float scaleLarge = 1.5F;

	/**
	 * Smaller multiplier that sizedTitle applies to the microphone menu title.
	 */
	private final float scaleSmall = 1.3F;
	
	private TabLayout tabLayout;

	private TabLayout.Tab locationTab;

	private TabLayout.Tab chatTab;

	public void showHideTabLayout(boolean visible) {
		log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>> showHideTabLayout " + visible );
		if ( visible ) {
			tabLayout.setVisibility(View.GONE);
		} else {
			tabLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Tag stored on each tab; currentTab holds the selected one so incoming chat or location
	 * messages add a badge only to a tab that is not showing.
	 */
	enum ControlTab {
		Location,
		Chat
	}

	private ControlTab currentTab = ControlTab.Location;

	private final Lock lock = new ReentrantLock();
	
	/**
	 * Toast shown by checkRecordingDuration; it is cancelled before a new one appears so repeated
	 * presses don't stack toasts.
	 */
	private Toast currentToast;

	private ViewPager viewPager;

	private ControlPagerAdapter pagerAdapter;

	private FrameLayout mediaLayout;

	private LinearLayout mediaControlLayout;

	private ImageView playMediaBtn;

	private LinearLayout leftLayout;

	private LinearLayout rightLayout;

	private View dividerLayout;

	private SelectorImageView mediaFullScrBtn;

	private SelectorImageView mediaCameraFacingBtn;

	private SelectorImageView mediaStopBtn;

	private ProgressBar playLoadingProgressBar;

	private final Gson gson = new Gson();
	
	private LocationFragment locationFragment;
	
	/**
	 * Tracks the layout state so setFullScreen acts only on a real change and onPrepareOptionsMenu
	 * shows the exit-fullscreen item only while it is true.
	 */
	private boolean fullScreen;
	
	/**
	 * True after a load-balanced live begin until the stream starts; onLiveOnPublishMessage and
	 * the requestStreamInfo polling both check and clear it, so whichever arrives first starts the
	 * player and the other does nothing.
	 */
	private boolean waitingLivePublish;
	
	/**
	 * Set when the microphone streamer starts and cleared when it reaches Finalize; together with
	 * playerActive it decides when the play button reappears.
	 */
	private boolean micActive;
	
	/**
	 * Set when the receiver stopped the stream itself through requestStopLive, so the player
	 * callbacks skip the "stream transfer ended" dialog; requestLiveBegin resets it.
	 */
	private boolean streamStopped;
	
	/**
	 * Set once the server accepts control start; while it is true and ended is false, back press
	 * asks to end control instead of finishing directly.
	 */
	private boolean controlActive;
	
	/**
	 * Once true, stopControl returns at once and every player status callback is ignored.
	 */
	private boolean ended;
	
	/**
	 * Set in destroy so onUserLeaveHint no longer queues the background warning.
	 */
	private boolean destroyed;

	private boolean playerActive;
	
	/**
	 * Set by the first heartbeat of type 2 from the other side; the play button refuses to request
	 * live video until then.
	 */
	private boolean heartBeatReceived;

	private final Object syncLock = new Object();

	/**
	 * Parsed from the "msg" object of the live begin response; startLocalMicrophone copies its
	 * audio settings, and uses the recorder defaults while it is null.
	 */
	private BeginLiveStreamingMessage liveStreamingMessage;

	/**
	 * Camera facing last confirmed by the server: 1 checks fontFacingAction in the menu, 0 checks
	 * rearFacingAction; requestLiveBegin resets it to 0.
	 */
	private int cameraFacing;
	
	/**
	 * Number of stream-info requests made while waiting for a publish; handleMessage gives up once
	 * it exceeds 10, and a successful reply resets it.
	 */
	private int streamInfoRetry;
	
	/**
	 * From the intent; when true, fetchLastEmergencyCall skips the confirmation dialog and
	 * requests the device status directly.
	 */
	private boolean autoStartConnect;
	
	/**
	 * From the intent; when true, the first type-2 heartbeat clicks the play button automatically.
	 */
	private boolean autoStartStreaming;

	/**
	 * Full path of the recording file built in startLiveStream and passed to the player and the
	 * database row.
	 */
	private String recordFilePath;
	
	/**
	 * Starts at 0 and then holds the menu view id chosen by the last camera button press, so each
	 * press alternates the requested facing.
	 */
	private int cameraFacingAction;

	private FramePlayer framePlayer;

	private LiveStreamer liveStreamer;

	/**
	 * Set when playback starts; checkRecordingDuration blocks stop and back for 10 seconds after
	 * it.
	 */
	private long recordStartTime;

	private long lastStopTime;

	/**
	 * Taken from the live begin response; it is added to the recorder arguments and turns off the
	 * background warning in onUserLeaveHint.
	 */
	private boolean forceSwRecord;
	/**
	 * Ends the session at most once. It unsubscribes from the call topic and destroys the MQTT
	 * client in either callback, stops playback and the microphone, and clears every pending
	 * handler message. That includes the delayed play-button restore that stopLiveStreaming has
	 * just queued, as well as any heartbeat or stream-info polling.
	 */
	private void stopControl() {
		if( ended ) {
			return;
		}
		
		// The client is destroyed and nulled only when the asynchronous unsubscribe reports back,
		// so publishes made before then still find it non-null.
		if( mqttClient != null ) {
			mqttClient.unsubscribe("/device/emergency/call/"+uid, new IMqttActionListener() {
				
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					mqttClient.destroy();
					mqttClient = null;
				}
				
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable e) {
					mqttClient.destroy();
					mqttClient = null;
				}
			});
		}
		
		stopLiveStreaming();	
				
		// stop reserved heartbeat
		handler.removeCallbacksAndMessages(null);
		
		// Set last, after the teardown above, so a second call from destroy or a later MQTT
		// message returns at the guard.
		ended = true;
		
		log.debug("end.");
		
	}
	/**
	 * Shows the waiting dialog while the device status arrives by broadcast. Retry dismisses it
	 * and sends a new status request, which replaces pendingUid; cancel dismisses it and leaves
	 * through exitControl.
	 */
	private void showDeviceStatusDialog(final String uid, final String deviceId) {
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(StringRes.src_f_rmec_device_status_is_received_wait));
		/** 다이얼로그 타입별 액션 */
		progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,
				getString(StringRes.src_a_rcec_retry), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog.dismiss();
						requestDeviceStatus(uid, deviceId);
					}
				});
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog.dismiss();
						exitControl();
					}
				});

		DialogUtils.show(this, progressDialog);
	}

	/**
	 * Package-visible static bridges that let code holding this activity, such as the
	 * ControlRequestListener built in requestDeviceStatus, reach its private dialog and control
	 * methods.
	 */
	static LoadingDialog getLoadingDialog(ReceiverControlEmergencyCallActivity activity) { return activity.loadingDialog; }

	static void requestControlMode(ReceiverControlEmergencyCallActivity activity, String uid, String deviceId) { activity.requestDeviceStatus(uid, deviceId); }

	static void startControlMode(ReceiverControlEmergencyCallActivity activity, String uid, String deviceId) { activity.showDeviceStatusDialog(uid, deviceId); }

	static void cancelControlMode(ReceiverControlEmergencyCallActivity activity) { activity.exitControl(); }

	/**
	 * Clearing pendingUid first drops any status reply that arrives later; onBackPressed then
	 * finishes directly because control has not started.
	 */
	private void exitControl() {
		pendingUid = null;
		onBackPressed();
	}

	/**
	 * Type 1 marks the heartbeat as coming from this receiver; onHeartBeatMessage reacts only to
	 * type 2. It is published with QoS 0 and only while the MQTT client exists.
	 */
	private void sendHeartBeat() {
		
		EmergencyCallProcHeartBeatMessage msg = new EmergencyCallProcHeartBeatMessage("RECEIVER_CONTROL_HEARTBEAT");
		msg.setUid(uid);
		msg.setType(1);
		
		if( mqttClient != null ) {
			mqttClient.publish("/device/emergency/call/"+uid, 0, msg);
		}
	}
	
	/**
	 * Acts only on the reply to the pending request and consumes pendingUid so duplicates are
	 * ignored. It also requires the waiting dialog to still be showing, so a reply after cancel is
	 * dropped. Status 0 continues to requestControlStart with the stored uid; 1, 2 and any other
	 * value show a matching message and stop.
	 */
	private void handleDeviceStatus(DeviceStatusResultMessage msg) {
		
		log.debug("procUid >> "+pendingUid+" | msgUid :"+ msg.getUid());
		
		if( msg.getUid().equals(pendingUid) ) {
		
			String procUid = pendingUid;
			pendingUid = null;
			
			if( progressDialog.isShowing() ) {
				/** 로딩 다이얼로그 종료 */
				progressDialog.dismiss();

				if (msg.getStatus() == 1) {
					DialogUtils.showDialog(ReceiverControlEmergencyCallActivity.this,
							getString(StringRes.src_f_rmec_control_mode),
							getString(StringRes.src_f_rmec_current_status_is_another_processing));
					return;
				} else if (msg.getStatus() == 2) {
					DialogUtils.showDialog(ReceiverControlEmergencyCallActivity.this,
							getString(StringRes.src_f_rmec_control_mode),
							getString(StringRes.src_f_rmec_device_is_in_call));
					return;
				} else if (msg.getStatus() != 0) {
					DialogUtils.showDialog(ReceiverControlEmergencyCallActivity.this,
							getString(StringRes.src_f_rmec_control_mode),
							getString(StringRes.src_f_rmec_device_is_unknown_state));
					return;
				}

				requestControlStart(procUid, deviceId);
			}
		}
		
	}

	/**
	 * Asks the server to begin control for the given uid. A "success" result sets controlActive
	 * and posts the MQTT connect to the handler, which shows the loading dialog first. Every other
	 * result hides the loading dialog and shows a message chosen by the result string. A parse
	 * error in the reply falls into onFailure.
	 */
	private void requestControlStart(final String uid, String deviceId) {
		/** NMS긴급호출 비동기 통신 시작 */
		(new HttpRequest())
				.setUrl(app.getConfig().getHttpUrl(this, "/manager/emergency/call/begin.do"))
				.setMethod(HttpRequestOptions.HttpMethod.POST).setResponseBody(HttpRequestOptions.ResponseType.GSON)
				.setUseUiThread(true).addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
				.addParameter("uid", uid).addParameter("deviceId", deviceId)
				.setListener(new HttpRequestOptions.HttpResponseListener() {

					@Override
					public void onSuccess(HttpRequest request, Object result) {
						try {

							/** NMS긴급호출 비동기 통신 */
							JsonObject json = (JsonObject) result;
							String response = json.get("result").getAsString();

							// 비동기 통신 결과
							if (response.equals("success")) {
								/** 긴급호출 시작 후 mqtt 연결 */
								controlActive = true;

								// The connect runs only if begin built the client; controlActive
								// stays true even when it didn't.
								if (mqttClient != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											loadingDialog.show();
											mqttClient.connect();
										}
									});
								}
							} else {

								loadingDialog.hide();

								if (response.equals("disconnectedClient")) {
									/** 실패정보 표시 */
									DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_not_connected_server));
								} else if (response.equals("expiredSession")) {
									/** 실패정보 표시 */
									DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_expired_session));
								} else if (response.equals("alreadyProcStatus")) {

									JsonObject validObj = json.get("extras").getAsJsonObject();

									String _status = validObj.get("status").getAsString();
									// The previous handler's user id is masked by
									// StringMasker.left with 2 before it goes into the status
									// message for "P" or "C"; any other status shows nothing.
									String _preProcUserId = StringMasker.left(
											validObj.get("procUserId").getAsString(), 2);

									if (_status.equals("P")) {
										/** 실패정보 표시 */
										DialogUtils.showDialog(context,
												getString(StringRes.src_a_rcec_status_is_process, _preProcUserId));
									} else if (_status.equals("C")) {
										/** 실패정보 표시 */
										DialogUtils.showDialog(context,
												getString(StringRes.src_a_rcec_status_is_processed, _preProcUserId));
									}

								} else if (response.equals("unresolvedProcStatus")) {
									/** 실패정보 표시 */
									DialogUtils.showDialog(context,
											getString(StringRes.src_a_rcec_untreated_integrated));
								} else {
									/** 실패정보 표시 */
									if (response.equals("failure")) {
										/** 실패정보 표시 */
										DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_req));
									} else if (response.equals("empty")) {
										/** 실패정보 표시 */
										DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_no_dest));
									} else if (response.equals("error")) {
										/** 실패정보 표시 */
										DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_error));
									} else {
										/** 실패정보 표시 */
										DialogUtils.showDialog(context,
												getString(StringRes.src_a_rcec_failed_start_control_mode));
									}
								}
							}
						} catch (Exception e) {
							log.error("", e);
							onFailure(request);
						}
					}

					@Override
					public void onFailure(HttpRequest request) {
						/** 로딩 다이얼로그 종료 */
						loadingDialog.hide();

						/** 실패정보 표시 */
						DialogUtils.showDialog(context,
								getString(StringRes.src_a_rcec_failed_start_control_mode));
					}
				}).execute(this);
		
	}
	
	/**
	 * Requests live video and audio from the device with facing 0 and no camera preview, after
	 * resetting streamStopped and cameraFacing. On "success" the reply either names a stream that
	 * is ready to play or sets loadBalancing, in which case the stream is started later by a
	 * publish message or by polling.
	 */
	private void requestLiveBegin() {
		
		streamStopped = false;
		loadingDialog.show();
		cameraFacing = 0;
		
		(new HttpRequest())
				.setUrl(app.getConfig().getHttpUrl(this, "/manager/client/live/begin.do"))
				.setMethod(HttpRequestOptions.HttpMethod.POST).setResponseBody(HttpRequestOptions.ResponseType.GSON)
				.setUseUiThread(true).addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
				.addParameter("uid", uid).addParameter("deviceId", deviceId)
				.addParameter("video", "true")
				.addParameter("audio", "true")
				.addParameter("cameraFacing", String.valueOf(cameraFacing))
				.addParameter("cameraPreview", "false")
				.setListener(new HttpRequestOptions.HttpResponseListener() {

					@Override
					public void onSuccess(HttpRequest request, Object result) {
						try {
							loadingDialog.hide();

							/** NMS긴급호출 비동기 통신 */
							JsonObject json = (JsonObject) result;
							String response = json.get("result").getAsString();

							// 비동기 통신 결과
							if (response.equals("success")) {
	
								// forceSwRecordActivationForAndroid is optional; when absent,
								// forceSwRecord keeps its value from an earlier request.
								boolean loadBalancing = json.get("loadBalancing").getAsBoolean();
								
								if( json.has("forceSwRecordActivationForAndroid")) {
									forceSwRecord = json.get("forceSwRecordActivationForAndroid").getAsBoolean();
								}
								
								waitingLivePublish = loadBalancing;
								
								// The first stream-info poll is queued 5000 ms later with the
								// stream id as obj; a LiveOnPublishMessage arriving sooner cancels
								// it.
								if( loadBalancing ) {
									// wait for live publish message
									String streamId = json.get("streamId").getAsString();
									log.debug("rtmp load banancing.... !! waiting live publish message. >> "+streamId);
									playLoadingProgressBar.setVisibility(View.VISIBLE);
									playMediaBtn.setVisibility(View.GONE);
									
									Message handlerMessage = handler.obtainMessage(TYPE_REQUEST_STREAM_INFO);
									handlerMessage.obj = streamId;
									handler.sendMessageDelayed(handlerMessage, 5000);
								} else {
									int videoWidth =  json.get("width").getAsInt();
									int videoHeight =  json.get("height").getAsInt();
									String streamUri = json.get("streamUri").getAsString();
									startLiveStream(videoWidth, videoHeight, streamUri);
								}
								
								// On the direct path startLiveStream has already run above, so the
								// microphone there used whatever liveStreamingMessage held before
								// this assignment; on the load-balanced path the value is in place
								// before the stream starts.
								if( json.has("msg")) {
									JsonObject streamMsg = json.getAsJsonObject("msg");
									liveStreamingMessage = gson.fromJson(streamMsg, BeginLiveStreamingMessage.class);
								}
							} else if (response.equals("expiredSession")) {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_expired_session));
							}  else if (response.equals("failure")) {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_req));
							} else if (response.equals("empty")) {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_not_connected_server));
							} else if (response.equals("error")) {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_error));
							} else {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_req_end_streaming));
							}
						} catch (Exception e) {
							log.error("", e);
							onFailure(request);
						}
					}

					@Override
					public void onFailure(HttpRequest request) {
						loadingDialog.hide();
						/** 실패정보 표시 */
						DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_req_end_streaming));
					}
				}).execute(this);
	}

	/**
	 * Does nothing when the requested facing is already current. Otherwise it asks the server to
	 * switch, sending updateParams as cameraPreview, and stores the new facing only on "success",
	 * so a failed request keeps the old value and the menu's checked item.
	 */
	private void changeCameraFacing(final int newFacing, final boolean updateParams) {
		
		if( newFacing == cameraFacing ) {
			return;
		}
		
		loadingDialog.show();
		(new HttpRequest())
				.setUrl(app.getConfig().getHttpUrl(this, "/manager/client/live/facing/camera/parameters/change.do"))
				.setMethod(HttpRequestOptions.HttpMethod.POST).setResponseBody(HttpRequestOptions.ResponseType.GSON)
				.setUseUiThread(true).addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
				.addParameter("uid", uid).addParameter("deviceId", deviceId)
				.addParameter("cameraFacing", String.valueOf(newFacing))
				.addParameter("cameraPreview", String.valueOf(updateParams))
				.setListener(new HttpRequestOptions.HttpResponseListener() {

					@Override
					public void onSuccess(HttpRequest request, Object result) {
						try {

							loadingDialog.hide();

							/** NMS긴급호출 비동기 통신 */
							JsonObject json = (JsonObject) result;
							String response = json.get("result").getAsString();

							// 비동기 통신 결과
							if (response.equals("success")) {
								cameraFacing = newFacing;
							} else if (response.equals("expiredSession")) {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_expired_session));
							}  else if (response.equals("failure")) {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_req));
							} else if (response.equals("empty")) {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_not_connected_server));
							} else if (response.equals("error")) {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_error));
							} else {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_req_change_camera));
							}
						} catch (Exception e) {
							log.error("", e);
							onFailure(request);
						}
					}

					@Override
					public void onFailure(HttpRequest request) {
						loadingDialog.hide();
						/** 실패정보 표시 */
						DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_req_change_camera));
					}
				}).execute(this);
	}
	

	/**
	 * 대상단말기의 호출가능여부 요청
	 * 
	 * @param deviceId
	 */
	private void requestDeviceStatus(String uid, String deviceId) {
		
		loadingDialog.show();
		pendingUid = uid;
		
		HttpRequest http = new HttpRequest()
				.setUrl(app.getConfig().getHttpUrl(this, "/manager/emergency/call/device/status.do"))
				.setMethod(HttpRequestOptions.HttpMethod.POST)
				.setResponseBody(HttpRequestOptions.ResponseType.GSON)
				.setUseUiThread(true)
				.addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
				.addParameter("type", String.valueOf(2)) // type : 1=Client , 2=Receiver
				.addParameter("clientId", (DeviceSession.getReceiverId(this)+"_"+DeviceSession.getReceiverPublishId(this)))
				.addParameter("uid", uid)
				.addParameter("deviceId", deviceId)
				.setListener(new ControlRequestListener(this, uid, deviceId));

		http.execute(this);
	}
	
	/**
	 * stopControl runs before the request, so MQTT and streaming end even when the request fails.
	 * On "success" the activity finishes; otherwise it stays with ended set, and a later back
	 * press finishes it directly.
	 */
	private void requestEndControl(String reasonCode, String reasonText) {
		
		/** 로딩 다이얼로그 시작 */
		loadingDialog.show();
		
		// end early, and stop streaming.
		stopControl();
		
		/** NMS긴급호출 종료 비동기 통신 시작 */
		new HttpRequest()
				.setUrl(app.getConfig().getHttpUrl(this, "/manager/emergency/call/end.do"))
				.setMethod(HttpRequestOptions.HttpMethod.POST).setResponseBody(HttpRequestOptions.ResponseType.GSON)
				.setUseUiThread(true).addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
				.addParameter("uid", uid)
				.addParameter("deviceId", deviceId)
				.addParameter("type", reasonCode)
				.addParameter("comment", reasonText)
				.setListener(new HttpRequestOptions.HttpResponseListener() {

					@Override
					public void onSuccess(HttpRequest request, Object result) {
						try {
							loadingDialog.hide();

							/** NMS긴급호출 결과 */
							JsonObject json = (JsonObject) result;
							String response = json.get("result").getAsString();

							// 비동기 통신 결과
							if (response.equals("success")) {
								finish();
							} else {
								/** 긴급 호출 오류정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_req_end_control_mode));
							}
						} catch (Exception e) {
							log.error("", e);
							onFailure(request);
						}
					}

					@Override
					public void onFailure(HttpRequest request) {
						loadingDialog.hide();
						/** 긴급 호출 오류정보 표시 */
						DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_req_end_control_mode));
					}
				}).execute(this);
	}

	/**
	 * Fetches the newest emergency call for deviceId and starts the control flow from it.
	 * "success" leads to a status request, either at once or after a confirmation, and the other
	 * results show a message. The null check covers a call made before updateUi created the
	 * dialog, although the listeners hide it unconditionally.
	 */
	private void fetchLastEmergencyCall() {

		if( loadingDialog != null) {
			/** 로딩 다이얼로그 시작 */
			loadingDialog.show();
		}
		new HttpRequest()
				.setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/getLastNewEmergencyCall.do"))
				.setMethod(HttpRequestOptions.HttpMethod.GET)
				.setResponseBody(HttpRequestOptions.ResponseType.GSON)
				.setUseUiThread(true)
				.addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
				.addParameter("deviceId", deviceId)
				.setListener(new HttpRequestOptions.HttpResponseListener() {

					@Override
					public void onSuccess(HttpRequest request, Object result) {
						try {
							/** 로딩 다이얼로그 종료 */
							loadingDialog.hide();

							/** NMS긴급호출 비동기 통신 */
							JsonObject json = (JsonObject) result;
							String response = json.get("result").getAsString();

							/** 마지막 긴급호출의 정보 설정 */
							if (response.equals("success")) {

								JsonObject validObj = json.get("extras").getAsJsonObject();

								// This local uid from the reply shadows the field. The status
								// request and the control start use it, while the MQTT topic and
								// the live requests keep using the uid from the intent.
								final String uid = validObj.get("vo").getAsJsonObject().get("uid").getAsString();
								ReceiverDevice receiverDevice = EmergencyDatabaseDao.getReceiverDevice(context, deviceId);
								if (receiverDevice != null) {
									// With autoStartConnect the confirmation is skipped; otherwise
									// "yes" sends the same request and "no" leaves the screen
									// idle.
									if( autoStartConnect ) {
										requestDeviceStatus(uid, deviceId);
									} else {
										/** 마지막 긴급호출에 대한 기대상단말기에 접속하시겠습니까를 화면에 표시 */
										AlertDialog dialog = (new AlertDialog.Builder(context))
												.setTitle(getString(StringRes.src_f_rmec_control_mode))
												.setMessage(getString(StringRes.src_f_rmec_q_can_connect_start_control, receiverDevice.getDisplayNickname()))
												.setPositiveButton(android.R.string.yes,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																requestDeviceStatus(uid, deviceId);
															}
														})
												.setNegativeButton(android.R.string.no, null).create();

										DialogUtils.show(context, dialog);
									}
								} else {
									DialogUtils.showDialog(ReceiverControlEmergencyCallActivity.this,
											getString(StringRes.src_f_rmec_control_mode),
											getString(StringRes.src_f_rmec_not_exist_user_info));
								}

							} else if (response.equals("processing")) {
								/** 호출단말기에서 긴급호출이 처리되고 있으므로 요청할수 없는정보 표시 */

								JsonObject validObj = json.get("extras").getAsJsonObject();
								// Procedure user type "A" selects one message and any other value
								// selects the second; both dialogs use the extra arguments 0 and
								// true.
								final String procUserType = validObj.get("vo").getAsJsonObject().get("procUserType").getAsString();
								if (procUserType.equals("A")) {
									DialogUtils.showDialog(context, getString(StringRes.src_f_rmec_control_mode),
											getString(StringRes.src_a_recsv_connect_emergency_processing_a), 0, true);
								} else {
									DialogUtils.showDialog(context, getString(StringRes.src_f_rmec_control_mode),
											getString(StringRes.src_a_recsv_connect_emergency_processing_r), 0, true);
								}
								
							} else if (response.equals("empty")) {
								/** 긴급호출이 없는 정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_f_rmec_control_mode),
										getString(StringRes.src_f_rmec_no_emergency_alarm), 0, true);
							} else if (response.equals("notAllowedSubscription")) {
								/** 허용되지 않은 구독 정보 표시 */
								AlertDialog dialog = (new AlertDialog.Builder(context)).setTitle(
										getString(StringRes.src_f_rmec_control_mode))
										.setMessage(getString(StringRes.src_a_rcec_not_allowed_subscription)).setCancelable(false)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												// FLAG_ACTIVITY_CLEAR_TOP returns to an existing
												// ReceiverMainActivity and asks it to open the
												// emergency call message fragment; the dismiss
												// listener below closes this screen whichever way
												// the dialog ends.
												Intent intent = new Intent(context, ReceiverMainActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												intent.putExtra("redirectMainFragmentType", ReceiverMainFragment.FragmentType.EmergencyCallMessage);
												startActivity(intent);
											}
										}).setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												ReceiverControlEmergencyCallActivity.this.finish();
											}
										})
										.create();
								DialogUtils.show(context, dialog);
							} else if (response.equals("emptySubscription")) {
								/** 구독정보가 없는 정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_empty_subscription));
							} else {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_f_rmec_control_mode),
										getString(StringRes.src_f_rmec_failed_req_connect), 0, true);
							}
						} catch (Exception e) {
							log.error("", e);
							onFailure(request);
						}
					}

					@Override
					public void onFailure(HttpRequest request) {
						/** 로딩 다이얼로그 종료 */
						loadingDialog.hide();
						/** 연결실패에 대한 정보값 표시 */
						DialogUtils.showDialog(context, getString(StringRes.src_f_rmec_control_mode),
								getString(StringRes.src_f_rmec_failed_req_connect));
					}
				}).execute(this);
	}
	
	/**
	 * Handler message codes: 1 is the heartbeat loop below, 2 polls stream info, 3 restores the
	 * play button and 4 broadcasts the background warning.
	 */
	private static final int TYPE_REQUEST_STREAM_INFO = 2;
	
	private static final int TYPE_STOP_PLAYER = 3;
	
	/**
	 * Polls whether a load-balanced stream has been published. The counter is raised before each
	 * request, and a failure or a non-success result queues the next poll 5000 ms later. A
	 * successful reply resets the counter and starts the player only when the stream is published,
	 * has no recordUri and is still awaited.
	 */
	private void requestStreamInfo(final String streamId) {
		++streamInfoRetry;
		
		(new HttpRequest())
		.setUrl(app.getConfig().getHttpUrl(this, "/device/live/getStreamInfo.do"))
		.setMethod(HttpRequestOptions.HttpMethod.GET)
		.setResponseBody(HttpRequestOptions.ResponseType.GSON)
		.setUseUiThread(true)
		.addParameter("streamId", streamId)
		.setListener(new HttpRequestOptions.HttpResponseListener() {

			@Override
			public void onSuccess(HttpRequest request, Object result) {
				try {
					JsonObject json = (JsonObject) result;
					String msg = json.get("result").getAsString();
					if( msg.equals("success") ) {
						streamInfoRetry = 0;
						JsonObject extras = json.getAsJsonObject("extras");
						boolean published = extras.get("published").getAsBoolean();
						// A JSON null in streamUri or recordUri becomes a Java null; a non-null
						// recordUri keeps the player from starting.
						String streamUri = extras.get("streamUri").isJsonNull() ? null : extras.get("streamUri").getAsString();
						String recordUri = extras.get("recordUri").isJsonNull() ? null : extras.get("recordUri").getAsString();
						int videoWidth = extras.get("videoWidth").getAsInt();
						int videoHeight = extras.get("videoHeight").getAsInt();
						log.debug("published = " + published + " streamUri=["+streamUri + "] recordUri=["+recordUri+"]");
						if( waitingLivePublish && published && (streamId != null) && (recordUri == null)) {
							waitingLivePublish = false;
							log.debug("live on publish >> "+streamUri);
							playLoadingProgressBar.setVisibility(View.GONE);
							startLiveStream(videoWidth, videoHeight, streamUri);
						}
					} else {
						onFailure(request);
					}
				} catch (Exception e) {
					log.error("", e);
					onFailure(request);
				}
			}

			@Override
			public void onFailure(HttpRequest request) {
				Message handlerMessage = handler.obtainMessage(TYPE_REQUEST_STREAM_INFO);
				handlerMessage.obj = streamId;
				handler.sendMessageDelayed(handlerMessage, 5000);
			}
		}).execute(context);
		
	}
	
	/**
	 * On "success" streamStopped is set before stopLiveStreaming, so the player's onFinish and
	 * onStop callbacks see it and skip the "stream transfer ended" dialog.
	 */
	private void requestStopLive() {
		
		loadingDialog.show();
		
		(new HttpRequest())
				.setUrl(app.getConfig().getHttpUrl(this, "/manager/client/live/stop.do"))
				.setMethod(HttpRequestOptions.HttpMethod.POST).setResponseBody(HttpRequestOptions.ResponseType.GSON)
				.setUseUiThread(true).addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
				.addParameter("uid", uid).addParameter("deviceId", deviceId)
				.setListener(new HttpRequestOptions.HttpResponseListener() {

					@Override
					public void onSuccess(HttpRequest request, Object result) {
						try {
							loadingDialog.hide();

							/** NMS긴급호출 비동기 통신 */
							JsonObject json = (JsonObject) result;
							String response = json.get("result").getAsString();

							// 비동기 통신 결과
							if (response.equals("success")) {
								streamStopped = true;
								stopLiveStreaming();
								
							} else if (response.equals("expiredSession")) {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_expired_session));
							}  else if (response.equals("failure")) {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_req));
							} else if (response.equals("empty")) {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_not_connected_server));
							} else if (response.equals("error")) {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_error));
							} else {
								/** 실패정보 표시 */
								DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_req_start_streaming));
							}
						} catch (Exception e) {
							log.error("", e);
							onFailure(request);
						}
					}

					@Override
					public void onFailure(HttpRequest request) {
						loadingDialog.hide();
						/** 실패정보 표시 */
						DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_req_start_streaming));
					}
				}).execute(this);
	}
	
	/**
	 * 카메라 방향을 선택하는 메뉴 제공
	 */
	private void showCameraFacingMenu() {
		// 각 아이템들은 PopupMenu(Context context, View anchor) ,
		// 즉 anchor의 좌측 하단에 기본적으로 붙어서 나온다.
		PopupMenu menuPopup = new PopupMenu(ReceiverControlEmergencyCallActivity.this, mediaCameraFacingBtn);
		// 팝업메뉴의 xml파일을 inflater해준다.
		menuPopup.inflate(MenuRes.activity_receiver_control_emergency_call_chage_camera_facing);

		// The checked item mirrors the server-confirmed facing: 1 checks fontFacingAction and any
		// other value checks rearFacingAction.
		if( cameraFacing == 1) {
			// action은 xml파일에 적혀있는 아이디를 넣어준다.
			menuPopup.getMenu().findItem(ViewIds.fontFacingAction).setChecked(true);
		} else {
			// action은 xml파일에 적혀있는 아이디를 넣어준다.
			menuPopup.getMenu().findItem(ViewIds.rearFacingAction).setChecked(true);
		}
		
		// 이벤트 리스너를 달아준다.
		menuPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == ViewIds.fontFacingAction) {
					// 전면 카메라로 변경
					changeCameraFacing(1, false);
				} else if (itemId == ViewIds.rearFacingAction) {
					// 후면 카메라로 변경
					changeCameraFacing(0, false);
				}
				// Returning false reports the click as not consumed; the change is already
				// requested, and changeCameraFacing ignores a choice equal to the current facing.
				return false;
			}
		});
		// 팝업 메뉴를 보여준다.
		menuPopup.show();
	}

	/**
	 * Builds an audio-only upstream for the receiver's microphone next to the device's stream. For
	 * parentStreamId "s1", serverUri "x" and command "/app", the stream id is "s1-2" and the
	 * stream URI is "x/app/s1-2". Audio settings come from liveStreamingMessage when present,
	 * otherwise from the recorder defaults with 16-bit PCM.
	 */
	private void startLocalMicrophone(final String serverUri, final String command, final String parentStreamId) {
		
		log.debug("public local microphone >> serverUri:"+serverUri+" command:"+command+" parentStreamId:"+parentStreamId);
		BeginLiveStreamingMessage beginMessage = new BeginLiveStreamingMessage();
		beginMessage.setProvider("n");
		beginMessage.setCommand(command);
		beginMessage.setServerUri(serverUri);
		beginMessage.setStreamId(parentStreamId+"-2");
		beginMessage.setCpsStreamId(parentStreamId);
		beginMessage.setCpsReceiverId(DeviceSession.getReceiverId(this));
		beginMessage.setCpsTokenId(DeviceSession.getReceiverToken(app));
		beginMessage.setStreamUri(beginMessage.getServerUri()
				+ beginMessage.getCommand() + "/"
				+ beginMessage.getStreamId());
		beginMessage.setVideo(false);
		beginMessage.setAudio(true);
		beginMessage.setStartAudioPaused(true);
		
		if( liveStreamingMessage == null ) {
			RecorderConfig.AudioFormat format = RecorderConfig.DEFAULT_AUDIO_FORMAT;
			beginMessage.setAudioSampleRateHz(format.sampleRate);
			beginMessage.setAudioChannel(format.channels);
			beginMessage.setAudioEncoding(AudioFormat.ENCODING_PCM_16BIT);
			beginMessage.setAudioBitRate(format.bitRate);
		} else {
			beginMessage.setAudioSampleRateHz(liveStreamingMessage.getAudioSampleRateHz());
			beginMessage.setAudioChannel(liveStreamingMessage.getAudioChannel());
			beginMessage.setAudioEncoding(liveStreamingMessage.getAudioEncoding());
			beginMessage.setAudioBitRate(liveStreamingMessage.getAudioBitRate());
		}
		
		// On Finalize the microphone counts as inactive, and the play button returns only if the
		// player is also inactive; every state change refreshes the menu so the microphone item
		// follows the pause state.
		liveStreamer = new LiveStreamer(context, beginMessage, new LiveStreamer.LiveStateListener() {
			
			@Override
			public void onChanged(LiveStreamer.LiveState liveState) {
				log.debug("local microphone >> live streaming  >> status >> "+liveState);
				if( liveState == LiveStreamer.LiveState.Finalize ) {
					micActive = false;
					if( !playerActive) {
						if( ! isFinishing() ) {
							playMediaBtn.setVisibility(View.VISIBLE);
							playMediaBtn.bringToFront();
						}
					}
				}
				if( !isFinishing() ) {
					invalidateOptionsMenu();
				}
			}
		});
		
		// Pausing before liveStart keeps the microphone muted until the user picks the microphone
		// menu item.
		liveStreamer.onAudioPause();
		liveStreamer.liveStart();
		
		// Set right after starting; the Finalize callback clears it again.
		micActive = true;
	}

	/**
	 * Hides the media controls, paints the video area white and releases the player and microphone
	 * through resertLiveStreaming.
	 */
	private void stopLiveStreaming() {

		log.debug(">>>>>>>>>>>>>>> stopLiveStreaming " + (mediaLayout != null) );
		lastStopTime = System.currentTimeMillis();
		if( mediaControlLayout != null ) {
			mediaControlLayout.setVisibility(View.GONE);
		}
		try {
			if( mediaLayout != null ) {
				mediaLayout.setBackgroundColor(Color.WHITE);
			}
		}
		catch (Exception e) {
			log.error(">>>>>>>>>>>>>>> stopLiveStreaming error : " + e);
			resertLiveStreaming();
		}
		resertLiveStreaming();
	}
	
	/**
	 * Queues the play-button restore 5000 ms later, then stops and drops the player and microphone
	 * streamer. Nulling liveStreamer makes onPrepareOptionsMenu hide the microphone item.
	 */
	public void resertLiveStreaming() {
		handler.sendEmptyMessageDelayed(TYPE_STOP_PLAYER, 5000);
		if( framePlayer != null ) {
			framePlayer.playStop();
			framePlayer = null;
		}
		if( liveStreamer != null ) {
			liveStreamer.liveStop();
			liveStreamer = null;
		}
	}
	
	/**
	 * Only a change of state does anything. Entering full screen hides the right pane, divider and
	 * controls and lets the left pane fill the window; leaving restores them and returns the left
	 * pane to width 0 with weight 0.5. Either change refreshes the menu so the exit-fullscreen
	 * item follows fullScreen.
	 */
	private void setFullScreen(boolean fullscreen) {
		if( fullscreen && (!fullScreen) ) {
			
			rightLayout.setVisibility(View.GONE);
			dividerLayout.setVisibility(View.GONE);
			mediaControlLayout.setVisibility(View.GONE);
			
			LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
			leftLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			leftLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			leftLayout.setLayoutParams(leftLayoutParams);
			
			this.fullScreen = true;
		} else if( ! fullscreen && (fullScreen) ) {
			
			this.fullScreen = false;
			
			rightLayout.setVisibility(View.VISIBLE);
			dividerLayout.setVisibility(View.VISIBLE);
			mediaControlLayout.setVisibility(View.VISIBLE);
			
			LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
			leftLayoutParams.width = 0;
			leftLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			leftLayoutParams.weight = 0.5F;
			leftLayout.setLayoutParams(leftLayoutParams);
		} else {
			return;
		}
		
		invalidateOptionsMenu();
	}
	
	/**
	 * Blocks stopping for 10 s after playback started. At 3400 ms the remainder is 6600 ms, which
	 * is 6.6 s and ceils to 7 in the toast, and the call returns false. When recordStartTime is
	 * still 0 the duration is huge, so the call passes and clears any toast.
	 */
	private boolean checkRecordingDuration() {
		long duration = System.currentTimeMillis() - recordStartTime;
		if( duration < 10000) {
			double second = (10000 - duration) / 1000.0;
			second = Math.ceil(second);
			
			if( currentToast != null ) {
				currentToast.cancel();
				currentToast = null;
			}
			
			currentToast = DialogUtils.showToast(this, String.format(getString(StringRes.src_a_rcec_try_again_after_seconds_recording), (int)second), Gravity.BOTTOM);
			return false;
		}
		
		if( currentToast != null ) {
			currentToast.cancel();
			currentToast = null;
		}
		return true;
	}	

	private SpannableString sizedTitle(String source, float sizeMultiplier) {
		SpannableString spannableString = new SpannableString(source);
		// The span covers the whole title, so the multiplier resizes all of its text.
		spannableString.setSpan(new RelativeSizeSpan(sizeMultiplier), 0, spannableString.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

	/**
	 * Splits the stream URI at its last two slashes. For "x/app/s1", commandUri is "x/app",
	 * streamId is "s1" and command is "/app" with its slash. Either split failing finishes the
	 * activity. The microphone starts first, then a FramePlayer subscribes using JSON connection
	 * parameters carried in the "cps" query, with optional recording.
	 */
	private void startLiveStream(int videoWidth, int videoHeight, String liveUri) {
		
		int pos = liveUri.lastIndexOf("/");
		if( pos == -1 ) {
			log.error("stream uri syntax error");
			finish();
			return;
		}
		
		log.debug("streamUri="+liveUri);

		String commandUri = liveUri.substring(0, pos);
		log.debug("commandUri="+commandUri);
		
		String streamId = liveUri.substring(pos+1);
		log.debug("streamId="+streamId);
		
		pos = commandUri.lastIndexOf("/");
		if( pos == -1 ) {
			log.error("stream uri syntax error");
			finish();
			return;
		}
		
		String command = commandUri.substring(pos);
		
		startLocalMicrophone(commandUri.substring(0, pos), command, streamId);
		
		String receiverId = DeviceSession.getReceiverId(this);
		String receiverToken = DeviceSession.getReceiverToken(app);
		
		FramePlayer.StreamSource source = new FramePlayer.StreamSource()
				.putConnectionParameter("type", "live")
				.putConnectionParameter("flag", "subscribe")
				.putConnectionParameter("streamId", streamId)
				.putConnectionParameter("receiverId", receiverId)
				.putConnectionParameter("tokenId", receiverToken);
		
		// The link has the form commandUri?cps=<JSON of the parameters above>/streamId?uid=<call
		// uid>.
		String liveUrl = commandUri+"?cps="+gson.toJson(source.getConnParams())
					+"/"+streamId+"?uid="+ uid;

		
		log.debug("uri = " + liveUrl);
		source.setLink( liveUrl );
		source.setVideoWidth(videoWidth);
		source.setVideoHeight( videoHeight);

		playMediaBtn.setVisibility(View.GONE);
		mediaLayout.setBackgroundColor(Color.BLACK);
		mediaControlLayout.setVisibility(View.VISIBLE);

		log.debug("controls uid=["+uid+"] deviceId=["+deviceId+"]");
		framePlayer = new FramePlayer(context, source, mediaLayout);
		// Recording needs both the ReceiverRecordEnabled feature bit and the user preference,
		// which defaults to on when unset.
		if( BitUtils.bitwise(app.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.ReceiverRecordEnabled)
			&&
			PrefUtils.get(PrefUtils.def(this)).getBoolean("receiverRecordEnabled", true)
		) {
			SharedPreferences preferences = PrefUtils.get(context);
			String recordFileDir = preferences.getString("receiverRecordFilePath", DefaultPaths.DEFAULT_RECORD_FILE_PATH.getAbsolutePath());
			
			log.debug(">>>>>>>>>>>>>> recordFileDir " + recordFileDir);
			// On API 30 and later the stored directory is replaced by the default record path
			// under the public Documents directory.
			if( Build.VERSION.SDK_INT >= 30 ) {
				recordFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + DefaultPaths.DEFAULT_RECORD_FILE_PATH.getAbsolutePath();   
			}		
			
			String outputFormat = MediaRecorderWrapper.getOuputFormat();
			Date date = new Date();
			// The file name is a yyyyMMddHHmmss timestamp, the device id, the stream id and the
			// recorder's output format as extension, joined by underscores.
			recordFilePath = recordFileDir+"/"+String.format("%s_%s_%s.%s", 
					DateUtils.getDateTime("yyyyMMddHHmmss", date ),
					receiverDevice.getDeviceId(),
					streamId,
					outputFormat
					);
			
			log.debug(">>>>> receiver  record file path = " + recordFilePath );
			Bundle args = new Bundle();
			if ( forceSwRecord ) {
				args.putBoolean("forceSwRecordActivationForAndroid", true);
			}
			args.putString("uid", uid );
			args.putString("deviceId", deviceId );
			args.putString("streamId", streamId );
			args.putLong("regDate", date.getTime() );
			args.putString("real_path", recordFilePath );
			log.debug(">>>>>>>>>>>>>> before insertReceiverRecordFile " + args );
			// The database row is written before playback starts, and the same Bundle becomes the
			// player's recorder arguments.
			long ret = EmergencyDatabaseDao.insertReceiverRecordFile(context, args );
			log.debug(">>>>>>>>>>>>>> after  insertReceiverRecordFile " + ret );
			framePlayer.setRecordFilePath(recordFilePath);
			framePlayer.setFormat(outputFormat);
			framePlayer.setMediaRecorderArgs( args );
		}
		framePlayer.setStatusListener(new FramePlayer.StatusListener() {
			
			@Override
			public void onChanged(FramePlayer.PlayState state) {
				
				// Every callback returns early once control has ended or the activity is
				// finishing, so teardown doesn't stop streams twice or open dialogs on a closing
				// screen.
				if( ended || isFinishing()) {
					return;
				}
				
				log.debug("status =============== " + state);
				if( state == FramePlayer.PlayState.Finalize ) {
					playerActive = false;
					if( ! micActive) {
						if( ! isFinishing() ) {
							playMediaBtn.setVisibility(View.VISIBLE);
							playMediaBtn.bringToFront();
						}
					}
				}
			}
			
			@Override
			public void onFinish(boolean playerClosed) {
				
				if( ended || isFinishing()) {
					return;
				}
				
				stopLiveStreaming();
				// The "ended" dialog appears only when the player itself closed and the receiver
				// didn't stop the stream.
				if( !streamStopped && playerClosed ) {
					DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_stream_transfer_ended));
				}
			}
			
			@Override
			public void onError() {
				
				if( ended || isFinishing()) {
					return;
				}
				
				stopLiveStreaming();
				DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_failed_media_playback));
			}

			@Override
			public void onStop() {
				
				if( ended || isFinishing()) {
					return;
				}
				
				stopLiveStreaming();
				if( !streamStopped ) {
					DialogUtils.showDialog(context, getString(StringRes.src_a_rcec_stream_transfer_ended));
				}
			}
		});

		// playerActive and recordStartTime are set after playStart, so the 10-second stop guard
		// counts from the start of playback.
		framePlayer.playStart();
		
		playerActive = true;
		recordStartTime = System.currentTimeMillis();
	}

	/**
	 * BaseActivity 기본함수 >> 액티비티 결과 수신
	 */
	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * BaseActivity 기본함수 >> onCreate 이후 데이터 설정 및 시작
	 */
	@Override
	protected void begin() {
		
		// Without a device id or a stored device record the activity closes at once; updateUi
		// builds nothing in the same case.
		if( deviceId == null || receiverDevice == null) {
			log.debug(">>>>>>>>>>>>> deviceId is null.");
			finish();
		} else {
			
			// The MQTT client id is the device id when one exists; otherwise only a receiver is
			// logged in, and its id is built from the receiver and publish ids.
			String clientId = DeviceSession.getDeviceId(app);
			// 보호자만 로그인: 보호자 id 로 (사용자 서비스가 쓰는 접속 id 와 겹치지 않게)
			boolean receiverOnly = clientId == null;
			if (receiverOnly) {
				clientId = DeviceSession.getReceiverId(app) + "_" + DeviceSession.getReceiverPublishId(app);
			}
			
			mqttClient = new ReceiverControlEmergencyCallMqttClient(this, this, clientId, uid);
			if (receiverOnly) {
				// A receiver-only session connects with the client id plus "-control" as
				// connection id.
				mqttClient.setConnectionId(clientId + "-control");
			}
			// A successful connect hides the loading dialog, changes the subtitle to control mode
			// and starts the heartbeat loop; a disconnect removes the next queued heartbeat, which
			// ends the loop.
			mqttClient.setStatusListener(new MqttClient.StatusListener() {
				
				@Override
				public void onConnected() {
					log.debug("CallActivity  broker connected");
					/** 로딩 다이얼로그 */
					loadingDialog.hide();
					
					getSupportActionBar().setSubtitle(StringRes.src_a_rcec_control_mode);
					
					/** 긴급호출 진행중 표시 시작 */
					handler.sendEmptyMessage(TYPE_START_HEARTBEAT);
				}
				
				@Override
				public void onDisconnected() {
					log.debug("broker disconnected");
					/** 로딩 다이얼로그 */
					loadingDialog.hide();
					
					/** 긴급호출 진행중 표시 종료 */
					handler.removeMessages(TYPE_START_HEARTBEAT);
				}
			});
			
			MqttConnectOptions options = new MqttConnectOptions();
			options.setUserName("receiver");
			String password="<mqtt-password>";
			
			options.setPassword( password.toCharArray() );
			// With clean session off, the broker keeps this client id's session state across
			// reconnects.
			options.setCleanSession(false);
			mqttClient.setOpts(options);
			
			// Starts the control flow: newest call, then device status, then control start, then
			// MQTT connect.
			fetchLastEmergencyCall();
		}
	}

	/**
	 * BaseActivity 기본함수 >> 최초 시작되는 함수, Layout 설정 및 변수 설정
	 */
	@Override
	protected void create() {
		// Reads the call and device ids and the two auto-start flags from the intent; finish
		// clears the last-call uid recorded here.
		uid = getIntent().getStringExtra("uid");
		deviceId = getIntent().getStringExtra("deviceId");
		app.setLastEmergencyCallUid(uid);
		autoStartConnect = getIntent().getBooleanExtra("autoStartConnect", false);
		autoStartStreaming = getIntent().getBooleanExtra("autoStartStreaming", false);
		receiverDevice = EmergencyDatabaseDao.getReceiverDevice(this, deviceId);

		log.debug(">>>>>>>>>>>>>> ReceiverControlEmergencyCallActivity oncreate , deviceId: "+deviceId+" , deviceVo : "+receiverDevice);

		/** 항상 Wakeup, 잠금화면 위에 표시하기 설정 */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
		);

		// The theme and the action bar color change only when the app config has a target.
		if ( app.getConfig().getTarget() != null ) {
			setTheme( StyleIds.AppTheme );
			ColorDrawable colorDrawable = new ColorDrawable(getColor(ColorRes.color_primary_dark));
			getSupportActionBar().setBackgroundDrawable(colorDrawable);
		}

		/** Layout */
		setContentView(LayoutRes.activity_receiver_control_emergency_call);
	}

	/**
	 * BaseActivity 기본함수, 액티비티 onDestroy 시 소멸 함수
	 */
	@Override
	public void destroy() {
		
		// destroyed is set first to stop further background warnings. The explicit player stop
		// covers the case where ended was already set and stopControl returned early, and the
		// final clear drops anything queued since.
		destroyed = true;
		stopControl();
		
		if( framePlayer != null ) {
			framePlayer.playStop();
			framePlayer = null;
		}

		handler.removeCallbacksAndMessages(null);
		
	}

	/**
	 * 종료 시 마지막 긴급호출 uid 초기화
	 */
	@Override
	public void finish() {
		// Clearing the last-call uid mirrors create.
		log.debug("finish.");
		app.setLastEmergencyCallUid(null);
		super.finish();
	}

	/**
	 * BaseActivity 기본함수 >> broadcast Intent 시 수행 함수
	 */
	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {
		// The address is simplified here and again in onLocationAccessResult.
		if( intent.getAction().equals(ACTION_LOCATION_RESULT) ) {
			ReceiverMessage.EmergencyCallLocationMessage msg = (ReceiverMessage.EmergencyCallLocationMessage) intent.getSerializableExtra("msg");

			LocationAccessResultMessage result = new LocationAccessResultMessage(7, msg.getDeviceId());
			result.setLatitude(msg.getLatitude());
			result.setLongitude(msg.getLongitude());
			result.setAddr(MapHelper.getLocaleSimpleAddress(msg.getAddr()));

			onLocationAccessResult(result);
		} else if( intent.getAction().equals(ACTION_RECEIVER_DEVICE_STATUS_RESULT_MESSAGE)) {
			
			DeviceStatusResultMessage msg = (DeviceStatusResultMessage) intent.getSerializableExtra("message");
			// Status results for other devices are ignored.
			if( msg.getDeviceId().equals(deviceId)) {
				handleDeviceStatus(msg);
			}
		}
	}

	protected static final int TYPE_START_HEARTBEAT = 1;
	
	/**
	 * BaseActivity 기본함수 >> Handler Message 수행 함수
	 */
	@Override
	protected void handleMessage(Message msg) {
		
		// The heartbeat re-queues itself at the UserMainService interval until a disconnect,
		// stopControl or destroy removes it.
		switch (msg.what) {
		case TYPE_START_HEARTBEAT:
			sendHeartBeat();
			handler.sendEmptyMessageDelayed(TYPE_START_HEARTBEAT, UserMainService.EMERGENCY_CALL_PROC_HEARTBEAT_INTERVAL);
			break;
		
		case TYPE_REQUEST_STREAM_INFO:
			String streamId = (String) msg.obj;
			// Each poll raises the counter once, so eleven requests run; the twelfth message sees
			// 11 and gives up, hiding the spinner and showing the play button again.
			if( streamInfoRetry > 10 ) {
				log.error("get req live published stream info timeover [10] >> "+streamId);
				streamInfoRetry = 0;
				
				playLoadingProgressBar.setVisibility(View.GONE);
				playMediaBtn.setVisibility(View.VISIBLE);
				playMediaBtn.bringToFront();
				return;
			}
			
			requestStreamInfo(streamId);
			break;
			
		case TYPE_STOP_PLAYER:
			// Runs 5000 ms after a stream was released unless stopControl or destroy cleared it
			// first.
			playMediaBtn.setVisibility(View.VISIBLE);
			playMediaBtn.bringToFront();
			break;
			
		case 4:
			// Queued 3000 ms after onUserLeaveHint and removed in resume, so it is sent only if
			// the user stays away that long.
			LocalBroadcastManager.getInstance( context ).sendBroadcast(new Intent("com.lanravex.android.emergency.service.receiver.ACTION_SHOW_CONTROL_MODE_ACT_BACKGROUND_WARNING"));
			break;
		}
		
	}

	/**
	 * 뒤로가기 시 제어모드 종료 확인
	 */
	@Override
	public void onBackPressed() {
		
		// During active control the back press is refused for 10 s after playback started, then a
		// confirmation ends control with reason code "EC" and empty text. Before control starts or
		// after it has ended, the activity just finishes.
		if( controlActive && !ended ) {
			
			if( !checkRecordingDuration() ) {
				return;
			}
			
			AlertDialog dialog = (new AlertDialog.Builder(this))
					.setMessage(StringRes.src_a_rcec_q_close_control_mode)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestEndControl("EC", "");
						}
					}).setNegativeButton(android.R.string.no, null).create();

			DialogUtils.show(this, dialog);
		} else {
			finish();
		}
	}

	/**
	 * CallProcListener >> 채팅 메세지 수신
	 */
	@Override
	public void onChatMessage(ChatMessage msg) {
		// The chat badge is set to 1 rather than counted up, and selecting the chat tab clears it.
		log.debug("chat message >>>>>>>>>>>>>>>>>> " + msg.getText());
		// fragment 전송한다고 생각하면 ok
		chatFragment.addMessage(msg);
		if (currentTab != ControlTab.Chat) {
			updateTabBadge(ControlTab.Chat, 1);
		}
	}

	/**
	 * CallProcListener >> 사용자 긴급호출 종료시에 수신
	 */
	@Override
	public void onClientEndEmergencyCallProcMessage(ClientEndEmergencyCallProcMessage msg) {
		
		// The activity stays open after control ends; back press then finishes it because ended is
		// true.
		DialogUtils.showDialog(this, getString(StringRes.src_a_rcec_user_stopped_control));
		stopControl();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuRes.activity_receiver_control_emergency_call, menu);
		return true;
	}

	/**
	 * CallProcListener >> 강제 종료 메세지 수신 시 제어 종료
	 */
	@Override
	public void onForceStopEmergencyCallProcMessage(ForceStopEmergencyCallProcMessage msg) {
		log.debug("force stop emergency call message >> " + msg.getUid());
		DialogUtils.showDialog(this, getString(StringRes.src_a_rcec_no_res_forced_termination));
		stopControl();
	}

	@Override
	public void onHeartBeatMessage(EmergencyCallProcHeartBeatMessage msg) {
		
		// Only the first heartbeat of type 2 counts; with autoStartStreaming, the click passes the
		// play button's heartbeat check because the flag is already set.
		if( ! heartBeatReceived && msg.getType() == 2) {
			heartBeatReceived = true;
			if( autoStartStreaming) {
				playMediaBtn.performClick();
			}
		}
	}
	
	@Override
	public void onLiveOnPublishMessage(LiveOnPublishMessage msg) {
		
		// A publish arriving when no live begin awaits it, or after polling already started the
		// stream, is ignored.
		if (!waitingLivePublish ) {
			return;
		}
		
		handler.removeMessages(TYPE_REQUEST_STREAM_INFO);
		waitingLivePublish = false;

		log.debug("live on publish >> "+msg.getUri());
		playLoadingProgressBar.setVisibility(View.GONE);
		startLiveStream(msg.getWidth(), msg.getHeight(), msg.getUri());
	}

	@Override
	public void onLocationAccessResult(LocationAccessResultMessage msg) {
		log.debug("location message >> " + msg.getAddr());
		msg.setAddr(MapHelper.getLocaleSimpleAddress(msg.getAddr()));
		// fragment 전송한다고 생각하면 ok
		locationFragment.addLocation(msg);
		if (currentTab != ControlTab.Location) {
			updateTabBadge(ControlTab.Location, 1);
		}
	}

	/**
	 * 새 인텐트가 들어왔을 때 다른 긴급호출이면 안내 표시
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent without a uid, or with the current uid, changes nothing; a different uid only
		// shows a notice, and the current session continues.
		String newUid = intent.getStringExtra("uid");
		if ( newUid == null) {
		} else if (!uid.equals(newUid)) {
			DialogUtils.showDialog(this, getString(StringRes.src_a_recd_already_connect));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		log.debug("onOptionsItemSelected() >> "+item.getItemId());
		
		// The home button and the disconnect item both go through the back-press flow, with its
		// 10-second guard and confirmation.
		if (item.getItemId() == android.R.id.home) {
			
			onBackPressed();
			
		} else if (item.getItemId() == ViewIds.disconnectAction) {
			
			onBackPressed();
			
		} else if( item.getItemId() == ViewIds.exitFullscreenAction) {
			
			setFullScreen(false);
			
		} else if( item.getItemId() == ViewIds.microphoneAction ) {
			
			// The microphone item is visible only while liveStreamer exists, as set in
			// onPrepareOptionsMenu; each press toggles the pause state and refreshes the title.
			if( liveStreamer.isAudioPaused()) {
				
				liveStreamer.onAudioResume();
				
			} else {
				
				liveStreamer.onAudioPause();
			}
			
			invalidateOptionsMenu();
			
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem disconnectMenuItem = menu.findItem(ViewIds.disconnectAction);
		MenuItem micMenuItem = menu.findItem(ViewIds.microphoneAction);
		MenuItem fsMenuItem = menu.findItem(ViewIds.exitFullscreenAction);

		// toString drops the span from the previous pass, so refreshing the menu again and again
		// doesn't compound the scale.
		disconnectMenuItem.setTitle(sizedTitle(disconnectMenuItem.getTitle().toString(), scaleLarge));
		fsMenuItem.setTitle(sizedTitle(fsMenuItem.getTitle().toString(), scaleLarge));
		
		fsMenuItem.setVisible(fullScreen);
		
		
		if( liveStreamer == null ) {
			micMenuItem.setVisible(false);
		} else {
			
			log.debug("local mic stgreaming >> paused? "+liveStreamer.isAudioPaused());
			
			if( liveStreamer.isAudioPaused()) {
				// The title names the next action: while the microphone is paused the item offers
				// to send sound, otherwise to stop it.
				micMenuItem.setTitle(StringRes.src_a_rcec_send_sound);
			} else {
				micMenuItem.setTitle(StringRes.src_a_rcec_stop_sound);				
			}
			
			micMenuItem.setTitle(sizedTitle(micMenuItem.getTitle().toString(), scaleSmall));
			micMenuItem.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		// The background warning is scheduled only in AppFreeMode when software recording isn't
		// forced, and never after destroy.
		if (!forceSwRecord 
				&& 
				BitUtils.bitwise(app.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.AppFreeMode)
		) {
			
			if( destroyed ) {
				return;
			}
			
			handler.sendEmptyMessageDelayed(4, 3000);
		}
		
	}

	/**
	 * BaseActivity 기본함수 >> 일시정지 시 수행
	 */
	@Override
	protected void pause() {
		
	}
	
	/**
	 * BaseActivity 기본함수 >> Broadcasting Intent 추가
	 */
	@Override
	protected void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ReceiverControlEmergencyCallActivity.ACTION_LOCATION_RESULT);
		filter.addAction(ReceiverControlEmergencyCallActivity.ACTION_RECEIVER_DEVICE_STATUS_RESULT_MESSAGE);
		
		// Receives the location and device-status actions declared above, which
		// handleBroadcastMessage dispatches.
		registerPrivateBroadcastReceiver(filter);
	}

	/**
	 * Serves the two fragments created in updateUi: position 0 is location and 1 is chat. The
	 * count comes from the tab layout, which is 2, and any other position returns null.
	 */
	private class ControlPagerAdapter extends FragmentStatePagerAdapter {

		int tabCount;

		public ControlPagerAdapter(FragmentManager fm, int tabCount) {
			super(fm);
			this.tabCount = tabCount;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return locationFragment;
			case 1:
				return chatFragment;
			}
			return null;
		}

		@Override
		public int getCount() {
			return tabCount;
		}
	}

	/**
	 * BaseActivity 기본함수 >> 재개 시 백그라운드 경고 메세지 제거
	 */
	@Override
	protected void resume() {
		// Cancels a pending background warning when the user returns within the 3000 ms delay.
		handler.removeMessages(4);
	}

	/**
	 * BaseActivity 기본함수 >> 초기 화면 UI Setting
	 */
	@Override
	protected void updateUi() {
		// Builds the screen only when both the device id and the device record exist, locks it to
		// landscape and creates the dialogs and fragments that the other methods use.
		if ((deviceId != null) && (receiverDevice != null)) {
			/** 항상 가로 방향으로 고정 */
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			/** 로딩 다이얼로그 */
			loadingDialog = new LoadingDialog(this);
			progressDialog = new ProgressDialog(this);
			
			/** 메인 타이틀 설정 */
			getSupportActionBar().setTitle(receiverDevice.getDisplayNickname());
			getSupportActionBar().setSubtitle(StringRes.src_a_rcec_connecting);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			locationFragment = new LocationFragment();
			chatFragment = new ChatFragment();

			tabLayout = (TabLayout) findViewById(ViewIds.tabLayout);

			locationTab = tabLayout.newTab();
			locationTab.setText(getString(StringRes.src_a_rcec_loc_info));
			locationTab.setTag(ControlTab.Location);
			tabLayout.addTab(locationTab);

			chatTab = tabLayout.newTab();
			chatTab.setText(getString(StringRes.src_a_rcec_chat));
			chatTab.setTag(ControlTab.Chat);
			tabLayout.addTab(chatTab);

			tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

			leftLayout = (LinearLayout) findViewById(ViewIds.leftLayout);
			rightLayout = (LinearLayout) findViewById(ViewIds.rightLayout);
			dividerLayout = (View) findViewById(ViewIds.dividerLayout);

			playLoadingProgressBar = (ProgressBar) findViewById(ViewIds.playLoadingProgressBar);
			
			viewPager = (ViewPager) findViewById(ViewIds.pager);

			// The page count equals the number of tabs just added, which is two.
			pagerAdapter = new ControlPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

			viewPager.setAdapter(pagerAdapter);
			// Paging moves the tab indicator, and selecting a tab moves the pager, records
			// currentTab and clears that tab's badge.
			viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

			tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					log.debug("onTabSelected >> " + tab);
					currentTab = (ControlTab) tab.getTag();
					viewPager.setCurrentItem(tab.getPosition());
					updateTabBadge(currentTab, 0);
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {

				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {

				}
			});
			
			
			mediaLayout = (FrameLayout) findViewById(ViewIds.mediaLayout);
			mediaControlLayout = (LinearLayout) findViewById(ViewIds.mediaControlLayout);
			
			playMediaBtn = (ImageView) findViewById(ViewIds.playMediaBtn);
			playMediaBtn.setAnimation(AnimationUtils.loadAnimation(this, AnimIds.click));
			playMediaBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Live video can be requested only after the other side's first type-2
					// heartbeat.
					if ( !heartBeatReceived) {
						DialogUtils.showDialog(context,getString(StringRes.src_a_rcec_not_received_client_conn_signal));
					} else {
						requestLiveBegin();
					}
				}
			});
			
			mediaFullScrBtn = (SelectorImageView) findViewById(ViewIds.mediaFullScrBtn);
			mediaFullScrBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setFullScreen(true);
				}
			});
			
			mediaStopBtn = (SelectorImageView) findViewById(ViewIds.mediaStopBtn);
			mediaStopBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Stopping also waits out the 10-second guard, then asks for confirmation
					// before requesting the stop.
					if( !checkRecordingDuration() ) {
						return;
					}
					
					AlertDialog dialog = (new AlertDialog.Builder(context)).setMessage(StringRes.src_a_rcec_q_end_streaming)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									requestStopLive();
								}
							}).setNegativeButton(android.R.string.no, null).create();

					DialogUtils.show(context, dialog);
				}
			});
			
			mediaCameraFacingBtn = (SelectorImageView) findViewById(ViewIds.mediaCameraFacingBtn);
			mediaCameraFacingBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Works only during playback. Each press requests the facing opposite the last
					// remembered action and then opens the facing menu on the button. The first
					// press requests 0, which changeCameraFacing ignores right after a live begin
					// because cameraFacing is already 0.
					if (playerActive) {
						if (cameraFacingAction == 0) {
							changeCameraFacing(0, false);
							/** 후면 카메라 선택 상태로 변경 */
							cameraFacingAction = ViewIds.rearFacingAction;
						} else if ( cameraFacingAction == ViewIds.fontFacingAction ) {
							changeCameraFacing(0, false);
							cameraFacingAction = ViewIds.rearFacingAction;
						} else if ( cameraFacingAction == ViewIds.rearFacingAction ) {
							changeCameraFacing(1, false);
							cameraFacingAction = ViewIds.fontFacingAction;
						}
						
						showCameraFacingMenu();
					}
				}
			});
			
			// Announces with the device id that control has started for this device.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lanravex.android.emergency.ACTION_CONTROL_EMERGENCY_CALL_STARTED").putExtra("deviceId", deviceId));
		}
	}

	ReceiverDevice getReceiverDevice() {
		return receiverDevice;
	}

	/**
	 * 채팅 메세지 전송
	 * 
	 * @param msg
	 */
	void sendChatMessage(String msg) {
		// The chat message is sent under the receiver id with the name "Client" on the call topic
		// at QoS 0; after stopControl has dropped the client, the message is discarded without
		// notice.
		ChatMessage chatMsg = new ChatMessage(DeviceSession.getReceiverId(this));
		chatMsg.setName("Client");
		chatMsg.setText(msg);
		if( mqttClient != null ) {
			mqttClient.publish("/device/emergency/call/" + uid, 0, chatMsg);
		}
	}

	/**
	 * 탭 위에 숫자 뱃지 표시
	 * 
	 * @param tab
	 * @param number
	 */
	void updateTabBadge(ControlTab tab, int number) {
		// A number of 0 removes the custom view so the tab shows its plain label again. Otherwise,
		// when the tab has no custom view yet, a BadgeTextView with position 5 is created and
		// given the label followed by the number, for example the chat label plus " 1".
		TabLayout.Tab target = null;
		String tabText = null;

		if (tab == ControlTab.Location) {
			target = locationTab;
			tabText = getString(StringRes.src_a_rcec_loc_info);
		} else if (tab == ControlTab.Chat) {
			target = chatTab;
			tabText = getString(StringRes.src_a_rcec_chat);
		}

		if (target == null) {
			return;
		}

		if (number == 0) {
			target.setCustomView(null);
		} else {

			BadgeTextView tv = null;
			if (target.getCustomView() == null) {
				tv = new BadgeTextView(this);
				tv.setBadgePosition(5);
				target.setCustomView(tv);
			}
			if (tv != null) {
				tv.setText(tabText + " " + number);
			}
		}
	}

}
