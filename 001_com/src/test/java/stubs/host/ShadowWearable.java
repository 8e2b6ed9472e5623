// Stand-in for the Wearable API of Google Play services on the host (Robolectric has no Play services, so the served
// clients reach nothing): one connected watch node that keeps the messages the app sends it, and hands the watch's
// messages to the app's listener service (the manifest's MESSAGE_RECEIVED service) as Play services would. Takes the
// place of Wearable's node and message clients where registered (robolectric.properties).
package stubs.host;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Wearable.class)
public class ShadowWearable {
    /** the watch's node id */
    public static final String WATCH = "watch-1";
    private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
    private static Application owner;

    @Implementation
    protected static NodeClient getNodeClient(Context context) {
        return new Nodes(context);
    }

    @Implementation
    protected static MessageClient getMessageClient(Context context) {
        return new Messages(context);
    }

    /** The messages the app sent the watch in this application, as "path data", oldest first. */
    public static synchronized List<String> received() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            RECEIVED.clear();
        }
        return RECEIVED;
    }

    /** The watch sends the phone a message: Play services starts the app's listener service, hands it on, and unbinds. */
    @SuppressWarnings("unchecked")
    public static void send(String path, String data) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", Uri.parse("wear://" + WATCH + path)).setPackage(app.getPackageName());
        for (ResolveInfo found : app.getPackageManager().queryIntentServices(intent, 0)) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(found.serviceInfo.name);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            ((WearableListenerService) service.get()).onMessageReceived(new MessageEvent() {
                public int getRequestId() {
                    return 0;
                }

                public String getPath() {
                    return path;
                }

                public byte[] getData() {
                    return data.getBytes(StandardCharsets.UTF_8);
                }

                public String getSourceNodeId() {
                    return WATCH;
                }
            });
            service.destroy();
        }
    }

    private static final class Nodes extends NodeClient {
        Nodes(Context context) {
            super(context, new GoogleApi.Settings.Builder().build());
        }

        @Override
        public Task<List<Node>> getConnectedNodes() {
            List<Node> nodes = new ArrayList<>();
            nodes.add(new Node() {
                public String getId() {
                    return WATCH;
                }

                public String getDisplayName() {
                    return "Watch";
                }

                public boolean isNearby() {
                    return true;
                }
            });
            return Tasks.forResult(nodes);
        }

        @Override
        public Task<Node> getLocalNode() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<String> getCompanionPackageForNode(String nodeId) {
            throw new UnsupportedOperationException();
        }
    }

    private static final class Messages extends MessageClient {
        Messages(Context context) {
            super(context, new GoogleApi.Settings.Builder().build());
        }

        @Override
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            if (!WATCH.equals(nodeId)) {
                return Tasks.forException(new IllegalArgumentException("no node " + nodeId));
            }
            received().add(path + " " + new String(data, StandardCharsets.UTF_8));
            return Tasks.forResult(received().size());
        }

        @Override
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data, MessageOptions options) {
            return sendMessage(nodeId, path, data);
        }

        @Override
        public Task<Void> addListener(OnMessageReceivedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
            throw new UnsupportedOperationException();
        }
    }
}
