// Stand-in for the library class com.brarelix.dfc.file.DocumentFileCompat, which no registry serves
// under this name: the members ProseActivity calls, handed on to androidx.documentfile's DocumentFile.
package com.brarelix.dfc.file;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

public class DocumentFileCompat {
    private final DocumentFile documentFile;

    private DocumentFileCompat(DocumentFile documentFile) {
        this.documentFile = documentFile;
    }

    private static DocumentFileCompat of(DocumentFile documentFile) {
        return documentFile == null ? null : new DocumentFileCompat(documentFile);
    }

    public static DocumentFileCompat fromTreeUri(Context context, Uri treeUri) {
        return of(DocumentFile.fromTreeUri(context, treeUri));
    }

    public DocumentFileCompat findFile(String displayName) {
        return of(documentFile.findFile(displayName));
    }

    public Uri getUri() {
        return documentFile.getUri();
    }
}
