/*
 * Wraps an asynchronous Paho MQTT client for the app. The constructor reads broker host, port and
 * SSL from the application config, connect() opens a connection, and a successful connect
 * subscribes the common, per-client and organization topics. Incoming JSON reaches onJsonMessage,
 * an override of the base handler, where it is filtered by topic prefix and message id, then
 * decoded by its cmd number into a typed message for the EmergencyMessageListener. Outgoing data
 * goes through the publish overloads, which can queue failed sends on a RetryPublisher. A lost
 * connection or a failed connect closes the connection and schedules a delayed reconnect through a
 * Handler until destroy() is called.
 */
package app.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lanravex.android.emergency.activity.safearea.SafeAreaConnectActivity;
import com.lanravex.android.emergency.activity.safearea.SafeAreaMapActivity;
import com.lanravex.android.emergency.activity.user.UserSettingsActivity;
import com.lanravex.android.emergency.activity.user.UserSettingsOrgSelectDialogFragment;
import com.lanravex.android.emergency.mqtt.message.BeginEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.BeginLiveStreamingMessage;
import com.lanravex.android.emergency.mqtt.message.BroadcastMessage;
import com.lanravex.android.emergency.mqtt.message.ChangeCameraParametersMessage;
import com.lanravex.android.emergency.mqtt.message.ChatMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmExecuteForceLockMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmExecuteForceUnLockMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmExecuteMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceStatusMessage;
import com.lanravex.android.emergency.mqtt.message.EndEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.ForceStopEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverDeviceLocationAccessMessage;
import com.lanravex.android.emergency.mqtt.message.ReqDeviceMdmSyncInstalledAppsMessage;
import com.lanravex.android.emergency.mqtt.message.ReqDeviceMdmSyncPolicyMessage;
import com.lanravex.android.emergency.mqtt.message.SelectedReceiverMessage;
import com.lanravex.android.emergency.mqtt.message.ServiceValidMessage;
import com.lanravex.android.emergency.mqtt.message.ShakenResultMessage;
import com.lanravex.android.emergency.mqtt.message.ShareLocationSyncMessage;
import com.lanravex.android.emergency.mqtt.message.StopLiveStreamingMessage;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import app.config.EmergencyApplication;
import app.util.DateUtils;
import app.util.WakeLockUtils;

/**
 * mqtt client.
 */
public class MqttClient extends MqttHandler implements MqttCallback, ActionListenerAdapter.ActionCallback {
	/**
	 * QoS levels as defined by MQTT; publish passes them to MqttMessage.setQos, and subscribe
	 * passes them to the broker unchanged.
	 */
	public static final int QOS_0	= 0;	// qos 0 : at-most-once (max 1 time)
	public static final int QOS_1	= 1;	// qos 1 : at-least-once (min 1 time)
	public static final int QOS_2	= 2;	// qos 2 : exactly-once delivery
	
	/**
	 * Retry kinds for publish. RETRY_NONE sends once. RETRY_DELIVER also hands the message to
	 * retryDeliver, both when the client is offline at call time and when the broker later reports
	 * a failure.
	 */
	public static final int RETRY_NONE		= 0;
	public static final int RETRY_DELIVER	= 1;
	
	/**
	 * Normal reconnect delay: 30 s converts to 30,000 ms.
	 */
	private static final long RECONNECT_DELAY_MS			= TimeUnit.MILLISECONDS.convert(30L, TimeUnit.SECONDS);
	/**
	 * Used in place of the requested delay once retryCount is above 10: 5 min converts to 300,000
	 * ms.
	 */
	private static final long MAX_RECONNECT_DELAY_MS		= TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
	
	/**
	 * Besides naming the per-client inbound topic, clientId decides whether duplicate messages are
	 * dropped (only when it contains "_") and is part of each wake-lock tag.
	 */
	protected String clientId; 		// sub topic 시에 사용
	private String connectionId;	// broker 접속 client id (없으면 clientId)
	
	/**
	 * onConnected is called from onConnect() and onDisconnected from closeConnection(). Neither
	 * call checks for null, so a listener must be set before the first connect or close.
	 */
	public interface StatusListener {
		void onConnected();
		void onDisconnected();
	}
	
