/*
 * Stand-in for the product's server, which can't be had here: its HTTP API (the *.do endpoints and the /res files
 * the app asks for) with its state in memory, and its MQTT relay (the served moquette broker, beside it). The server
 * publishes its own messages (SOS alarms, control and live-video commands...) to the broker's topics; the apps
 * publish to each other through the same broker, and the server relays what a user's device sends in its call. The live-video media server is a plain stand-in: stream URLs point
 * at a local socket that keeps, per stream, the FLV bytes the RTMP muxer stand-in pushes (a line "app/streamId", then the
 * stream) and serves them to players as FLV over HTTP at the play links it hands out (http://.../live/streamId), live
 * while they are pushed (a player joins at the newest key frame) and whole once stopped; the HTTP API serves them as
 * the call's auto-recording and the stored stream's file.
 * Start: EmergencyServer HTTP_PORT MQTT_PORT [MEDIA_PORT] [--user ID:PASSWORD:NAME ...] (accounts come without a licence).
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EmergencyServer {
    static final String HOST = "127.0.0.1";

    private final HttpServer http;
    private final Server broker = new Server();
    private final ServerSocket mediaSink;
    private final Map<String, ByteArrayOutputStream> media = new ConcurrentHashMap<>(); // streamId -> the bytes pushed
    private final Set<ByteArrayOutputStream> pushing = ConcurrentHashMap.newKeySet(); // the streams still pushed
    private final Api api;

    public EmergencyServer(int httpPort, int mqttPort, int mediaPort) throws IOException {
        api = new Api(this);
        Properties props = new Properties();
        props.setProperty("host", HOST);
        props.setProperty("port", Integer.toString(mqttPort));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("data_path", Files.createTempDirectory("broker").toString());
        broker.startServer(new MemoryConfig(props), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "server";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            // what the clients publish, for the server to relay
            @Override
            public void onPublish(InterceptPublishMessage msg) {
                try {
                    api.onPublish(msg.getTopicName(), msg.getPayload().toString(StandardCharsets.UTF_8));
                } finally {
                    msg.getPayload().release();
                }
            }
        }));

        mediaSink = new ServerSocket(mediaPort, 50, InetAddress.getByName(HOST));
        Thread sink = new Thread(this::acceptMedia, "media-sink");
        sink.setDaemon(true);
        sink.start();

        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getMqttPort() {
        // the broker learns its bound port in a listener on its event loop, a moment after startServer returns
        // (its map of ports is written there meanwhile: a read that meets the write is tried again)
        for (int i = 0; i < 250; i++) {
            try {
                int port = broker.getPort();
                if (port != 0) {
                    return port;
                }
            } catch (ConcurrentModificationException e) {
                // the listener was writing it
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return broker.getPort();
    }

    public String getMediaUri() {
        return "rtmp://" + HOST + ":" + mediaSink.getLocalPort() + "/live";
    }

    /** Where players get the streams: the media socket serves them as FLV over HTTP. */
    public String getPlayUri() {
        return "http://" + HOST + ":" + mediaSink.getLocalPort() + "/live";
    }

    /** The server's own state, for a test that sets up an account the way the operator's console would. */
    public Api getApi() {
        return api;
    }

    public void stop() {
        http.stop(0);
        broker.stopServer();
        try {
            mediaSink.close();
        } catch (IOException ignored) {
        }
    }

    /** Publishes a message of the server's to one topic of the broker. */
    void publish(String topic, JsonObject message) {
        byte[] payload = message.toString().getBytes(StandardCharsets.UTF_8);
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false).payload(Unpooled.wrappedBuffer(payload)).build(), "server");
    }

    /** The bytes kept of a stream so far, or null if nothing was pushed to it. */
    byte[] mediaOf(String streamId) {
        ByteArrayOutputStream kept = media.get(streamId);
        if (kept == null) {
            return null;
        }
        synchronized (kept) {
            return kept.toByteArray();
        }
    }

    // the media server stand-in: keeps what the muxer stand-in pushes, by the stream id its first line names; a player's
    // HTTP request (GET .../{streamId}) gets the stream kept as FLV, live while it is still pushed
    private void acceptMedia() {
        while (!mediaSink.isClosed()) {
            try {
                Socket s = mediaSink.accept();
                new Thread(() -> {
                    ByteArrayOutputStream kept = null;
                    try (Socket c = s; InputStream in = c.getInputStream()) {
                        String path = line(in);
                        if (path.startsWith("GET ")) {
                            play(c, path.split(" ")[1]);
                            return;
                        }
                        kept = new ByteArrayOutputStream();
                        pushing.add(kept);
                        media.put(path.substring(path.lastIndexOf("/") + 1), kept);
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            synchronized (kept) {
                                kept.write(buffer, 0, n);
                                kept.notifyAll();
                            }
                        }
                    } catch (IOException | InterruptedException ignored) {
                    } finally {
                        if (kept != null) {
                            pushing.remove(kept);
                            synchronized (kept) {
                                kept.notifyAll();
                            }
                        }
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) > 0 && b != '\n'; ) {
            line.append((char) b);
        }
        return line.toString().trim();
    }

    /** A player's request for a stream (the link's last part, its query left out): a stopped stream's FLV whole; a stream still pushed from its newest key frame, then what comes. */
    private void play(Socket c, String target) throws IOException, InterruptedException {
        while (!line(c.getInputStream()).isEmpty()) {
            // the request's headers
        }
        String streamId = target.substring(target.lastIndexOf("/") + 1).split("\\?")[0];
        OutputStream out = c.getOutputStream();
        // the phone starts pushing a moment after the player hears of a stream begun: its first frames are waited for
        byte[] first = mediaOf(streamId);
        for (int i = 0; i < 100 && (first == null || carried(first) == 0) && api.streams.containsKey(streamId); i++) {
            Thread.sleep(100);
            first = mediaOf(streamId);
        }
        ByteArrayOutputStream kept = media.get(streamId);
        if (first == null || carried(first) == 0) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        out.write("HTTP/1.1 200 OK\r\nContent-Type: video/x-flv\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        for (int sent = 0; ; ) {
            byte[] bytes;
            boolean live;
            synchronized (kept) {
                while (kept.size() == sent && pushing.contains(kept)) {
                    kept.wait(1000);
                }
                if (kept.size() == sent) {
                    return;
                }
                bytes = kept.toByteArray();
                live = pushing.contains(kept);
            }
            if (sent == 0) {
                // the FLV header a media server writes for its players: the kinds of frames the stream carries
                bytes[4] = (byte) carried(bytes);
                if (live) {
                    // a player joins a stream still pushed where it is now: the header and the sequence headers, then the newest key frame on
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    sent = joinAt(bytes, head);
                    out.write(head.toByteArray());
                }
            }
            out.write(bytes, sent, bytes.length - sent);
            out.flush();
            sent = bytes.length;
        }
    }

    /** Where a player joins a stream still pushed: the newest key frame's tag (sound only: the newest tag); the FLV header and the sequence-header tags (AAC, AVC) before it go into head. */
    private static int joinAt(byte[] flv, ByteArrayOutputStream head) {
        List<Integer> headers = new ArrayList<>();
        int key = -1, last = 13;
        for (int tag = 13, size; tag + 11 <= flv.length; tag += 15 + size) {
            size = size(flv, tag);
            if (tag + 15 + size > flv.length) {
                break;
            }
            if (flv[tag + 12] == 0 && (flv[tag] == 8 && (flv[tag + 11] & 0xf0) == 0xa0 || flv[tag] == 9 && (flv[tag + 11] & 0x0f) == 7)) {
                headers.add(tag);
            } else {
                last = tag;
                key = flv[tag] == 9 && (flv[tag + 11] & 0xf0) == 0x10 ? tag : key;
            }
        }
        int join = key >= 0 ? key : last;
        head.write(flv, 0, 13);
        for (int tag : headers) {
            if (tag < join) {
                head.write(flv, tag, 15 + size(flv, tag));
            }
        }
        return join;
    }

    /** The data size of the FLV tag at that offset. */
    private static int size(byte[] flv, int tag) {
        return (flv[tag + 1] & 0xff) << 16 | (flv[tag + 2] & 0xff) << 8 | flv[tag + 3] & 0xff;
    }

    /** The FLV header flags of the kinds of frames (4 audio, 1 video) in a stream's complete tags. */
    private static int carried(byte[] flv) {
        int flags = 0;
        for (int tag = 13, size; tag + 11 <= flv.length; tag += 15 + size) {
            size = size(flv, tag);
            if (tag + 15 + size <= flv.length) {
                flags |= flv[tag] == 8 ? 4 : flv[tag] == 9 ? 1 : 0;
            }
        }
        return flags;
    }

    /** One HTTP request: its fields from the query, a form or a multipart body, and its raw body. */
    static class Request {
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final String remote;
        byte[] body = new byte[0];
        String contentType = "";

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            remote = ex.getRemoteAddress().getAddress().getHostAddress();
            parseQuery(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = type == null ? "" : type;
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            } else if (contentType.startsWith("multipart/form-data")) {
                parseMultipart(contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""));
            }
        }

        String get(String name) {
            return params.get(name);
        }

        private void parseQuery(String q) {
            if (q == null || q.isEmpty()) {
                return;
            }
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length + 2; // CRLF after the boundary
                int next = indexOf(body, sep, start);
                if (next < 0 || start >= body.length) {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attr(head, "name");
                if (name != null) {
                    if (attr(head, "filename") != null) {
                        files.put(name, content);
                    } else {
                        params.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) {
                i = head.indexOf(";" + key + "=\"");
            }
            if (i < 0) {
                return null;
            }
            int s = i + key.length() + 3;
            return head.substring(s, head.indexOf('"', s));
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) {
                    if (data[i + j] != what[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    /** What a handler answers: JSON, or bytes of a given type, with a status code. */
    static class Reply {
        final int status;
        final String type;
        final byte[] data;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }

        static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String type, String text) {
            return new Reply(200, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = api.handle(new Request(ex));
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply == null) {
            reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.data);
        }
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int mqttPort = args.length > 1 ? Integer.parseInt(args[1]) : 1883;
        int mediaPort = args.length > 2 && !args[2].startsWith("--") ? Integer.parseInt(args[2]) : 1935;
        EmergencyServer server = new EmergencyServer(httpPort, mqttPort, mediaPort);
        for (int i = 0; i < args.length - 1; i++) {
            if ("--user".equals(args[i])) {
                String[] u = args[i + 1].split(":", 3);
                server.getApi().addUser(u[0], u[1], u[2]);
            }
        }
        System.out.println("server: http://" + HOST + ":" + server.getHttpPort() + "  mqtt: tcp://" + HOST + ":"
                + server.getMqttPort() + "  media: " + server.getMediaUri());
    }
}
