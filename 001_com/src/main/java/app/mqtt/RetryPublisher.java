/*
 * Persists outgoing MQTT publishes and HTTP requests in the message_deliver table and replays them
 * from one background worker, retrying the ones that fail. start() creates a single-thread
 * executor and runs a task that loads every stored row into an in-memory blocking deque, then
 * starts the worker that drains it. addMessage() stores a new message, records its row seq and
 * enqueues it. A failed message is parked in a pending list, and a handler message fires ten
 * minutes later to move the whole list back into the deque. On success the row is deleted by seq,
 * and end() interrupts the worker and cancels the pending timer.
 */
package app.mqtt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import app.config.EmergencyApplication;
import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.ResponseType;
import app.http.MultipartPart;
import app.util.BackgroundExecutor;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONObject;

public class RetryPublisher {
	private static final Logger logger = Logger.getLogger(RetryPublisher.class);
	/**
	 * 10 minutes converted to milliseconds, 600000, is the wait between the latest failure and the
	 * requeue of every parked message.
	 */
	private static final long retryDelayMs = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);
	private final Gson gson = new Gson();
	/**
	 * Android's no-argument Handler binds to the Looper of the thread constructing this publisher,
	 * so that thread needs a Looper; retries are requeued on it.
	 */
	private final Handler handler = new RetryHandler(this);
	/**
	 * Each loop iteration blocks on take() and only starts an asynchronous publish or request, so
	 * the next message is taken before the previous result is known; the callbacks report failures
	 * through scheduleRetry.
	 */
	private final Runnable worker = new Runnable() {
		@Override
		public void run() {
			while(!Thread.interrupted()) {
				try {
					final RetryMessage message = queue.take();
					logger.debug("[run] type = "+message.getType());
					if(message.getType() == RetryMessage.TYPE_MQTT) {
						// The retained flag is passed as false whatever the message holds; the
						// payload is the original object given to addMessage, or the stored string
						// for reloaded rows.
						owner.publish(RetryMessage.topicOf(message), RetryMessage.qosOf(message), RetryMessage.messageOf(message), false, new IMqttActionListener() {
							@Override
							public void onFailure(IMqttToken token, Throwable exception) {
								logger.debug("[retry] publish failed. >> "+message+" retry ... ");
								scheduleRetry(message);
							}

							@Override
							public void onSuccess(IMqttToken token) {
								logger.debug("[retry] publish success. >> "+message);
								// A seq of -1 is the default for a message that never got a
								// database row, so there is nothing to delete.
								if(RetryMessage.seqOf(message) != -1) {
									EmergencyDatabaseDao.deleteMessageDeliver(owner.getContext(), RetryMessage.seqOf(message));
									logger.debug("delete deliver");
								}
							}
						});
					} else if(message.getType() == RetryMessage.TYPE_HTTP) {
						try {
							// The payload is the JSON produced by RetryHttpRequest.create(),
							// parsed back into the same type; malformed JSON throws and is
							// rescheduled by the catch below.
							final RetryHttpRequest request = gson.fromJson((String)RetryMessage.messageOf(message), RetryHttpRequest.class);
							String url = null;
							// Any topic starting with "http" is used as a full URL; any other
							// topic is a key that the application config turns into one.
							if(message.getTopic().startsWith("http")) url = message.getTopic();
							else url = appContext.getConfig().getHttpUrl(appContext, message.getTopic());
							HttpRequest httpRequest = new HttpRequest()
									.setUrl(url)
									.setMethod(RetryHttpRequest.methodOf(request))
									.setResponseBody(RetryHttpRequest.responseBodyOf(request))
									.setUseUiThread(false) // background thread
									.setListener(new HttpRequestOptions.HttpResponseListener() {

										@Override
										public void onFailure(HttpRequest request) {
											logger.debug("[retry] publish(http) failed. >> "+message+" retry ... ");
											scheduleRetry(message);
										}

										@Override
										public void onSuccess(HttpRequest sentRequest, Object result) {
											logger.debug("[retry] publish(http) success. >> "+message);
											int deleteCount = 0;

											boolean isSuccess = false;
											try {
												// A null success text means any response counts as
												// success; otherwise it is read as "key>value", for
												// example "result>OK", and is met only when the JSON
												// or Gson response's "result" field equals "OK".
												if(RetryHttpRequest.successTextOf(request) == null ) {
													isSuccess = true;
												}else if((RetryHttpRequest.responseBodyOf(request) == ResponseType.JSON ||
														RetryHttpRequest.responseBodyOf(request) == ResponseType.GSON)) {
													// The regex "\\>" matches a literal '>'; "a>b>c"
													// splits into three parts and "a" into one, and both
													// leave isSuccess false.
													String[] infos = RetryHttpRequest.successTextOf(request).split("\\>");
													if(infos.length == 2) {
														String rootTitle = null;
														if(RetryHttpRequest.responseBodyOf(request) == ResponseType.JSON) {
															JSONObject obj = (JSONObject)result;
															if(obj.has(infos[0]))
																rootTitle = obj.getString(infos[0]);
														} else if( RetryHttpRequest.responseBodyOf(request) == ResponseType.GSON) {
															JsonObject obj = (JsonObject)result;
															if(obj.has(infos[0]))
																rootTitle = obj.get(infos[0]).getAsString();
														}

														if(rootTitle != null && rootTitle.equals(infos[1])) {
															isSuccess = true;
														}
													}
												}
											} catch(Exception ex) {
												logger.error("", ex);
												isSuccess = false;
											}

											// The outcome is only logged; the multipart cleanup
											// and row deletion below run either way.
											logger.info("publish(http) response text success > "+isSuccess);


											// Only files flagged onSuccessDelete are removed, and
											// deleteCount counts those whose delete call returned
											// true.
											if(!request.getMultipartFiles().isEmpty()) {
												for(MultipartFile file : RetryHttpRequest.multipartFilesOf(request)) {
													if(file.isOnSuccessDelete()) {
														if(HttpRequestOptions.deleteMultipartDataFile(appContext, MultipartFile.fileTypeOf(file), MultipartFile.filePathOf(file))) {
															deleteCount++;
														}
													}
												}

												logger.debug("\t delete multipart files >> " + deleteCount);
											}

											if(RetryMessage.seqOf(message) != -1) {
												EmergencyDatabaseDao.deleteMessageDeliver(owner.getContext(), RetryMessage.seqOf(message));
												logger.debug("delete deliver");
											}
										}
									});
							// Parameters are added after the listener is set but before execute,
							// so they travel with the replayed request.
							httpRequest.addParameterMap(RetryHttpRequest.paramsOf(request));

							// Multipart mode is switched on only when files exist; each stored
							// file is rebuilt as a MultipartPart from its name, file type and
							// path.
							if(!RetryHttpRequest.multipartFilesOf(request).isEmpty()) {
								httpRequest.setMultipartRequest(true);
								for(MultipartFile file : RetryHttpRequest.multipartFilesOf(request)) {
									logger.debug("add multipart data >> " + MultipartFile.nameOf(file)+"/"+file.getFileType()+" = "+file.getFilePath());
									httpRequest.addMultipartData(new MultipartPart(MultipartFile.nameOf(file), MultipartFile.fileTypeOf(file), MultipartFile.filePathOf(file)));
								}
							}

							// With setUseUiThread(false) the listener callbacks run off the UI
							// thread, so scheduleRetry can be reached from a background thread.
							httpRequest.execute(owner.getContext());

						} catch(Exception ex) {
							logger.error("failed  >> ", ex);
							// Any failure while building or starting the request, such as URL
							// resolution, parks the message for the next retry round.
							scheduleRetry(message);
						}
					} else {
						// Unknown types are dropped from memory, but their row stays in the table
						// and is loaded again by the next start().
						logger.error("Unknown message type = " + message.getType());
					}

				} catch(InterruptedException ex) {
					// keep the interrupt so the loop stops
					Thread.currentThread().interrupt();
				} catch(Exception ex) {
					// Any other exception is swallowed so that one bad message does not stop the
					// worker.
					logger.error("");
				}
			}
		}
	};

	/**
	 * Holds the publisher weakly so a delayed retry message does not keep it alive; a collected
	 * publisher makes the message a no-op.
	 */
	private static class RetryHandler extends Handler {
		private final WeakReference<RetryPublisher> owner;
		private RetryHandler(RetryPublisher owner) {
			this.owner = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			RetryPublisher owner = this.owner.get();
			if(owner == null) return;

			// What 1 is the retry timer: every parked message returns to the queue at once and the
			// pending list is emptied.
			if(msg.what == 1) {
				logger.debug("[retry-maker] >>>>>>>>>>>>>>>>>>>>>>> "+ owner.pendingRetries.size());
				owner.queue.addAll(owner.pendingRetries);
				owner.pendingRetries.clear();
			}
		}
	}

	/**
	 * Reads all stored rows on a background thread, then starts the worker in onPostExecute, so
	 * rows saved before start() are queued before the worker runs.
	 */
	private static class LoadMessagesTask extends AsyncTask<Void/*params*/, Void/*progress*/, Void/*result*/> {
		WeakReference<RetryPublisher> owner;
		private LoadMessagesTask(RetryPublisher owner) {
			this.owner = new WeakReference<>(owner);
		}

		protected Void loadMessages(Void... params) {
			// execute background
			RetryPublisher owner = this.owner.get();
			if(owner == null) return null;
			// owner.owner is the publisher's MqttClient, whose context opens the database.
			SQLiteDatabase db = new SmartCityDatabaseHelper(owner.owner.getContext()).getWritableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from message_deliver", null);
				logger.info("[retry] load message deliver count = " + cursor.getCount());
				while(cursor.moveToNext()) {
					final long seq = cursor.getLong(cursor.getColumnIndex("seq"));
					final int type = cursor.getInt(cursor.getColumnIndex("type"));
					final String topic = cursor.getString(cursor.getColumnIndex("topic"));
					final int qos = cursor.getInt(cursor.getColumnIndex("qos"));
					final String message = cursor.getString(cursor.getColumnIndex("message"));
					RetryMessage retryMessage = null;
					// Any type other than MQTT is rebuilt as an HTTP message; MQTT rows come back
					// with retained false and the payload as the stored string.
					if (type == RetryMessage.TYPE_MQTT) {
						retryMessage = new RetryMessage(topic, qos, false, message);
					} else {
						retryMessage = new RetryMessage(topic, message);
					}

					// The row's seq links the message to its row so a later success can delete it.
					RetryMessage.assignSeq(retryMessage, seq);
					owner.queue.add(retryMessage);
				}
			} catch(Exception ex) {
				logger.error("", ex);
			} finally {
				SmartCityDatabaseHelper.close(cursor);
				SmartCityDatabaseHelper.close(db);
			}
			return null;
		}

		protected void deliverResult(Void result) {
			super.onPostExecute(result);

			// worker start
			RetryPublisher owner = this.owner.get();
			// A null executor means end() ran while loading, so the worker is not started.
			if(owner == null || owner.executor == null) return;
			owner.executor.execute(owner.worker);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadMessages(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}
	}

	/**
	 * Describes one file part of a stored HTTP request; Gson writes its fields into the request
	 * JSON, and onSuccessDelete tells the worker to delete the file after the request returns.
	 */
	public static class MultipartFile implements Serializable {
		private String name, filePath;
		private int type, fileType;
		private boolean onSuccessDelete;

		public static class Builder {
			private String name, filePath;
			private int type, fileType;
			private boolean onSuccessDelete;

			public MultipartFile create() {
				return new MultipartFile(type, name, fileType, filePath, onSuccessDelete);
			}

			public String getFilePath() {
				return filePath;
			}

			public int getFileType() {
				return fileType;
			}

			public String getName() {
				return name;
			}

			public int getType() {
				return type;
			}

			public boolean isSuccessDelete() {
				return onSuccessDelete;
			}

			public Builder setFilePath(String filePath) {
				this.filePath = filePath;
				return this;
			}

			public Builder setFileType(int fileType) {
				this.fileType = fileType;
				return this;
			}

			public Builder setName(String name) {
				this.name = name;
				return this;
			}

			public Builder setOnSuccessDelete(boolean successDelete) {
				this.onSuccessDelete = successDelete;
				return this;
			}

			public Builder setType(int type) {
				this.type = type;
				return this;
			}
		}

		private MultipartFile(int type, String name, int fileType, String filePath, boolean onSuccessDelete) {
			this.type = type;
			this.name = name;
			this.fileType = fileType;
			this.filePath = filePath;
			this.onSuccessDelete = onSuccessDelete;
		}

		static String filePathOf(MultipartFile obj) {
			return obj.filePath;
		}

		static int fileTypeOf(MultipartFile obj) {
			return obj.fileType;
		}

		static String nameOf(MultipartFile obj) {
			return obj.name;
		}

		public String getFilePath() {
			return filePath;
		}

		public int getFileType() {
			return fileType;
		}

		public String getName() {
			return name;
		}

		public int getType() {
			return type;
		}

		public boolean isOnSuccessDelete() {
			return onSuccessDelete;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public void setFileType(int fileType) {
			this.fileType = fileType;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setOnSuccessDelete(boolean onSuccessDelete) {
			this.onSuccessDelete = onSuccessDelete;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	/**
	 * Serializable form of an HTTP request, defaulting to POST and a TEXT response; create() turns
	 * it into the JSON payload of an HTTP RetryMessage, and the worker parses it back.
	 */
	public static class RetryHttpRequest implements Serializable {
		private HttpMethod method = HttpMethod.POST;
		private ResponseType responseBody = ResponseType.TEXT;
		private String responseSuccessText;
		private final Map<String, String> params = new HashMap<>();
		private final List<MultipartFile> multipartFiles = new ArrayList<>();

		public RetryHttpRequest(HttpMethod type) {
			this.method = type;
		}

		static HttpMethod methodOf(RetryHttpRequest obj) {
			return obj.method;
		}

		static List<MultipartFile> multipartFilesOf(RetryHttpRequest obj) {
			return obj.multipartFiles;
		}

		static Map<String, String> paramsOf(RetryHttpRequest obj) {
			return obj.params;
		}

		static ResponseType responseBodyOf(RetryHttpRequest obj) {
			return obj.responseBody;
		}

		static String successTextOf(RetryHttpRequest obj) {
			return obj.responseSuccessText;
		}

		public RetryHttpRequest addMultipartFileParam(MultipartFile file) {
			multipartFiles.add(file);
			return this;
		}

		public RetryHttpRequest addParam(String key, String value) {
			this.params.put(key, value);
			return this;
		}

		public RetryHttpRequest addParams(Map<String, String> map) {
			this.params.putAll(map);
			return this;
		}

		public String create() {
			return new GsonBuilder().setPrettyPrinting().create().toJson(this);
		}

		public HttpMethod getMethod() {
			return method;
		}

		public List<MultipartFile> getMultipartFiles() {
			return multipartFiles;
		}

		public Map<String, String> getParams() {
			return params;
		}

		public ResponseType getResponseBody() {
			return responseBody;
		}

		public String getResponseSuccessText() {
			return responseSuccessText;
		}

		public RetryHttpRequest setResponseBody(ResponseType responseBody) {
			this.responseBody = responseBody;
			return this;
		}

		public RetryHttpRequest setResponseSuccessText(String text) {
			this.responseSuccessText = text;
			return this;
		}
	}

	/**
	 * Multipart files copied this way are kept after the request returns.
	 */
	public static RetryHttpRequest parseHttpRequest(HttpRequest httpRequest) {
		return parseHttpRequest(httpRequest, false);
	}

	/**
	 * Copies method, parameters, response type and each multipart part; the success text is not
	 * copied, so a replay of the result counts any response as success.
	 */
	public static RetryHttpRequest parseHttpRequest(HttpRequest httpRequest, boolean deleteOnSuccess) {
		RetryHttpRequest request = new RetryHttpRequest(httpRequest.getMethod()).addParams(httpRequest.getParameterMap())
				.setResponseBody(httpRequest.getResponseBody());
		if(!httpRequest.getMultipartDatas().isEmpty()) {
			for(MultipartPart part : httpRequest.getMultipartDatas()) {
				request.addMultipartFileParam(new MultipartFile.Builder()
								.setName(part.getName())
								.setType(part.getType())
								.setFileType(part.getFileType())
								.setFilePath(part.getFilePath())
								.setOnSuccessDelete(deleteOnSuccess)
								.create());
			}
		}

		return request;
	}

	/**
	 * An entry in the retry queue; type is fixed by the constructor used (0 for MQTT, 1 for HTTP),
	 * and seq stays -1 until a database row is assigned.
	 */
	public static class RetryMessage {
		public static final int TYPE_MQTT = 0, TYPE_HTTP = 1;
		private int type, qos;
		private String topic;
		private Object message;
		private boolean retained;
		private long seq = -1;

		static Object messageOf(RetryMessage obj) {
			return obj.message;
		}

		static int qosOf(RetryMessage obj) {
			return obj.qos;
		}

		static boolean retainedOf(RetryMessage obj) {
			return obj.retained;
		}

		static long seqOf(RetryMessage obj) {
			return obj.seq;
		}

		static String topicOf(RetryMessage obj) {
			return obj.topic;
		}

		static int typeOf(RetryMessage obj) {
			return obj.type;
		}

		static void assignSeq(RetryMessage obj, long seq) {
			obj.seq = seq;
		}

		/**
		 * HTTP form: qos is fixed at 0 and the payload is the request JSON string.
		 */
		public RetryMessage(String topic, String httpRequest) {
			this.type = 1;
			this.topic = topic;
			this.qos = 0;
			message = httpRequest;
		}

		public RetryMessage(String topic, int qos, boolean retained, Object message) {
			this.type = 0;
			this.topic = topic;
			this.qos = qos;
			this.retained = retained;
			this.message = message;
		}

		public Object getMessage() {
			return message;
		}

		public int getQos() {
			return qos;
		}

		public long getSeq() {
			return seq;
		}

		public String getTopic() {
			return topic;
		}

		public int getType() {
			return type;
		}

		public boolean isRetained() {
			return retained;
		}

		public void setMessage(Object message) {
			this.message = message;
		}

		public void setQos(int qos) {
			this.qos = qos;
		}

		public void setRetained(boolean retained) {
			this.retained = retained;
		}

		public void setSeq(long seq) {
			this.seq = seq;
		}

		public void setTopic(String topic) {
			this.topic = topic;
		}

		public void setType(int type) {
			this.type = type;
		}

		@Override
		public String toString() {
			// Logs the payload's hash code instead of its content.
			return super.toString()+" >> topic:"+topic+" message:"+message.hashCode();
		}
	}

	private final MqttClient owner;
	private final EmergencyApplication appContext;
	/**
	 * Filled by addMessage, the load task and the retry handler, and drained by the worker thread.
	 */
	private final BlockingDeque<RetryMessage> queue = new LinkedBlockingDeque<>();
	/**
	 * A copy-on-write list because failure callbacks add to it from worker threads while the
	 * handler reads it on its Looper thread.
	 */
	private final List<RetryMessage> pendingRetries = new CopyOnWriteArrayList<>();
	private ExecutorService executor;

	public RetryPublisher(MqttClient owner) {
		this.appContext = (EmergencyApplication)owner.getContext().getApplicationContext();
		this.owner = owner;
	}

	/**
	 * removeMessages(1) restarts the timer on each failure, so parked messages wait for ten
	 * minutes after the latest one; failures at minute 0 and minute 4 are both requeued at minute
	 * 14.
	 */
	private void scheduleRetry(RetryMessage message) {
		handler.removeMessages(1);
		pendingRetries.add(message);
		handler.sendEmptyMessageDelayed(1, retryDelayMs);
	}

	private void loadPendingMessages() {
		BackgroundExecutor.execute(new LoadMessagesTask(this));
	}

	/**
	 * Byte-array payloads are rejected without being stored; strings are saved as they are and
	 * other objects as Gson JSON, while the queued message keeps the original object.
	 */
	public void addMessage(RetryMessage message) {
		if(message.message instanceof byte[]) {
			logger.warn("not support byte array");
			return;
		}

		String packet = null;
		if(message.message instanceof String) {
			packet = (String)message.message;
		} else {
			packet = gson.toJson(message.message);
		}

		// The insert's return value becomes the seq that the worker later uses to delete the row.
		RetryMessage.assignSeq(message, EmergencyDatabaseDao.insertMessageDeliver(owner.getContext(), message.topic, message.qos, message.retained, packet, message.getType()));
		// Messages added before start() wait in the queue until the worker runs.
		queue.add(message);
	}

	/**
	 * shutdownNow() interrupts the worker; the queue and pending list stay in memory, and clearing
	 * the handler stops the pending retry from being requeued.
	 */
	public void end() {
		if(this.executor != null) {
			logger.info("[end] ordered publish message maanger.");
			this.executor.shutdownNow();
			this.executor = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Does nothing while an executor exists; otherwise it creates a new executor and reloads every
	 * stored row before the worker starts.
	 */
	public void start() {
		if(this.executor == null) {
			logger.info("[start] ordered publish message maanger.");
			this.executor = Executors.newSingleThreadExecutor();
			loadPendingMessages();
		}
	}

}