	/**
	 * Built with Handler's no-argument constructor, so it binds to the Looper of the thread that
	 * constructs this client; constructing the client on a thread without a Looper throws.
	 */
	protected Handler reconnectHandler = new ReconnectHandler(this);

	/**
	 * Used for the config lookup, for creating connections, for wake locks and for starting
	 * activities from incoming messages.
	 */
	private final Context context2;
	/**
	 * Null when the two-argument constructor is used. onJsonMessage calls it without a check for
	 * every cmd it dispatches.
	 */
	private final EmergencyMessageListener messageListener;
	private EmergencyApplication app;
	/**
	 * Whatever options are set here still have max inflight, keep-alive, connection timeout and
	 * clean session overwritten by connect().
	 */
	private MqttConnectOptions opts;	// 있으면.. use..
	private WakeLockUtils.WakeLockHolder wakeLock;
	private MqttConnection connection;
	/**
	 * Null until startRetryDeliver() runs. destroy() ends it and sets it back to null.
	 */
	private RetryPublisher retryDeliver;
	private StatusListener statusListener;
	
	/**
	 * Set only by destroy() and never cleared. Both failure callbacks and the reconnect handler
	 * check it before reconnecting.
	 */
	private boolean destroyed;
	/**
	 * Incremented by the reconnect handler before each attempt. closeConnection() and onConnect()
	 * reset it to 0.
	 */
	private int retryCount;

	public MqttClient(Context context, String clientId) {
		// Leaves messageListener null, so this form suits a client that only publishes or
		// subscribes.
		this(context, null, clientId);
	}

