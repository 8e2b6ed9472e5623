// Host shadow of DocumentsProvider: Robolectric's content resolver asks a provider in the pre-O form (selection,
// arguments, order), which DocumentsProvider refuses; it is handed on in the form the system's resolver uses (a query
// bundle), so a documents provider (ExternalStorageDocuments) answers. Registered in robolectric.properties.
package stubs.host;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject
    private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
