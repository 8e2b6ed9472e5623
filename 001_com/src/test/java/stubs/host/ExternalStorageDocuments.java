// Stand-in for the device's external-storage documents provider (com.android.externalstorage.documents), which the
// system's document picker hands out and Robolectric lacks: documents "primary:path" are the files and folders of the
// host's external storage, under one root. Registered in TestHost.setUpHost (install).
package stubs.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class ExternalStorageDocuments extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The provider as the system lists it: a documents provider for the picker's URIs. */
    public static void install(Context context) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = ExternalStorageDocuments.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageDocuments.class).create(info);
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        Shadows.shadowOf(context.getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    private static File file(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String id(File file) {
        return "primary:" + Environment.getExternalStorageDirectory().toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    private static void add(MatrixCursor cursor, File file) {
        String type = file.isDirectory() ? Document.MIME_TYPE_DIR : MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf('.') + 1));
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file)).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, type == null ? "application/octet-stream" : type).add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified()).add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor roots = new MatrixCursor(projection != null ? projection : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        roots.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:").add(Root.COLUMN_TITLE, "Internal storage")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return roots;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(columns(projection));
        add(cursor, file(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(columns(projection));
        File[] children = file(parentDocumentId).listFiles();
        for (File child : children == null ? new File[0] : children) {
            add(cursor, child);
        }
        return cursor;
    }

    private static String[] columns(String[] projection) {
        return projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
                Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS};
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return file(documentId).getPath().startsWith(file(parentDocumentId).getPath() + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File created = new File(file(parentDocumentId), displayName);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !created.mkdirs() : !created.createNewFile()) {
                throw new FileNotFoundException("exists: " + created);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id(created);
    }
}
