package com.zalrira.watcher3d;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ModelShareProvider extends ContentProvider {
    // 安装包以 installer/Watcher3D-<13 位注册码>.apk 的只读 URI 对外提供。
    static Uri installerUri(Context context, String code) {
        // Exactly 13 digits; a 12-digit code throws before any URI is built.
        if (!code.matches("\\d{13}")) throw new IllegalArgumentException("Invalid registration code");
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".models").appendPath("installer")
                .appendPath("Watcher3D-" + code + ".apk").build();
    }

    private boolean isInstaller(Uri uri) {
        // The digits are only pattern-matched, so every 13-digit name maps to the same package
        // file.
        return uri.getPathSegments().size() == 2
                && "installer".equals(uri.getPathSegments().get(0))
                && uri.getLastPathSegment().matches("Watcher3D-\\d{13}\\.apk");
    }

    /** 把 models 目录下的模型转为本提供方的 content URI；模型须经 requireStoredFile 校验。 */
    static Uri uriFor(Context context, File model) {
        try {
            File root = new File(context.getFilesDir(), "models").getCanonicalFile();
            // Throws for a file outside the root, a non-file or an empty file, which is rethrown
            // below as IllegalArgumentException.
            File storedModel = ModelFileAccess.requireStoredFile(root, model);
            String rootPath = root.getPath();
            String modelPath = storedModel.getPath();
            Uri.Builder builder = new Uri.Builder().scheme("content")
                    .authority(context.getPackageName() + ".models");
            for (String segment : modelPath.substring(rootPath.length() + 1).split("/"))
                builder.appendPath(segment);
            return builder.build();
        } catch (IOException failure) {
            throw new IllegalArgumentException(failure);
        }
    }

    private File file(Uri uri) throws FileNotFoundException {
        // The installer pattern is checked first, so that URI never reaches the models root check.
        if (isInstaller(uri)) return new File(getContext().getApplicationInfo().sourceDir);
        try {
            File root = new File(getContext().getFilesDir(), "models").getCanonicalFile();
            // Any other segment count is not found, e.g. a URI naming only a hash directory.
            if (uri.getPathSegments().size() != 2) throw new FileNotFoundException();
            // 仅允许 <hash>/<模型文件名> 两段。
            File file = new File(new File(root, uri.getPathSegments().get(0)),
                    uri.getPathSegments().get(1));
            return ModelFileAccess.requireStoredFile(root, file);
        } catch (IOException failure) {
            // Every I/O failure is reported as the same FileNotFoundException.
            throw new FileNotFoundException("Model unavailable");
        }
    }

    @Override public String getType(Uri uri) {
        return isInstaller(uri) ? "application/vnd.android.package-archive"
                : "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", such as "rw", throws before any file lookup.
        if (!"r".equals(mode)) throw new SecurityException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            if (projection == null)
                projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; ++i) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                    row[i] = isInstaller(uri) ? uri.getLastPathSegment() : file.getName();
                // Columns other than these two stay null in the row.
                if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // An unresolvable URI yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    /**
     * Nothing to set up; every lookup resolves its paths on each call.
     */
    @Override public boolean onCreate() { return true; }
}
