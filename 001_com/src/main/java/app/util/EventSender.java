package app.util;

import android.content.Context;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * 연결된 워치 앱으로 이벤트 전송 (Wearable Message API)
 */
public class EventSender {

    private static final Logger logger = Logger.getLogger(EventSender.class);

    public enum EventType {
        EmergencyCallEx("/emergency/callEx"),
        EmergencyDisable("/emergency/disable"),
        EmergencyCallCancel("/emergency/callCancel"),
        EmergencyCallConnect("/emergency/callConnect"),
        EmergencyReceiveCall("/emergency/receiveCall"),
        ReturnCheckAppInstalled("/emergency/returnCheckAppInstalled");

        private final String path;

        EventType(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    public static void sendData(Context context, EventType type, String data) {
        send(context, type.getPath(), data);
    }

    /** 워치 연결 여부를 "isConnectWatch" 에 저장 */
    public static void findConnectWear(final Context context) {
        final Context app = context.getApplicationContext();
        Wearable.getNodeClient(app).getConnectedNodes()
                .addOnSuccessListener(nodes -> PrefUtils.put(app, "isConnectWatch", !nodes.isEmpty()))
                .addOnFailureListener(e -> {
                    logger.warn("find wear failed >> " + e);
                    PrefUtils.put(app, "isConnectWatch", false);
                });
    }

    /** 워치 앱 설치 확인 요청 (응답은 WatchMessageService 가 받음) */
    public static void checkAppInstalled(Context context) {
        send(context, "/emergency/checkAppInstalled", "checkAppInstalled");
    }

    /** 워치에서 uri 열기 요청 */
    public static void sendRemote(Context context, String uri) {
        send(context, "/emergency/openRemote", uri);
    }

    private static void send(Context context, final String path, String data) {
        final Context app = context.getApplicationContext();
        final byte[] payload = data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
        Wearable.getNodeClient(app).getConnectedNodes()
                .addOnSuccessListener(nodes -> {
                    for (Node node : nodes) {
                        Wearable.getMessageClient(app).sendMessage(node.getId(), path, payload);
                    }
                })
                .addOnFailureListener(e -> logger.warn("send to wear failed [" + path + "] >> " + e));
    }
}
