package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.http.HttpRequestOptions.BodyType;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;

/** The client every server call goes through, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base, method, query, contentType, body;
    private Object success;
    private HttpRequest failure;

    private final HttpResponseListener listener = new HttpResponseListener() {
        @Override
        public void onSuccess(HttpRequest request, Object response) {
            success = response;
        }

        @Override
        public void onFailure(HttpRequest request) {
            failure = request;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            query = exchange.getRequestURI().getRawQuery();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(bos);
            }
            body = bos.toString(StandardCharsets.UTF_8);
            boolean error = exchange.getRequestURI().getPath().equals("/error.do");
            byte[] reply = "{\"result\":\"success\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(error ? 500 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** waits until the worker thread has posted the callback to the UI thread */
    private void awaitPosted() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void getSendsParametersInQueryAndGivesGsonReplyOnUiThread() throws Exception {
        new HttpRequest().setUrl(base + "/device/getAppInfo.do").setMethod(HttpMethod.GET).setResponseBody(ResponseType.GSON)
                .setUseUiThread(true).addParameter("type", "1").addParameter("p", "앱 이름").setListener(listener)
                .execute(context);
        awaitPosted();
        assertNull(success);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("GET", method);
        assertEquals("type=1&p=%EC%95%B1+%EC%9D%B4%EB%A6%84", query);
        assertEquals("success", ((JsonObject) success).get("result").getAsString());
    }

    @Test
    public void multipartPostCarriesFieldsBytesAndFile() throws Exception {
        File file = new File(app.util.FileUtils.commonDocumentDirPath(""), "apps.json");
        Files.write(file.toPath(), "zipped".getBytes(StandardCharsets.UTF_8));
        HttpRequest request = new HttpRequest().setUrl(base + "/device/user/update.do").setMethod(HttpMethod.POST)
                .setUseRequestBackground(false).setMultipartRequest(true).setResponseBody(ResponseType.JSON)
                .addParameter("token", "t1").addParameter("nickname", null).setListener(listener)
                .addMultipartData(new MultipartPart("profileImage", new byte[] {'j', 'p', 'g'}))
                .addMultipartData(new MultipartPart("data", HttpRequestOptions.FILE_TYPE_APP_DATA, "apps.json"));
        request.execute(context);

        assertEquals("POST", method);
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        String boundary = contentType.substring(contentType.indexOf('=') + 1);
        assertTrue(body.contains("name=\"token\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nt1\r\n--" + boundary));
        assertFalse(body.contains("nickname"));
        assertTrue(body.contains("name=\"profileImage\"; filename=\"profileImage\"\r\nContent-Type: application/octet-stream\r\n\r\njpg\r\n"));
        assertTrue(body.contains("name=\"data\"; filename=\"apps.json\"\r\nContent-Type: application/octet-stream\r\n\r\nzipped\r\n"));
        assertTrue(body.endsWith("--" + boundary + "--\r\n"));
        assertEquals("success", ((org.json.JSONObject) success).getString("result"));
        assertEquals(200, request.getResponseCode());
    }

    @Test
    public void jsonBodyPostKeepsParametersInQuery() {
        new HttpRequest().setUrl(base + "/device/receiver/safe/zone/save.do").setMethod(HttpMethod.POST)
                .setRequestBody(BodyType.JSON).setUseRequestBackground(false).setResponseBody(ResponseType.TEXT)
                .addParameter("targetDeviceId", "d1").setContent("{\"list\":[]}".getBytes()).setListener(listener)
                .execute(context);

        assertEquals("targetDeviceId=d1", query);
        assertEquals("application/json; charset=UTF-8", contentType);
        assertEquals("{\"list\":[]}", body);
        assertEquals("{\"result\":\"success\"}", success);
    }

    @Test
    public void refusedConnectionAndServerErrorReachOnFailure() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        HttpRequest refused = new HttpRequest().setUrl("http://127.0.0.1:" + closedPort + "/x.do")
                .setUseRequestBackground(false).setConnectTimeout(10).setListener(listener);
        refused.execute(context);
        assertEquals(refused, failure);
        assertEquals(0, refused.getResponseCode());

        HttpRequest error = new HttpRequest().setUrl(base + "/error.do").setMethod(HttpMethod.POST)
                .setUseRequestBackground(false).setResponseBody(ResponseType.GSON).setListener(listener);
        error.execute(context);
        assertEquals(error, failure);
        assertEquals(500, error.getResponseCode());
        assertNull(success);
    }

    @Test
    public void cancelStopsThePendingCallback() throws Exception {
        HttpRequest request = new HttpRequest().setUrl(base + "/device/user/info.do").setResponseBody(ResponseType.GSON)
                .setUseUiThread(true).setListener(listener);
        request.execute(context);
        awaitPosted();
        request.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(request.isCancelled());
        assertNull(success);
        assertNull(failure);
    }
}
