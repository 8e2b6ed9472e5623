package app.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.List;

public class StorageUtils {

    /** 외부(SD 카드) 저장소 루트 목록, 없으면 null */
    public static String[] getExternalStorageDirectories(Context context) {
        List<String> list = UriPathResolver.getListRemovableStorage(context);
        return list.isEmpty() ? null : list.toArray(new String[0]);
    }

    public static long getExternalStorageAvailableSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /**
     * 디렉터리 생성. 직접 만들 수 없는 SD 카드는 저장해 둔 문서 트리 권한으로 생성
     */
    public static boolean mkdirs(Context context, File dir) {
        if (dir.exists() || dir.mkdirs()) {
            return true;
        }
        String rootUri = PrefUtils.get(context).getString("securityMainFileLockSdCardRootUri", null);
        String[] roots = getExternalStorageDirectories(context);
        if (rootUri == null || roots == null) {
            return false;
        }
        for (String root : roots) {
            String path = dir.getAbsolutePath();
            if (!path.startsWith(root + File.separator)) continue;

            DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(rootUri));
            for (String name : path.substring(root.length() + 1).split(File.separator)) {
                if (doc == null || name.isEmpty()) continue;
                DocumentFile next = doc.findFile(name);
                doc = next != null ? next : doc.createDirectory(name);
            }
            return doc != null && doc.isDirectory();
        }
        return false;
    }
}
