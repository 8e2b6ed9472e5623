/*
 * Base MQTT callback that decodes each arriving broker message and routes it to one of two
 * abstract hooks in a subclass. messageArrived, which subclasses cannot override, treats a payload
 * that looks like a JSON object as text and anything else as a length-prefixed gzip frame.
 * storeMessageId lets subclasses detect already-processed messages by recording ids in the app
 * database. The constructor does not set host, port or ssl, so they stay null, 0 and false until
 * their setters run.
 */
package app.mqtt;

import android.content.Context;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.DeviceMessage;
import com.lanravex.android.emergency.mqtt.message.PingMessage;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import app.util.GzipUtils;

/**
 * 추상 클래스
 */
public abstract class MqttHandler implements MqttCallback {

    /**
     * logger
     */
    protected final Logger logger;

    /**
     * gson
     */
    protected Gson gson;

    /**
     * ping json
     */
    protected String pingJson;

    /**
     * host
     */
    protected String host;

    /**
     * port
     */
    protected int port;

    /**
     * ssl
     */
    protected boolean ssl;

    /**
     * context
     */
    protected Context context;

    /**
     * 생성자
     */
    public MqttHandler(Context context) {
        this.logger = Logger.getLogger(this.getClass());
        this.gson = new Gson();
        // The ping message is serialized once here and reused from pingJson rather than rebuilt
        // per use.
        this.pingJson = gson.toJson(new PingMessage());
        this.context = context;
    }

    /**
     * jsonString is the raw payload, passed alongside the parsed DeviceMessage so a subclass can
     * parse it again into a more specific type.
     */
    protected abstract void onJsonMessage(String topic, DeviceMessage message, String jsonString);
    protected abstract void onBytesMessage(String topic, int messageSize, String jsonString);

    /**
     * Returns true only for a non-null id not seen before whose insert gave a positive row id. A
     * null id, a duplicate, or an insert returning zero or less all give false, so true marks a
     * first delivery.
     */
    protected boolean storeMessageId(DeviceMessage deviceMessage) {
        String messageId = deviceMessage.getMessageId();
        if(messageId == null) {
            logger.warn("[message-store] message id is null.");
            return false;
        }

        boolean result = false;
        if (EmergencyDatabaseDao.isProcessedMessageStore(context, deviceMessage.getMessageId())) {
            logger.warn("[message-store] duplicate message id >>>>>>>>>>>>>>>> " + deviceMessage + " >> " + deviceMessage.getMessageId());
        } else {
            long rowID = EmergencyDatabaseDao.insertMessageStore(context, deviceMessage.getMessageId());
            logger.debug("add message id = >" + deviceMessage.getMessageId() + ", rowID: " + rowID);
            result = rowID > 0;
        }
        return result;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSsl() {
        return ssl;
    }

    @Override
    public final void messageArrived(String topic, MqttMessage message) throws Exception {
        String content = message.toString();

        // Payloads shorter than two characters are dropped before either format is tried.
        if(content.length() < 2) {
            logger.error("broker message payload syntax invalid.");
            return;
        }

        char firstChar = content.charAt(0);
        // Only the first and last characters are checked, so text that starts with { and ends with
        // } but is not valid JSON still takes this path, and the Gson exception propagates out of
        // messageArrived.
        if (firstChar == '{' && content.endsWith("}")) {
            logger.debug("broker arrived message [json] = [topic:" + topic + " retained:" + message.isRetained() + "] " + content);
            this.onJsonMessage(topic, gson.fromJson(content, DeviceMessage.class), content);
        } else {
            logger.debug("broker arrived message [bytes] = [topic:" + topic + " retained:" + message.isRetained() + "] length:" + message.getPayload().length);

            // 1) 4 bytes: int passed on to onBytesMessage
            // 2) compressed payload
            if (message.getPayload().length < 4) {
                logger.error("broker message payload syntax invalid.");
                return;
            }

            ByteBuffer buffer = ByteBuffer.wrap(message.getPayload()).order(ByteOrder.BIG_ENDIAN);

            // Reads the first four bytes as a big-endian int; for example, 00 00 01 2C gives 300.
            // The remaining bytes are copied out and gunzipped to text, and the int is passed on
            // unchecked against the actual length.
            int messageSize = buffer.getInt();

            byte[] arr = new byte[message.getPayload().length - 4];
            buffer.get(arr);

            String jsonString = GzipUtils.decompress(arr);

            this.onBytesMessage(topic, messageSize, jsonString);
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }
}
