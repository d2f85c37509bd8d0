/*
 * Pulls a model URI out of an incoming intent, derives its display name, filters by extension and
 * saves the content under the model root. save copies with ModelFileAccess.copyModel through
 * AtomicFile, so the target is only ever replaced by a complete copy. save is a static
 * synchronized method, so concurrent saves run one at a time.
 */
package com.zalrira.watcher3d;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class ModelFileInput {
    static Uri uriFromIntent(Intent intent) {
        if (intent == null) return null;
        // SEND 时优先读取 EXTRA_STREAM 附件。
        Uri data = intent.getData();
        // For SEND, or when no data URI is set, EXTRA_STREAM is tried first; for other actions
        // with data present, the data URI wins.
        if (Intent.ACTION_SEND.equals(intent.getAction()) || data == null) {
            // EXTRA_STREAM 只接受 Uri；无法解码的附件只记录日志。
            try {
                Parcelable raw = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (raw instanceof Uri) return (Uri) raw;
            } catch (BadParcelableException failure) {
                OcctJniLogger.postMessage("Unable to decode model attachment: " +
                        failure.getMessage());
            }
        }
        if (data != null) return data;
        // 兼容把内容 URI 放在 ClipData 而不是顶层 DATA 的发送方，取首个非空 URI。
        ClipData clip = intent.getClipData();
        if (clip == null) return null;
        for (int i = 0; i < clip.getItemCount(); ++i) {
            Uri uri = clip.getItemAt(i).getUri();
            if (uri != null) return uri;
        }
        return null;
    }

    /**
     * 读取内容提供方给出的附件名；取不到时回退到 URI 最后一段。
     */
    static String displayName(ContentResolver resolver, Uri source) {
        // A null source gives an empty name, which isSupportedModel then rejects.
        if (source == null) return "";
        if ("content".equals(source.getScheme())) {
            try (Cursor cursor = resolver.query(source,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (column >= 0) {
                        String value = cursor.getString(column);
                        // A name that is blank after trimming falls through to the URI's last
                        // segment.
                        if (value != null && !value.trim().isEmpty()) return value.trim();
                    }
                }
            } catch (RuntimeException ignored) { }
        }
        String fallback = source.getLastPathSegment();
        // "model" is used when the URI has no path segments.
        return fallback == null ? "model" : fallback;
    }

    static boolean isSupportedModel(String displayName) {
        // Locale.US lower-casing makes the check case-insensitive, e.g. PART.STP passes; a null
        // name fails.
        String name = displayName == null ? "" : displayName.toLowerCase(Locale.US);
        return name.endsWith(".step") || name.endsWith(".stp")
                || name.endsWith(".iges") || name.endsWith(".igs")
                || name.endsWith(".brep") || name.endsWith(".rle") || name.endsWith(".stl");
    }

    /** 保持源文件名，以完整 URI 的 SHA-256 作为目录，隔离同名不同源的模型。 */
    static synchronized File save(File modelRoot, String sourceUri, String displayName,
            InputStream input) throws IOException {
        if (!isSupportedModel(displayName)) throw new IOException("Unsupported CAD model format");
        final byte[] digest;
        try {
            // The same source URI always hashes to the same directory, so reimporting overwrites
            // the earlier copy, while different URIs with equal file names stay apart.
            digest = MessageDigest.getInstance("SHA-256").digest(
                    sourceUri.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException failure) {
            throw new IOException("SHA-256 unavailable", failure);
        }
        StringBuilder hash = new StringBuilder();
        // Each byte prints as two hex digits, 64 characters in all; "& 0xff" turns -1 into "ff"
        // instead of a sign-extended value.
        for (byte value : digest) hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        File directory = new File(modelRoot, hash.toString());
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create model directory");

        // 只取附件名的最后一段，不采信其中的路径。
        File target = new File(directory, new File(displayName).getName());
        AtomicFile atomic = new AtomicFile(target);
        FileOutputStream output = null;
        try {
            // Writes go to AtomicFile's temporary file. finishWrite moves it over the target, and
            // failWrite discards it, so a failed or cancelled copy leaves any earlier file intact.
            output = atomic.startWrite();
            ModelFileAccess.copyModel(input, output);
            atomic.finishWrite(output);
            return target;
        } catch (Throwable failure) {
            if (output != null) atomic.failWrite(output);
            throw failure;
        }
    }
}
