/*
 * Holds one MQTT broker endpoint together with its MqttAndroidClient, connect options and a status
 * that callers maintain. The static createConnection overloads fill in defaults, build the server
 * URI and client, and hand them to the constructor; after that the object only stores what callers
 * give it. Status starts at NONE and changes solely through setStatus. So isConnected,
 * isConnectedOrConnecting and noError reflect the last value reported by the code driving the
 * client, not the client's live state.
 */
package app.mqtt;

import android.content.Context;

import info.mqtt.android.service.MqttAndroidClient;

import java.io.File;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * MQTT connection
 */
public class MqttConnection {

    /**
     * 기본 호스트 포트번호
     */
    public static final int DEFAULT_PORT = 1883;

    /**
     * host name
     */
    private final String hostName;
    /**
     * port
     */
    private final int port;
    /**
     * client id
     */
    private final String clientId;
    /**
     * MQTT client
     */
    private final MqttAndroidClient client;
    /**
     * connection options
     */
    private MqttConnectOptions connectionOptions;
    /**
     * ssl 사용 여부
     */
    private final boolean ssl;
    /**
     * connection status
     */
    private ConnectionStatus status = ConnectionStatus.NONE;
    /**
     * persistence id
     */
    private long persistId = -1;

    /**
     * context
     */
    private final Context context;

    /**
     * NONE is the value before any setStatus call; ERROR is the only value that makes noError
     * return false.
     */
    public enum ConnectionStatus {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        ERROR,
        NONE
    }

    /**
     * Uses DEFAULT_PORT 1883 and falls through to the overload that turns ssl off.
     */
    public static MqttConnection createConnection(final Context context, String hostName, String clientId) {
        return MqttConnection.createConnection(context, hostName, DEFAULT_PORT, clientId);
    }

    public static MqttConnection createConnection(final Context context, String hostName, int port, String clientId) {
        return MqttConnection.createConnection(context, hostName, port, clientId, false);
    }

    public static MqttConnection createConnection(final Context context, String hostName, int port, String clientId, boolean ssl) {
        String protocol = ssl ? "ssl://" : "tcp://";
        String serverUri = protocol + hostName + ":" + port;

        File directory = context.getDir("broker", Context.MODE_PRIVATE);
        MqttDefaultFilePersistence persistence = new MqttDefaultFilePersistence(directory.getAbsolutePath());

        MqttAndroidClient service = new MqttAndroidClient(context, serverUri, clientId);

        return new MqttConnection(context, hostName, port, clientId, service, ssl);
    }



    /**
     * 생성자
     *
     * @param context
     * @param hostName
     * @param port
     * @param clientId
     * @param client
     * @param ssl
     */
    public MqttConnection(final Context context, String hostName, int port, String clientId, MqttAndroidClient client, boolean ssl) {
        this.context = context;
        this.hostName = hostName;
        this.port = port;
        this.clientId = clientId;
        this.client = client;
        this.ssl = ssl;
    }
    /**
     * persistId stays -1 until this is called, so -1 means no persistence id has been assigned
     * yet.
     */
    public void assignPersistenceId(long persistId) {
        this.persistId = persistId;
    }

    public MqttAndroidClient getClient() {
        return client;
    }

    /**
     * Returns null until setConnectionOptions has been called.
     */
    public MqttConnectOptions getConnectionOptions() {
        return connectionOptions;
    }

    public String getHostName() {
        return hostName;
    }

    public String getId() {
        return clientId;
    }

    public int getPort() {
        return port;
    }

    public boolean isConnected() {
        return this.status == ConnectionStatus.CONNECTED;
    }

    /**
     * connected or connecting
     */
    public boolean isConnectedOrConnecting() {
        // Returns true for CONNECTED and CONNECTING only; DISCONNECTING, DISCONNECTED, ERROR and
        // NONE all give false.
        return this.status == ConnectionStatus.CONNECTED || this.status == ConnectionStatus.CONNECTING;
    }

    public boolean isSsl() {
        return this.ssl;
    }

    /**
     * NONE counts as no error here, so a connection that was never attempted still passes this
     * check.
     */
    public boolean noError() {
        return this.status != ConnectionStatus.ERROR;
    }

    public long persistenceId() {
        return persistId;
    }

    public void setConnectionOptions(MqttConnectOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
    }

    /**
     * connection status 변경
     *
     * @param status
     */
    public void setStatus(ConnectionStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Produces the client id, the bracketed status name and host:port, for example
        // "dev-1[CONNECTING] example.org:1883". The switch spells each status exactly as its enum
        // constant name.
        StringBuffer value = new StringBuffer();
        value.append(clientId);

        // Connection Status
        value.append("[");
        switch (this.status) {
            case CONNECTED:
                value.append("CONNECTED");
                break;
            case CONNECTING:
                value.append("CONNECTING");
                break;
            case DISCONNECTED:
                value.append("DISCONNECTED");
                break;
            case DISCONNECTING:
                value.append("DISCONNECTING");
                break;
            case NONE:
                value.append("NONE");
                break;
            case ERROR:
                value.append("ERROR");
                break;
            default:
                break;
        }
        value.append("] ");

        // host:port
        value.append(hostName + ":" + port);

        return value.toString();
    }
}
