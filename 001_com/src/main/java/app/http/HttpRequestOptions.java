package app.http;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import app.util.FileUtils;

/**
 * HttpRequest 의 옵션 (요청 방식, 요청/응답 본문 종류, 응답 리스너).
 */
public class HttpRequestOptions {
    /** multipart 파일 경로 종류: 그대로의 경로 / 앱 데이터 폴더 안의 파일 이름 */
    public static final int FILE_TYPE_PATH = 0, FILE_TYPE_APP_DATA = 1;

    public enum HttpMethod {
        GET, POST
    }

    public enum ResponseType {
        GSON, JSON, TEXT, BINARY, STREAM
    }

    public enum BodyType {
        FORM, JSON
    }

    public interface HttpResponseListener {
        void onSuccess(HttpRequest request, Object response);

        void onFailure(HttpRequest request);
    }

    public static String buildQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    public static File getMultipartDataFile(Context context, int fileType, String filePath) {
        if (fileType == FILE_TYPE_APP_DATA) {
            // 앱 데이터 파일 위치: Android 11 부터 공용 문서 폴더, 그 전에는 내부 files 폴더
            return new File(Build.VERSION.SDK_INT >= 30 ? FileUtils.commonDocumentDirPath("") : context.getFilesDir(), filePath);
        }
        return new File(filePath);
    }

    public static boolean deleteMultipartDataFile(Context context, int fileType, String filePath) {
        return getMultipartDataFile(context, fileType, filePath).delete();
    }
}
