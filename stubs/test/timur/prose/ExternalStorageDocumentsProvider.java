// Stand-in for the system's documents provider com.android.externalstorage.documents, which the
// Robolectric host lacks: serves the files below Environment.getExternalStorageDirectory() as the
// documents "primary:PATH" (a document, its children and its content), for the tests.
package timur.prose;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";

    private static File fileOf(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String documentId = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if ( uri.getLastPathSegment().equals("children") ) {
            File[] children = fileOf(documentId).listFiles();
            if ( children != null )
                for (File child : children)
                    addRow(cursor, documentId + "/" + child.getName(), child);
        } else if ( fileOf(documentId).exists() ) {
            addRow(cursor, documentId, fileOf(documentId));
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        // Every file is typed application/octet-stream here, whereas the system provider derives
        // the MIME type from the file name.
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, 0);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and files always open read-only, unlike the system
        // provider, which honours the mode.
        return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // getType always gives null here, while a documents provider answers with the document's
        // MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
