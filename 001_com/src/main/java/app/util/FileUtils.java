package app.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class FileUtils {

    private static final Logger logger = Logger.getLogger(FileUtils.class);

    /** 열어 둔 문서 fd (GC 로 닫히지 않도록 보관) */
    private static final List<ParcelFileDescriptor> openDescriptors = new ArrayList<>();

    public enum SizeUnit {
        B(1L), KB(1L << 10), MB(1L << 20), GB(1L << 30);

        private final long bytes;

        SizeUnit(long bytes) {
            this.bytes = bytes;
        }

        public static SizeUnit getAppropriateForUnit(long size) {
            SizeUnit unit = B;
            for (SizeUnit u : values()) {
                if (size >= u.bytes) unit = u;
            }
            return unit;
        }

        public double toSize(long size) {
            return (double) size / bytes;
        }

        public String unit() {
            return name();
        }
    }

    public static String getRealPath(Context context, Uri uri) {
        return UriPathResolver.getRealPath(context, uri);
    }

    /** Android 11 이상 공용 문서 디렉터리 아래 경로 */
    public static File commonDocumentDirPath(String subDir) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), subDir);
        if (!dir.exists() && !dir.mkdirs()) {
            logger.warn("mkdirs failed >> " + dir);
        }
        return dir;
    }

    /** 트리 uri 아래에 파일을 만들고 쓰기용 fd 를 돌려줌 */
    public static FileDescriptor getDocumentFileDescriptor(Context context, Uri treeUri, String fileName) {
        try {
            DocumentFile dir = DocumentFile.fromTreeUri(context, treeUri);
            if (dir == null) return null;
            DocumentFile file = dir.findFile(fileName);
            if (file == null) {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFilenameExtension(fileName));
                file = dir.createFile(mime == null ? "application/octet-stream" : mime, fileName);
            }
            if (file == null) return null;
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file.getUri(), "rw");
            if (pfd == null) return null;
            synchronized (openDescriptors) {
                openDescriptors.add(pfd);
            }
            return pfd.getFileDescriptor();
        } catch (Exception e) {
            logger.error("open document failed >> " + treeUri + " / " + fileName, e);
            return null;
        }
    }

    /** 확장자 (점 없이 소문자, 없으면 "") */
    public static String getFilenameExtension(String fileName) {
        if (fileName == null) return "";
        int slash = fileName.lastIndexOf(File.separatorChar);
        int dot = fileName.lastIndexOf('.');
        return dot > slash ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    public static Uri getFileToUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public static DocumentFile getDocumentFile(Context context, Uri treeUri) {
        if (treeUri == null) return null;
        DocumentFile file = DocumentFile.fromTreeUri(context, treeUri);
        return file != null && file.canWrite() ? file : null;
    }

    /** 앱 내부 저장소의 로그 파일 목록 */
    public static List<File> getFilesFromAppInternalStorage(Context context) {
        List<File> list = new ArrayList<>();
        File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().contains(".log")) list.add(f);
            }
        }
        return list;
    }

    /** 파일명에 쓸 수 있는 문자(글자, 숫자, -, _)만 남김 */
    public static String specialCharsRemoved(String value) {
        return value == null ? "" : value.replaceAll("[^\\p{L}\\p{N}_-]", "");
    }

    public static boolean isChild(File parent, File child) {
        String p = parent.getAbsolutePath();
        String c = child.getAbsolutePath();
        return c.startsWith(p.endsWith(File.separator) ? p : p + File.separator);
    }

    /** 파일명에 쓸 수 없는 문자를 제거 */
    public static String getCorrectFileName(String fileName) {
        return fileName == null ? null : fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }
}
