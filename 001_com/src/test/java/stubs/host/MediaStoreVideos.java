// Stand-in for the device's media store and its scanner (the "media" provider), which Robolectric lacks: MediaScannerConnection
// asks the provider to scan a file (call "scan_file"), and a video file becomes a row of the video table (name, size,
// date from the file; duration and, where it has video, resolution read from the file by FFmpeg, the tests' JavaCV
// natives) whose content uri it calls back with; other files are scanned to no uri. The video table answers queries, inserts and deletes
// (content://media/external/video/media[/id]). Registered in TestHost.setUpHost (install).
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Media;
import android.webkit.MimeTypeMap;
import java.io.File;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class MediaStoreVideos extends ContentProvider {
    private SQLiteDatabase db;

    /** The provider as the system lists it, under the media store's authority. */
    public static void install(Context context) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.packageName = "com.android.providers.media.module";
        info.name = MediaStoreVideos.class.getName();
        info.exported = true;
        Robolectric.buildContentProvider(MediaStoreVideos.class).create(info);
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table video (" + Media._ID + " integer primary key autoincrement, " + Media.DATA + " text unique, " + Media.DISPLAY_NAME + " text, "
                + Media.TITLE + " text, " + Media.MIME_TYPE + " text, " + Media.SIZE + " integer, " + Media.DATE_ADDED + " integer, "
                + Media.DATE_MODIFIED + " integer, " + Media.DURATION + " integer, " + Media.RESOLUTION + " text)");
        return true;
    }

    private static boolean isVideos(Uri uri) {
        return uri.getPathSegments().size() >= 3 && uri.getPathSegments().get(1).equals("video");
    }

    /** The table's selection, narrowed to the row a uri ending in an id names. */
    private static String where(Uri uri, String selection) {
        String id = uri.getPathSegments().size() > 3 ? Media._ID + " = " + ContentUris.parseId(uri) : null;
        return id == null ? selection : selection == null ? id : "(" + selection + ") and " + id;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            File file = new File(arg);
            String name = file.getName();
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
            if (file.isFile() && type != null && type.startsWith("video/")) {
                ContentValues row = new ContentValues();
                row.put(Media.DATA, file.getAbsolutePath());
                row.put(Media.DISPLAY_NAME, name);
                row.put(Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
                row.put(Media.MIME_TYPE, type);
                row.put(Media.SIZE, file.length());
                row.put(Media.DATE_ADDED, file.lastModified() / 1000);
                row.put(Media.DATE_MODIFIED, file.lastModified() / 1000);
                try (FFmpegFrameGrabber media = new FFmpegFrameGrabber(file)) {
                    media.start();
                    row.put(Media.DURATION, media.getLengthInTime() / 1000);
                    if (media.hasVideo()) {
                        row.put(Media.RESOLUTION, media.getImageWidth() + "x" + media.getImageHeight());
                    }
                } catch (Exception e) {
                    // not a media file FFmpeg reads: no duration or resolution, as a device's scanner leaves them
                }
                out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI,
                        db.insertWithOnConflict("video", null, row, SQLiteDatabase.CONFLICT_REPLACE)));
            }
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return isVideos(uri) ? db.query("video", projection, where(uri, selection), selectionArgs, null, null, sortOrder) : null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return isVideos(uri) ? ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, db.insert("video", null, values)) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return isVideos(uri) ? db.delete("video", where(uri, selection), selectionArgs) : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return isVideos(uri) ? db.update("video", values, where(uri, selection), selectionArgs) : 0;
    }
}