	public MqttClient(Context context, EmergencyMessageListener listener, String clientId) {
		super(context);
		context2 = context;
		messageListener = listener;
		this.clientId = clientId;
		// Host, port and SSL are read once here. A later config change takes effect only in a new
		// client.
		loadConfig();
	}

	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}

	/**
	 * Must run before any RETRY_DELIVER publish. Otherwise those messages are only logged and then
	 * lost.
	 */
	public void startRetryDeliver() {
		retryDeliver = new RetryPublisher(this);
		retryDeliver.start();
	}
	
	public boolean publish(String topic, int qos, Object message) {
		// Chains to the retained=false overload, which supplies a logging listener and RETRY_NONE.
		return publish(topic, qos, message, false);
	}
	
	public boolean publish(String topic, int qos, Object message, IMqttActionListener listener) {
		return publish(topic, qos, message, false, listener);
	}
	
	public boolean publish(String topic, int qos, Object message, boolean retained) {
		// Default listener that only logs the outcome, so callers that pass none still see
		// failures in the log.
		return publish(topic, qos, message, retained, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken iMqttToken) {		// publish 성공..
				logger.debug("publish success ! topic:"+topic);
			}
			
			@Override
			public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
				logger.error(throwable);
			}
		});
	}
	
	public boolean publish(String topic, int qos, Object message, boolean retained, IMqttActionListener listener) {
		return publish(topic, qos, message, retained, listener, RETRY_NONE);
	}
	
	public boolean publish(String topic, int qos, Object message, boolean retained, int retryKind) {
		// Retrying publish with no caller listener. The outcome is seen only through the retry
		// queue.
		return publish(topic, qos, message, retained, null, retryKind);
	}
	
	public boolean publish(String topic, int qos, Object message, boolean retained, final IMqttActionListener listener, final int retryKind) {
		// When offline, the listener hears of the failure at once with a null token, and a
		// RETRY_DELIVER message is queued rather than sent.
		if (!isConnected()) {
			if (listener != null) {
				listener.onFailure(null, new NullPointerException("connection or client is null"));
			}
			
			if (retryKind == RETRY_DELIVER) {
				if (retryDeliver == null) {
					logger.error("publish mode retry mode, but retryDeliver is null.");
				} else {
					final RetryPublisher.RetryMessage retryMessage = new RetryPublisher.RetryMessage(topic, qos, retained, message);
					retryDeliver.addMessage(retryMessage);
				}
			}
			
			return false;
		}
		
		logger.debug(">>>>>>>>>>>>>>>> send topic : " + topic);
		try {
			MqttMessage mqttMessage = new MqttMessage();
			// Payload rule: a byte[] is sent raw; a String starting with "{" is sent as is;
			// anything else goes through gson. For example, the String abc becomes the JSON string
			// "abc" with quotes, and a message object becomes its JSON fields. String bytes use
			// the platform default charset, which is UTF-8 on Android.
			if (message instanceof byte[]) {
				mqttMessage.setPayload((byte[]) message);
			} else {
				final String json = (message instanceof String && ((String) message).startsWith("{"))
									? (String) message
									: gson.toJson(message);
				mqttMessage.setPayload(json.getBytes());
			}
			
			mqttMessage.setQos(qos);
			mqttMessage.setRetained(retained);
			
			final IMqttDeliveryToken token;
			// RETRY_NONE hands the caller's listener, possibly null, straight to the client. Other
			// kinds wrap it so that a broker-side failure first notifies the caller and then
			// re-queues a new RetryMessage built from the same arguments.
			if (retryKind == RETRY_NONE) {
				token = connection.getClient().publish(topic, mqttMessage, null, listener);
			} else {
				token = connection.getClient().publish(topic, mqttMessage, null, new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken iMqttToken) {		// publish 성공..
						if (listener != null) listener.onSuccess(iMqttToken);
					}
					
					@Override
					public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
						if (listener != null)
							listener.onFailure(iMqttToken, throwable);
						
						if (retryDeliver == null) {
							logger.error("publish mode retry mode, but retryDeliver is null.");
						} else {
							final RetryPublisher.RetryMessage retryMessage = new RetryPublisher.RetryMessage(topic, qos, retained, message);
							retryDeliver.addMessage(retryMessage);
						}
					}
				});
			}
			
			logger.debug(">>>>>>>>>>>>>>>> send token : " + token.getMessage().toString());
			
			// The client is asynchronous, so this is true only if the token had already completed
			// when publish returned. Eventual delivery is reported only through the listener.
			return token.isComplete();
		} catch (Exception e) {
			// Any exception, including one from serialization, is logged and reported as false
			// without calling the listener or queueing a retry.
			logger.error("", e);
		}
		
		return false;
	}
	
	public void subscribe(final String topic, final int qos) {
		subscribe(topic, qos, null);
	}
	
	public void subscribe(final String topic, final int qos, final IMqttActionListener listener) {
		// When offline this returns without calling the listener, so callers get no failure
		// callback.
		if (!isConnected()) {
			logger.warn("broker client is not connected.");
			return;
		}
		
		try {
			connection.getClient().subscribe(topic, qos, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken iMqttToken) {
					// The token holds only the single topic passed in, hence index 0.
					logger.debug(">>> mqttclient subscribe success. " + iMqttToken.getTopics()[0]);
					
					if (listener != null) listener.onSuccess(iMqttToken);
				}
				
				@Override
				public void onFailure(IMqttToken iMqttToken, Throwable throwable) { 
					logger.error(">>> mqttclient  vsubscribe failure. " + iMqttToken.getTopics()[0]);
					
					if (listener != null) listener.onFailure(iMqttToken, throwable);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void unsubscribe(final String topic) {
		unsubscribe(topic, null);
	}
	
	public void unsubscribe(final String topic, final IMqttActionListener listener) {
		// Same offline rule as subscribe: silent return, no listener callback.
		if (!isConnected()) {
			logger.warn("broker client is not connected.");
			return;
		}
		
		try {
			connection.getClient().unsubscribe(topic, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken iMqttToken) {
					logger.debug(">>> mqttclient unsubscribe success. " + topic);
					
					if (listener != null) listener.onSuccess(iMqttToken);
				}
				
				@Override
				public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
					logger.error(">>> mqttclient unsubscribe failure. " + topic);
					
					if (listener != null) listener.onFailure(iMqttToken, throwable);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static accessors used by ReconnectHandler, which reaches the client only through a weak
	 * reference.
	 */
	static int retryCountOf(MqttClient client) {
		return client.retryCount;
	}
	
	static RetryPublisher retryDeliverOf(MqttClient client) {
		return client.retryDeliver;
	}
	
	static boolean isDestroyed(MqttClient client) {
		return client.destroyed;
	}

	static void setRetryCount(MqttClient client, int retry) {
		client.retryCount = retry;
	}
	
	/**
	 * Each teardown step has its own try, so a failure in disconnect or unregisterResources does
	 * not skip close(). The status listener fires only when a connection existed, and retryCount
	 * is reset either way.
	 */
	private void closeConnection() {
		if (connection != null) {
			logger.debug("broker connection close ..");
			
			try {
				connection.getClient().disconnect(null, new ActionListenerAdapter(this, ActionListenerAdapter.ActionType.DISCONNECT));
			} catch (Exception ignored) {}
			
			try {
				connection.getClient().unregisterResources();
			} catch (Exception ignored) {}
			
			try {
				connection.getClient().close();
			} catch (Exception ignored) {}
			
			// The status is set on the MqttConnection object just before this client drops its
			// reference to it.
			connection.setStatus(MqttConnection.ConnectionStatus.DISCONNECTING);
			statusListener.onDisconnected();
			connection = null;
			
			logger.debug("broker connection closed.");
		}
		
		retryCount = 0;
	}
	
	private void loadConfig() {
		final Context ctx = context2.getApplicationContext();
		// When the application object is not EmergencyApplication, host, port and ssl keep
		// whatever values the base class gave them, and app stays null.
		if (ctx == null || ! (ctx instanceof EmergencyApplication)) {
			return;
		}
		
		app = (EmergencyApplication) ctx;
		
		host = app.getConfig().getMqttHost(context2);
		port = app.getConfig().getMqttPort(context2);
		ssl = app.getConfig().isMqttUseSsl();
	}

	private void reconnect() {
		// Connection loss and connect failure both use the fixed 30 s delay. netwokOnlineChanged
		// uses its own shorter one.
		scheduleReconnect(RECONNECT_DELAY_MS);
	}
	
	private void scheduleReconnect(long reconnectTime) {
		// elastic reconnect time
		if (10 < retryCount) {
			reconnectTime = MAX_RECONNECT_DELAY_MS;
			
			logger.warn("force elastic reconnect interval >> " + reconnectTime);
		}
		
		logger.info("#################################################################################");
		logger.info("## reconnecting ... after " + DateUtils.getDurationTimeFormat(reconnectTime));
		logger.info("#################################################################################");

		// Tears down the current connection first, so the delayed connect() always starts from no
		// connection.
		closeConnection(); 
		
		// Only one reconnect is ever pending. A newer request replaces the older timer; for
		// example, a 30 s reconnect scheduled after connection loss is replaced by the 5 s one
		// from netwokOnlineChanged.
		reconnectHandler.removeMessages(1);
		reconnectHandler.sendEmptyMessageDelayed(1, reconnectTime);
	}
	
	@Override
	protected void onBytesMessage(String topic, int messageId, String message) {
		// Non-JSON payloads are logged and ignored.
		logger.warn(" >>>>>>>>>>>>>>>>>>> mqtt not supported.");
		return;
	}
	
	@Override
	protected void onJsonMessage(String topic, DeviceMessage deviceMessage, String message) {
		// /device/common					(브로드캐스트 topic)
		// /device/p/inbound/deviceId		(개인단위 topic)

		if (!topic.startsWith("/device/common")
				&& !topic.startsWith("/device/p/inbound/")
				&& !topic.startsWith("/device/emergency/call/")) {
			return;
		}
		
		logger.debug(">>>>> mqttclient onReceiveMessage cmd >> " + deviceMessage.getCmd());
		
		// cmd 1, 20 은 중복 확인 없이 무조건 수행한다.
		switch (deviceMessage.getCmd()) {
		case 1:
		case 20:
			break;
			
		default:
			// When storeMessageId returns false, the message is dropped only if clientId contains
			// an underscore. For example, a clientId of a_1 drops it, while a1 logs and dispatches
			// it anyway.
			if (!storeMessageId(deviceMessage)) {
				if ( clientId.contains("_")) {
					logger.debug(">>>>>>>> MqttClient onReceiveMessage return cmd " + deviceMessage.getCmd());
					return;
				}
			}
			logger.debug(">>>>>>>> MqttClient onReceiveMessage not return cmd " + deviceMessage.getCmd());
		}
		
		// Each case re-parses the raw JSON string into the type its listener method expects. A cmd
		// with no case here ends silently.
		switch (deviceMessage.getCmd()) {
		// 비상호출 취소
		case 11: {
			final EndEmergencyCallProcMessage message2 = gson.fromJson(message, EndEmergencyCallProcMessage.class);
			messageListener.onEndEmergencyCallProc(message2);
			break;
		}

		// 비상호출
		case 10: {
			final BeginEmergencyCallProcMessage message2 = gson.fromJson(message, BeginEmergencyCallProcMessage.class);
			messageListener.onBeginEmergencyCallProc(message2);
			break;
		}

		// 비상 취소
		case 21: {
			final ForceStopEmergencyCallProcMessage message2 = gson.fromJson(message, ForceStopEmergencyCallProcMessage.class);
			messageListener.onForceStopEmergencyCallProcMessage(message2);
			break;
		}
		
		// chat message
		case 9: {
			final ChatMessage message2 = gson.fromJson(message, ChatMessage.class);
			messageListener.onChatMessage(message2);
			break;
		}
		
		// 이동 중 비상호출 결과
		case 4001: {
			final ShakenResultMessage shakenResultMessage = gson.fromJson(message, ShakenResultMessage.class);
			messageListener.onShakenResultMessage(shakenResultMessage);
			break;
		}
		
		// 서비스 사용 가능 유무
		case 24: {
			final ServiceValidMessage serviceValidMessage = gson.fromJson(message, ServiceValidMessage.class);
			messageListener.onServiceValidMessage(serviceValidMessage);
			break;
		}
		
		// broadcast message
		case 13: {
			final BroadcastMessage broadcastMessage = gson.fromJson(message, BroadcastMessage.class);
			messageListener.onBroadcastMessage(broadcastMessage);
			break;
		}
		
		// 위치 공유 동기화
		case 25: {
			final ShareLocationSyncMessage shareLocationSyncMessage = gson.fromJson(message, ShareLocationSyncMessage.class);
			messageListener.onShareLocationSyncMessage(shareLocationSyncMessage);
			break;
		}
		
		case 33 : {
			final ReqDeviceMdmSyncPolicyMessage reqDeviceMdmSyncPolicyMessage = gson.fromJson(message, ReqDeviceMdmSyncPolicyMessage.class);
			messageListener.onReqDeviceMdmSyncPolicyMessage(reqDeviceMdmSyncPolicyMessage);
			break;
		}
		
		case 34 : {
			final ReqDeviceMdmSyncInstalledAppsMessage message2 = gson.fromJson(message, ReqDeviceMdmSyncInstalledAppsMessage.class);
			messageListener.onReqDeviceMdmSyncInstalledAppsMessage(message2);
			break;
		}
		
		case 35 : {
			// Parsed once as the generic type to read executeId. Ids 3 and 4 are forwarded as that
			// type, 1 and 2 are re-parsed into the force-lock and force-unlock types, and any
			// other id is ignored.
			final DeviceMdmExecuteMessage message0 = gson.fromJson(message, DeviceMdmExecuteMessage.class);
			
			switch (message0.getExecuteId()) {
			case 4 :
			case 3 :
				messageListener.onDeviceMdmExecuteMessage(message0);
				break;
			
			case 1 :
				messageListener.onDeviceMdmExecuteMessage(gson.fromJson(message, DeviceMdmExecuteForceLockMessage.class));
				break;
				
			case 2 :
				messageListener.onDeviceMdmExecuteMessage(gson.fromJson(message, DeviceMdmExecuteForceUnLockMessage.class));
				break;
			}
			
			break;
		}
		
		case 6: {
			final LocationAccessMessage locationAccessMessage = gson.fromJson(message, LocationAccessMessage.class);
			messageListener.onLocationAccess(locationAccessMessage);
			break;
		}
		
		// 디바이스 상태 호출
		case 16: {
			final DeviceStatusMessage deviceStatusMessage = gson.fromJson(message, DeviceStatusMessage.class);
			messageListener.onDeviceStatusMessage(deviceStatusMessage);
			break;
		}
		
		// 비상호출 접수 정보 , 처리기관 변경
		case 19: {
			final SelectedReceiverMessage selectedReceiverMessage = gson.fromJson(message, SelectedReceiverMessage.class);
			messageListener.onSelectedReceiverMessage(selectedReceiverMessage);
			break;
		}
		
		// SAFE_ZONE 진입 허용 여부
		case 41: {
			// Cmds 41, 39 and 38 decode into the same result type but go to three different
			// listener methods.
			final SafeAreaMapActivity.CheckSafeAreaResult checkSafeAreaResultMessage = gson.fromJson(message, SafeAreaMapActivity.CheckSafeAreaResult.class);
			messageListener.onSafeAreaCheckMessage(checkSafeAreaResultMessage);
			break;
		}
		
		// SAFE_ZONE 다운로드 허용 여부
		case 39: {
			final SafeAreaMapActivity.CheckSafeAreaResult checkSafeAreaResultMessage = gson.fromJson(message, SafeAreaMapActivity.CheckSafeAreaResult.class);
			messageListener.onSafeAreaDownloadMessage(checkSafeAreaResultMessage);
			break;
		}
		
		// SAFE_ZONE_CHECK_RESULT
		// SAFE_ZONE 진입 허용 여부보내는 시점
		case 38: {
			final SafeAreaMapActivity.CheckSafeAreaResult checkSafeAreaResultMessage = gson.fromJson(message, SafeAreaMapActivity.CheckSafeAreaResult.class);
			messageListener.onSafeAreaCheckResuleMessage(checkSafeAreaResultMessage);
			break;
		}
		
		case 40: {
			// 연동시...
			final SafeAreaMapActivity.SafeAreaConnect safeAreaConnect = gson.fromJson(message, SafeAreaMapActivity.SafeAreaConnect.class);

			// Stage "4" is only logged. Every other stage opens SafeAreaConnectActivity, carrying
			// the parsed fields as extras.
			if (safeAreaConnect.getStage().equals("4")) {
				logger.debug(">>>>>>>>>>>> mqtt SAFE_ZONE_CONNECT stage  is 4?  data: " + safeAreaConnect);

				break;
			} else {
				Intent safeAreaIntent = new Intent(context2, SafeAreaConnectActivity.class);
				// Needed because context2 need not be an Activity, and starting an activity from a
				// non-Activity context requires a new task.
				safeAreaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				safeAreaIntent.setAction("com.lanravex.android.emergency.receiver.ACTION_SAFE_ZONE_CONNECT_RESULT");
				safeAreaIntent.putExtra("code", safeAreaConnect.getCode());
				safeAreaIntent.putExtra("deviceId", safeAreaConnect.getDeviceId());
				safeAreaIntent.putExtra("senderDeviceId", safeAreaConnect.getSenderDeviceId());
				safeAreaIntent.putExtra("isProtector", safeAreaConnect.isProtector());
				safeAreaIntent.putExtra("stage", safeAreaConnect.getStage());
				context2.startActivity(safeAreaIntent);

				logger.debug(">>>>>>>>>>>> mqtt SAFE_ZONE_CONNECT code : " + safeAreaConnect.getCode() + ", data: " + safeAreaConnect);

				break;
			}


		}
		
		case 2: {
			final BeginLiveStreamingMessage beginLiveStreamingMessage = gson.fromJson(message, BeginLiveStreamingMessage.class);
			messageListener.onBeginLiveStreaming(beginLiveStreamingMessage);
			break;
		}
		
		case 3: {
			final StopLiveStreamingMessage stopLiveStreamingMessage = gson.fromJson(message, StopLiveStreamingMessage.class);
			messageListener.onStopLiveStreaming(stopLiveStreamingMessage);
			break;
		}
		
		// 라이브 스트리밍 전환 매개변수 첨부 명령어
		// 카메라 속성 변경
		case 5: {
			final ChangeCameraParametersMessage changeCameraParametersMessage = gson.fromJson(message, ChangeCameraParametersMessage.class);
			messageListener.onChangeCameraParameters(changeCameraParametersMessage);
			break;
		}
		
		case 28: {
			final ReceiverDeviceLocationAccessMessage receiverDeviceLocationAccessMessage = gson.fromJson(message, ReceiverDeviceLocationAccessMessage.class);
			messageListener.onReceiverDeviceLocationAccessMessage(receiverDeviceLocationAccessMessage);
			break;
		}
		}
	}
	
	/******************************************************************************************************/
	
	public Context getContext() {
		return context2;
	}
	
	/**
	 * Releases any lock already held first, so this client keeps at most one. The nanoTime suffix
	 * makes every tag distinct.
	 */
	public MqttClient wakeUp() {
		wakeClear();
		
		// create WakeUp object.
		wakeLock = WakeLockUtils.createWakeUp(context2, 1, "broker_client_" + clientId + "_" + System.nanoTime());
		return this;
	}
	
	public MqttClient wakeClear() {
		if (wakeLock != null) {
			WakeLockUtils.release(wakeLock);
			wakeLock = null;
		}
		return this;
	}
	
	public MqttConnectOptions getOpts() {
		return opts;
	}
	
	public void setOpts(MqttConnectOptions opts) {
		this.opts = opts;
	}

	public void connect() {
		try {
			// A fresh MqttConnection is created on each call, identified by connectionId when set
			// and otherwise by clientId.
			final MqttConnectOptions opts = getOpts() == null ? new MqttConnectOptions() : getOpts();
			
			logger.debug(">>>>>>>>>>>>>>>>>> mqttclient connect "+clientId);
			connection = MqttConnection.createConnection(context2, host, port, connectionId == null ? clientId : connectionId, ssl);

			// Values from opts are overridden here. The keep-alive of 15 minutes converts to 900
			// s; the connection timeout is 10 s.
			opts.setMaxInflight(65535);
			
			opts.setKeepAliveInterval((int) TimeUnit.SECONDS.convert(15, TimeUnit.MINUTES));
			opts.setConnectionTimeout(10);    //  sec.
			// Without a clean session the broker keeps the session, including subscriptions, for
			// this client id across reconnects.
			opts.setCleanSession(false);

			connection.setConnectionOptions(opts);
			// The callback is registered before connect so that messages arriving right after the
			// connection opens reach messageArrived.
			connection.getClient().setCallback(this);
			
			connection.setStatus(MqttConnection.ConnectionStatus.CONNECTING);
			logger.info("broker connecting ...");
			logger.debug("\t\t >>>>>>>host:"+connection.getHostName()+":"+connection.getPort()+" id:"+connection.getId()+" ssl:"+connection.isSsl());
			// The outcome comes back through ActionListenerAdapter as onConnect() or
			// onConnect(Throwable). An exception thrown here is only logged and schedules no
			// reconnect.
			connection.getClient().connect(connection.getConnectionOptions(), null, new ActionListenerAdapter(this, ActionListenerAdapter.ActionType.CONNECT));
			logger.debug("\t\t >> broker connecting exit.");
		} catch (Exception e) {
			logger.error(">>>>>>>>>>>>>> mqtt error message " + e.getLocalizedMessage());
			logger.error(">>>>>>>>>>>>>> mqtt error " ,e);
		}
	}	
	
	/**
	 * network is connected 
	 */
	public void netwokOnlineChanged() {		
		logger.debug("network online changed.");
		// Drops the current connection even if it is live, and reconnects after 5 s.
		scheduleReconnect(5000);
	}

	/**
	 * destroy 
	 */
	public void destroy() {
		// Set before closing so that the failure callbacks and an already pending reconnect
		// message find the client destroyed and stay idle.
		destroyed = true;
		
		closeConnection();
		
		if (retryDeliver != null) {
			retryDeliver.end();
			retryDeliver = null;
		}
	}
	
	public MqttConnection getConnection() {
		return connection;
	}
	
	public RetryPublisher getRetryDeliver() {
		return retryDeliver;
	}
	
	public boolean isConnected() {
		// A null connection or client, or any exception from the check, counts as not connected.
		try {
			return !(connection == null || connection.getClient() == null) &&
					connection.getClient().isConnected();
		} catch (Exception e) {
			logger.error("", e);
		}
		
		return false;
	}
	
	protected void subscribeTopics() {
		// 공통 수신 topic
		try {
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>> mqttclient  subscribe break");

			// Every subscription uses QoS 0, and each one reports on its own. An exception thrown
			// while issuing one skips the ones after it.
			connection.getClient().subscribe("/device/common", 0, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken iMqttToken) {
					logger.debug(">>> mqttclient subscribe success. " + iMqttToken.getTopics()[0]);
				}
				
				@Override
				public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
					logger.error(">>> mqttclient subscribe failure. " + iMqttToken.getTopics()[0]);
				}
			});
			
			// 개인단위 수신 topic
			connection.getClient().subscribe("/device/p/inbound/" + clientId, 0, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken iMqttToken) {
					logger.debug(">>> mqttclient subscribe success. " + iMqttToken.getTopics()[0]);
				}
				
				@Override
				public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
					logger.error(">>> mqttclient subscribe failure. " + iMqttToken.getTopics()[0]);
				}
			});
			
			// 선택한 기관 토픽
			final UserSettingsOrgSelectDialogFragment.OrganizationInfo orgInfo = UserSettingsActivity.SettingsFragment.getCurrentOrganizationInfo(context2, gson);
			
			// The organization topic is added only when a current organization is stored;
			// otherwise just the two fixed topics are subscribed.
			if (orgInfo != null) {
				connection.getClient().subscribe("/device/common/org/" + orgInfo.orgId, 0, null, new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken iMqttToken) {
						logger.debug(">>> mqttclient  subscribe success. " + iMqttToken.getTopics()[0]);
					}
					
					@Override
					public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
						logger.error(">>> mqttclient  subscribe failure. " + iMqttToken.getTopics()[0]);
					}
				});
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(">>>>> error "+e.getMessage());
		}
	}
	
	/**
	 * callback events 
	 */
	@Override
	public void onConnect() { /* broker connected. */
		// Runs after every successful connect, so the subscriptions are reissued after each
		// reconnect.
		logger.info("MqttClient broker connected.");
		
		statusListener.onConnected();
		retryCount = 0;
		
		subscribeTopics();
	}

	@Override
	public void onConnect(Throwable failed) { 
		/* broker connect failed. */
		logger.error("broker connect failed.", failed);
		logger.error(failed.getMessage() );
		// A connect failure after destroy() schedules nothing, so the client stays down.
		if (!destroyed) {
			reconnect();
		}
	}
	
	@Override
	public void onDisconnect() { /* broker disconnected. */
		// The disconnect, subscribe and publish callbacks below only log. Reconnects are driven by
		// connectionLost and the connect failure.
		logger.info("broker disconnected.");
	}

	@Override
	public void onDisconnect(Throwable failed) { /* broker disconnected failed. */
		logger.error("broker disconnected failed.", failed);
	}
	
	@Override
	public void onSubscribe() { /* broker subscribe. */
		logger.debug("broker subscribe.");
	}

	@Override
	public void onSubscribe(final Throwable failed) { /* broker subscribe failed. */
		logger.error("broker subscribe failed.", failed);
	}
	
	@Override
	public void onPublish() { /* broker publish. */
		logger.debug("broker publish.");
	}

	@Override
	public void onPublish(Throwable failed) { /* broker publish failed. */
		logger.error("broker publish failed.", failed);
	}
	
	@Override
	public void connectionLost(Throwable cause) {
		logger.error(">>>>>>> broker connection lost.", cause);
		// The same guard as the connect failure: a destroyed client is not revived.
		if (!destroyed) {
			reconnect();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		try {
			// getMessage() declares MqttException in Paho, hence the catch. Failure here only
			// affects logging.
			logger.debug("broker message delivery completed. topic:" + token.getMessage().toString());
		} catch (MqttException e) {
			e.printStackTrace();
			logger.error("deliveryComplete error " + e.getMessage());
		}
	}
	
	public void setStatusListener(StatusListener listener) {
		this.statusListener = listener;
	}
	
	public StatusListener getStatusListener() {
		return statusListener;
	}
	
	/**
	 * Holds the client weakly so that a pending delayed message does not keep a discarded client
	 * alive. Message 1 is the only message it acts on.
	 */
	private static class ReconnectHandler extends Handler {
		private final WeakReference clientRef;
		private ReconnectHandler(MqttClient client) {
			this.clientRef = new WeakReference(client);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final MqttClient me = (MqttClient) clientRef.get();
			if (me == null) return;
			
			if (msg.what == 1) {
				if (!isDestroyed(me)) {
					// The count is bumped before connect(), so this attempt is counted even if
					// connect() throws and logs.
					setRetryCount(me, retryCountOf(me) + 1);
					me.connect();
				}
			}
		}
	}
}
