/*
 * Bridges Paho's asynchronous action listener to one ActionCallback. Each adapter is built for a
 * single ActionType. When the token completes, it calls the matching callback method: the
 * no-argument form on success and the Throwable form on failure.
 */
package app.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * IMqttActionListener Adapter
 */
public class ActionListenerAdapter implements IMqttActionListener {

    private final ActionCallback callback;
    /**
     * Fixed at construction, this decides which pair of callback methods both onSuccess and
     * onFailure route to, so each kind of operation needs its own adapter instance.
     */
    private final ActionType action;

    public ActionListenerAdapter(ActionCallback callback, ActionType action) {
        this.callback = callback;
        this.action = action;
    }

    @Override
    public void onFailure(IMqttToken token, Throwable exception) {
        // The default branch is not reached for the four current constants; an ActionType without
        // a case here produces no callback at all.
        switch (this.action) {
            case CONNECT:
                this.callback.onConnect(exception);
                break;
            case DISCONNECT:
                this.callback.onDisconnect(exception);
                break;
            case SUBSCRIBE:
                this.callback.onSubscribe(exception);
                break;
            case PUBLISH:
                this.callback.onPublish(exception);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(IMqttToken iMqttToken) {
        switch (this.action) {
            case CONNECT:
                this.callback.onConnect();
                break;
            case DISCONNECT:
                this.callback.onDisconnect();
                break;
            case SUBSCRIBE:
                this.callback.onSubscribe();
                break;
            case PUBLISH:
                this.callback.onPublish();
                break;
            default:
                break;
        }
    }

    public enum ActionType {
        CONNECT,
        DISCONNECT,
        SUBSCRIBE,
        PUBLISH
    }

    /**
     * Every outcome arrives through paired overloads. The one-argument form signals failure and
     * carries the cause that Paho supplied.
     */
    public static interface ActionCallback {
        public void onConnect();
        public void onConnect(Throwable cause);

        public void onDisconnect();
        public void onDisconnect(Throwable cause);

        public void onSubscribe();
        public void onSubscribe(Throwable cause);

        public void onPublish();
        public void onPublish(Throwable cause);
    }
}
