/*
 * Host stand-in for the system's storage documents provider, which Robolectric lacks: a documents
 * provider over one folder, answering DocumentsContract's queries and calls (create, rename,
 * delete, open), so that Storage Access Framework picks work as on a device. It is a plain
 * ContentProvider because Robolectric's resolver queries in a form DocumentsProvider refuses.
 * The start and the tests register it.
 */
package com.zalrira.watcher3d.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

public final class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary:";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
    private static File folder;

    /** Serves the folder as primary storage, whose document ids are "primary:" and a relative path. */
    public static void register(File storage) {
        folder = storage;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    }

    /** The tree URI a user's pick of the folder's sub-folder (or "" for the whole folder) gives. */
    public static Uri tree(String relativePath) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT + relativePath);
    }

    private static File file(String documentId) throws FileNotFoundException {
        if (documentId == null || !documentId.startsWith(ROOT) || documentId.contains("..")) throw new FileNotFoundException(documentId);
        return new File(folder, documentId.substring(ROOT.length()));
    }

    private static String id(File file) {
        String path = file.getAbsolutePath().substring(folder.getAbsolutePath().length());
        return ROOT + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static String mime(File file) {
        String name = file.getName();
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        return file.isDirectory() ? Document.MIME_TYPE_DIR
                : MimeTypeMap.getSingleton().hasExtension(extension) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                : "application/octet-stream";
    }

    private static void row(MatrixCursor cursor, File file) {
        int flags = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_DELETE
                | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0);
        String name = file.equals(folder) ? "Primary" : file.getName();
        Long size = file.isDirectory() ? null : file.length();
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file)).add(Document.COLUMN_DISPLAY_NAME, name)
                .add(Document.COLUMN_MIME_TYPE, mime(file)).add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_SIZE, size)
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified()).add(OpenableColumns.DISPLAY_NAME, name).add(OpenableColumns.SIZE, size);
    }

    @Override public boolean onCreate() { return true; }

    /** A document's row, or its children's rows for a children URI. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            if (!file.exists()) return null;
            if ("children".equals(uri.getLastPathSegment())) {
                File[] children = file.listFiles();
                if (children != null) for (File child : children) row(cursor, child);
            } else {
                row(cursor, file);
            }
            return cursor;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    /** DocumentsContract's create, rename and delete calls. */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        // Calls run here with no permission check, while the platform's DocumentsProvider checks
        // that the caller may write to the URI, and that a tree URI covers the document, before it
        // creates, renames or deletes anything.
        Uri uri = extras.getParcelable("uri");
        try {
            File file = file(DocumentsContract.getDocumentId(uri)), result;
            switch (method) {
                case "android:createDocument": {
                    result = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                    boolean created = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? result.mkdir() : result.createNewFile();
                    // A name that is already taken fails here, whereas the platform's external
                    // storage provider creates the document under a unique name by adding a number
                    // to it.
                    if (!created) throw new IOException("Exists: " + result.getName());
                    break;
                }
                case "android:renameDocument":
                    result = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                    if (result.exists() || !file.renameTo(result)) throw new IOException("Cannot rename " + file.getName());
                    break;
                case "android:deleteDocument":
                    if (!file.delete()) throw new IOException("Cannot delete " + file.getName());
                    return new Bundle();
                default:
                    throw new UnsupportedOperationException(method);
            }
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(result)));
            return out;
        } catch (IOException failure) {
            throw new IllegalStateException(failure.getMessage(), failure);
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        try { return mime(file(DocumentsContract.getDocumentId(uri))); } catch (FileNotFoundException missing) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
