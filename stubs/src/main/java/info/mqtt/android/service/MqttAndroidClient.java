// Stand-in for info.mqtt.android.service.MqttAndroidClient (hannesa2's Android MQTT service, not served here).
// There is no Android service in between: every call is handed on to paho's served MqttAsyncClient (messages in
// flight kept in memory), and, as with the Android client, the callback and the action listeners run on the main thread.
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MqttAsyncClient client;
    private final Map<IMqttDeliveryToken, MqttMessage> sent = new HashMap<>();

    public MqttAndroidClient(Context context, String serverUri, String clientId) {
        try {
            client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(callback == null ? null : new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                main.post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                main.post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception ignored) {
                        // the Android client drops what the app's callback throws
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // paho has dropped the token's message by now: the Android client hands on one that keeps it
                MqttMessage message;
                synchronized (sent) {
                    message = sent.remove(token);
                }
                MqttDeliveryToken kept = new MqttDeliveryToken(client.getClientId()) {
                    {
                        setMessage(message);
                    }
                };
                main.post(() -> callback.deliveryComplete(kept));
            }
        });
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener listener) throws MqttException {
        return client.connect(options, userContext, onMain(listener));
    }

    public IMqttToken disconnect(Object userContext, IMqttActionListener listener) throws MqttException {
        return client.disconnect(userContext, onMain(listener));
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message, Object userContext, IMqttActionListener listener) throws MqttException {
        synchronized (sent) {
            IMqttDeliveryToken token = client.publish(topic, message, userContext, onMain(listener));
            sent.put(token, message);
            return token;
        }
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener listener) throws MqttException {
        return client.subscribe(topic, qos, userContext, onMain(listener));
    }

    public IMqttToken unsubscribe(String topic, Object userContext, IMqttActionListener listener) throws MqttException {
        return client.unsubscribe(topic, userContext, onMain(listener));
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /** the Android client unbinds its service here; there is none */
    public void unregisterResources() {
    }

    public void close() throws MqttException {
        client.close();
    }

    private IMqttActionListener onMain(IMqttActionListener listener) {
        return listener == null ? null : new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                main.post(() -> listener.onSuccess(token));
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                main.post(() -> listener.onFailure(token, exception));
            }
        };
    }
}
