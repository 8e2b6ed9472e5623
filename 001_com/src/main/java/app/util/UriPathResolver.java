/*
 * Turns a Uri from a picker into a file-system path string, or null when no path can be worked
 * out. getRealPath is the entry point: file Uris give their path, Uris whose path is exactly
 * tree/<id> go to getTreePath, and the rest go to getFilePathFromUri, which branches on the
 * document provider authority. Both branches map storage volume ids through getVolumeRoot and read
 * MediaStore rows through getDataColumn.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * URI를 실제 경로로 변환하기 위한 헬퍼 클래스입니다.
 * <p>
 * 미디어 Picker나 Document Picker로부터 반환된 {@link Uri}가 어떤 형태인지(file/content/tree)에 따라
 * 실제 파일 경로를 추출합니다.
 * </p>
 */
public class UriPathResolver {

    /**
     * Maps a tree document id to a path, e.g. primary:DCIM/Camera gives the external storage
     * directory plus /DCIM/Camera, raw:/storage/x/y gives /storage/x/y, and 1234-5678:Music gives
     * the volume root plus /Music.
     */
    private static String getTreePath(Context context, Uri uri) {
        String docId = getTreeDocumentId(uri);
        if (docId != null) {
            String[] split = docId.split(":");
            String type = split[0];
            String path = split.length == 2 ? split[1] : "";

            if ("raw".equalsIgnoreCase(type)) {
                return docId.substring(docId.indexOf(File.separator));
            } else if ("primary".equalsIgnoreCase(type)) {
                return Environment.getExternalStorageDirectory() + File.separator + path;
            } else {
                StringBuilder sb = new StringBuilder();
                String[] split1 = docId.split(":");
                // A bare volume id such as 1234-5678 yields only the volume root, with no trailing
                // separator.
                if (split1.length == 1) {
                    sb.append(getVolumeRoot(context, split[0]));
                } else {
                    sb.append(getVolumeRoot(context, split[0]));
                    sb.append(File.separator);
                    sb.append(split1[1]);
                }
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Rebuilds a volume's mount path from the app's external files dirs, e.g.
     * /storage/1234-5678/Android/data/pkg/files with id 1234-5678 gives /storage/1234-5678;
     * returns an empty string when no dir contains the id.
     */
    private static String getVolumeRoot(Context context, String volumeId) {
        StringBuilder pathSb = new StringBuilder();
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (File dir : dirs) {
            if (dir.getPath().contains(volumeId)) {
                for (String str : dir.getPath().split(File.separator)) {
                    if (str.equals(volumeId)) {
                        pathSb.append(volumeId);
                        break;
                    }
                    pathSb.append(str);
                    pathSb.append(File.separator);
                }
                // only the first directory on the matching volume is used
                break;
            }
        }
        return pathSb.toString();
    }

    /**
     * Reads the _data column of the first row; returns null for no cursor or no rows, and closes
     * the cursor even when the query or column lookup throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] projection = {"_data"};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @TargetApi(19)
    public static String getFilePathFromUri(Context context, Uri uri) {
        // Non-document content Uris are looked up directly in their provider; file Uris return
        // their path; other schemes give null.
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return getDataColumn(context, uri, null, null);
            }
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
            return null;
        } else if (isExternalStorageDocument(uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            // Ids look like primary:Download/a.pdf; any other prefix is treated as a volume id.
            if ("primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            String[] volumeSplit = docId.split(":");
            return getVolumeRoot(context, volumeSplit[0]) + File.separator + volumeSplit[1];
        } else if (isDownloadsDocument(uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Three id forms: raw: carries an absolute path, msf:<n> is a MediaStore row id, and
            // anything else is parsed as a numeric public downloads id, where Long.valueOf throws
            // NumberFormatException on non-numbers.
            if (docId.contains("raw:")) {
                return docId.substring(docId.indexOf(File.separator));
            } else if (docId.startsWith("msf:")) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];
                Uri[] contentUris = {MediaStore.Files.getContentUri("external"), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI};
                // Tries the files, images, video and audio tables in order; if none match, the
                // document id such as msf:123 itself is returned.
                for (int i = 0; i < 4; i++) {
                    String dataColumn = getDataColumn(context, contentUris[i], "_id=?", new String[]{split[1]});
                    if (dataColumn != null) {
                        return dataColumn;
                    }
                }
                return docId;
            } else {
                return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId).longValue()), null, null);
            }
        } else if (!isMediaDocument(uri)) {
            return null;
        } else {
            // An id like image:45 selects the images table and row _id 45; unknown types fall back
            // to the files table.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            String type = split[0];
            Uri contentUri = null;
            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Files.getContentUri("external");
            }
            return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
        }
    }

    /**
     * Cuts each removable volume's app dir at /Android, e.g.
     * /storage/1234-5678/Android/data/pkg/files gives /storage/1234-5678; dirs without /Android
     * are skipped.
     */
    @TargetApi(21)
    public static List<String> getListRemovableStorage(Context context) {
        List<String> paths = new ArrayList<>();
        for (File file : ContextCompat.getExternalFilesDirs(context, null)) {
            if (Environment.isExternalStorageRemovable(file)) {
                String path = file.getPath();
                if (path.contains("/Android")) {
                    paths.add(path.substring(0, path.indexOf("/Android")));
                }
            }
        }
        return paths;
    }

    public static String getRealPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (isTreeUri(uri)) {
            return getTreePath(context, uri);
        }
        return getFilePathFromUri(context, uri);
    }

    public static String getTreeDocumentId(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() >= 2 && "tree".equals(pathSegments.get(0))) {
            return pathSegments.get(1);
        }
        return null;
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isTreeUri(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        // Exactly two segments are required, so a document Uri under a tree
        // (tree/<id>/document/<id>) is resolved by getFilePathFromUri instead.
        return pathSegments.size() == 2 && "tree".equals(pathSegments.get(0));
    }
}
