package app.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import app.http.HttpRequestOptions.BodyType;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;

/**
 * HttpURLConnection 기반 요청. 기본은 백그라운드 스레드에서 실행하고
 * setUseUiThread(true) 이면 리스너를 UI 스레드에서 호출한다.
 */
public class HttpRequest {
    private static final Logger logger = Logger.getLogger(HttpRequest.class);
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private String url;
    private HttpMethod method = HttpMethod.GET;
    private ResponseType responseBody = ResponseType.TEXT;
    private BodyType requestBody = BodyType.FORM;
    private boolean useUiThread, useRequestBackground = true, multipartRequest;
    private final Map<String, String> parameterMap = new LinkedHashMap<>();
    private final List<MultipartPart> multipartDatas = new ArrayList<>();
    private int connectTimeout;
    private long minWaitTimeMillis;
    private byte[] content;
    private HttpResponseListener listener;
    private Context context;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private int responseCode;
    private final Map<String, List<String>> resHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public HttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public HttpRequest setResponseBody(ResponseType responseBody) {
        this.responseBody = responseBody;
        return this;
    }

    public HttpRequest setRequestBody(BodyType requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public HttpRequest setUseUiThread(boolean useUiThread) {
        this.useUiThread = useUiThread;
        return this;
    }

    /** false 이면 호출한 스레드에서 바로 실행 */
    public HttpRequest setUseRequestBackground(boolean useRequestBackground) {
        this.useRequestBackground = useRequestBackground;
        return this;
    }

    public HttpRequest addParameter(String name, String value) {
        parameterMap.put(name, value);
        return this;
    }

    public HttpRequest addParameterMap(Map<String, String> params) {
        parameterMap.putAll(params);
        return this;
    }

    public HttpRequest setMultipartRequest(boolean multipartRequest) {
        this.multipartRequest = multipartRequest;
        return this;
    }

    public HttpRequest addMultipartData(MultipartPart part) {
        multipartDatas.add(part);
        return this;
    }

    /** @param seconds 연결 제한 시간 (초) */
    public HttpRequest setConnectTimeout(int seconds) {
        this.connectTimeout = seconds;
        return this;
    }

    /** 응답이 빨라도 리스너 호출 전에 최소 이만큼 기다린다 (진행 표시용) */
    public HttpRequest setMinWaitTimeMillis(long millis) {
        this.minWaitTimeMillis = millis;
        return this;
    }

    public HttpRequest setContent(byte[] content) {
        this.content = content;
        return this;
    }

    public HttpRequest setListener(HttpResponseListener listener) {
        this.listener = listener;
        return this;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public ResponseType getResponseBody() {
        return responseBody;
    }

    public BodyType getRequestBody() {
        return requestBody;
    }

    public Map<String, String> getParameterMap() {
        return parameterMap;
    }

    public List<MultipartPart> getMultipartDatas() {
        return multipartDatas;
    }

    /** 응답 코드, 응답이 없으면 0 */
    public int getResponseCode() {
        return responseCode;
    }

    public Map<String, List<String>> getResHeaders() {
        return resHeaders;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** 진행 중인 연결을 끊고, 이후 리스너를 호출하지 않는다. */
    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    public void execute(Context context) {
        this.context = context;
        if (useRequestBackground) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    perform();
                }
            });
        } else {
            perform();
        }
    }

    private void perform() {
        final long start = System.currentTimeMillis();
        Object result = null;
        boolean success = false;
        try {
            result = request();
            success = true;
        } catch (Exception e) {
            logger.error("request failed. " + method + " " + url + " (" + responseCode + ") " + e);
        }

        long wait = minWaitTimeMillis - (System.currentTimeMillis() - start);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        final Object response = result;
        final boolean succeeded = success;
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                try {
                    if (cancelled || listener == null) {
                        return;
                    }
                    if (succeeded) {
                        listener.onSuccess(HttpRequest.this, response);
                    } else {
                        listener.onFailure(HttpRequest.this);
                    }
                } finally {
                    HttpURLConnection conn = connection;
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };

        if (useUiThread) {
            new Handler(Looper.getMainLooper()).post(callback);
        } else {
            callback.run();
        }
    }

    private Object request() throws Exception {
        String query = HttpRequestOptions.buildQueryString(parameterMap);
        boolean queryInUrl = method == HttpMethod.GET || requestBody == BodyType.JSON;
        String target = url;
        if (queryInUrl && !query.isEmpty()) {
            target += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        connection = conn;
        if (cancelled) {
            throw new IOException("cancelled");
        }
        if (connectTimeout > 0) {
            conn.setConnectTimeout(connectTimeout * 1000);
        }
        conn.setRequestMethod(method.name());

        if (method == HttpMethod.POST) {
            conn.setDoOutput(true);
            if (requestBody == BodyType.JSON) {
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                write(conn, content == null ? new byte[0] : content);
            } else if (multipartRequest) {
                writeMultipart(conn);
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                write(conn, query.getBytes("UTF-8"));
            }
        }

        responseCode = conn.getResponseCode();
        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            if (entry.getKey() != null) {
                resHeaders.put(entry.getKey(), entry.getValue());
            }
        }
        if (responseCode < 200 || responseCode >= 300) {
            throw new IOException("response code " + responseCode);
        }

        InputStream is = conn.getInputStream();
        if (responseBody == ResponseType.STREAM) {
            return is;
        }

        byte[] data = readAll(is);
        switch (responseBody) {
            case BINARY:
                return data;
            case GSON:
                return JsonParser.parseString(new String(data, "UTF-8")).getAsJsonObject();
            case JSON:
                return new JSONObject(new String(data, "UTF-8"));
            default:
                return new String(data, "UTF-8");
        }
    }

    private static void write(HttpURLConnection conn, byte[] body) throws IOException {
        OutputStream os = conn.getOutputStream();
        try {
            os.write(body);
        } finally {
            os.close();
        }
    }

    private void writeMultipart(HttpURLConnection conn) throws IOException {
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream os = conn.getOutputStream();
        try {
            for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                writeText(os, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
                        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                os.write(entry.getValue().getBytes("UTF-8"));
                writeText(os, "\r\n");
            }

            for (MultipartPart part : multipartDatas) {
                File file = part.getType() == MultipartPart.TYPE_FILE
                        ? HttpRequestOptions.getMultipartDataFile(context, part.getFileType(), part.getFilePath()) : null;
                String filename = file == null ? part.getName() : file.getName();
                writeText(os, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getName()
                        + "\"; filename=\"" + filename + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                if (file == null) {
                    os.write(part.getData());
                } else {
                    InputStream in = new FileInputStream(file);
                    try {
                        copy(in, os);
                    } finally {
                        in.close();
                    }
                }
                writeText(os, "\r\n");
            }
            writeText(os, "--" + boundary + "--\r\n");
        } finally {
            os.close();
        }
    }

    private static void writeText(OutputStream os, String s) throws IOException {
        os.write(s.getBytes("UTF-8"));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            copy(is, bos);
        } finally {
            is.close();
        }
        return bos.toByteArray();
    }
}
