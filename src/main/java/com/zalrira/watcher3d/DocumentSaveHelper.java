/*
 * Runs a save into a folder picked through the Storage Access Framework: it asks for a file name,
 * checks the folder for an entry with that name, then either creates the file directly or writes a
 * temporary file and swaps it in for the existing one. Every Store call runs on the shared
 * single-thread IO executor, and dialogs and toasts are posted back to the UI thread. The caller's
 * Writer fills the created document and must report through Result, after which replace() installs
 * it. The progress dialog is the only mutable state, and it is touched only on the UI thread.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** 为 SAF 自选目录提供“检查同名 -> 写入或另存原件 -> 平滑替换”的保存流程。 */
final class DocumentSaveHelper {
    /**
     * A single thread serialises every provider query, create, rename and delete, so two saves
     * never interleave their steps on the folder.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Only the first call to either method counts; any later call is ignored by the callback built
     * in write().
     */
    interface Result { void success(); void failure(String message); }
    interface Writer { void write(Uri uri, Result result); }

    /**
     * Snapshot of one document; id is the full document URI string, and size and modified are -1
     * when the provider leaves those columns null.
     */
    static final class Entry {
        final String id;
        final String name;
        final boolean directory;
        final boolean replaceable;
        final long size;
        final long modified;

        Entry(String id, String name, boolean directory, boolean replaceable, long size, long modified) {
            this.id = id; this.name = name; this.directory = directory; this.replaceable = replaceable; this.size = size; this.modified = modified;
        }
    }

    /**
     * Folder operations used by the save flow; each returns the entry as re-read after the change,
     * or throws IOException.
     */
    interface Store {
        Entry find(String name) throws IOException;
        Entry create(String mime, String name) throws IOException;
        Entry rename(Entry original, String name) throws IOException;
        void delete(Entry entry) throws IOException;
    }

    private final Activity activity;
    private final Store store;
    private final String mime;
    private final String defaultName;
    private final Writer writer;
    /**
     * Holds at most one visible progress dialog; showProgress() dismisses any previous one before
     * replacing it.
     */
    private AlertDialog progress;

    private DocumentSaveHelper(Activity activity, Uri tree, String mime, String defaultName, Writer writer) {
        this.activity = activity;
        this.store = new ProviderStore(activity.getApplicationContext().getContentResolver(), tree);
        this.mime = mime; this.defaultName = defaultName; this.writer = writer;
    }

    /**
     * The result Intent must later be passed to save() as the selection.
     */
    static void pickDirectory(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // On API 26 and later the picker opens at the primary storage Documents folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Documents"));
        try { WatcherApplication.skipExternalReturn(activity); activity.startActivityForResult(intent, requestCode); }
        catch (ActivityNotFoundException | SecurityException e) { Toast.makeText(activity, "未找到可用的文件保存程序", Toast.LENGTH_LONG).show(); }
    }

    /**
     * The selection's data must be a tree URI; otherwise ProviderStore's constructor throws
     * IllegalArgumentException and only a toast is shown.
     */
    static void save(Activity activity, Intent selection, String mime, String defaultName, Writer writer) {
        if (selection == null || selection.getData() == null) return;
        try { new DocumentSaveHelper(activity, selection.getData(), mime, defaultName, writer).askName(defaultName); }
        catch (IllegalArgumentException | SecurityException e) {
            Toast.makeText(activity, "无法使用此保存目录，请重新选择文件夹", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The name is validated against the extension of defaultName rather than initial, so reopening
     * with a typed name still enforces the default extension.
     */
    private void askName(String initial) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        EditText input = new EditText(activity); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Only the base name is preselected: "model.stl" selects "model", while a leading-dot or
        // dot-less name selects everything.
        input.setText(initial); int dot = initial.lastIndexOf('.'); input.setSelection(0, dot > 0 ? dot : initial.length());
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("保存文件").setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        dialog.setView(input, pad, pad / 2, pad, 0);
        // Replacing the positive button's click listener after show stops the dialog closing by
        // itself, so an invalid name leaves it open with an error on the field.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String name = fileName(input.getText().toString(), defaultName); dialog.dismiss(); checkName(name);
            } catch (IllegalArgumentException e) { input.setError(e.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * A null result leads to a plain create; a match, which is case-insensitive, goes to the
     * replace confirmation.
     */
    private void checkName(String name) {
        showProgress("正在检查文件名…");
        IO.execute(() -> {
            try {
                Entry found = store.find(name);
                onUi(() -> { hideProgress(); if (found == null) write(name, null); else confirmReplacement(name, found); });
            } catch (Exception e) { fail("无法检查保存目录，请重新选择可写入的文件夹"); }
        });
    }

    /**
     * Folders and entries lacking rename or delete support offer only cancel or save under another
     * name, which reopens the name dialog.
     */
    private void confirmReplacement(String name, Entry existing) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("已存在同名文件").setMessage(name +
                (existing.directory ? "\n此名称已被文件夹使用，请改名保存。" : existing.replaceable ? "\n是否替换原文件？" : "\n此位置不支持安全替换，请改名保存。"))
                .setNegativeButton("取消", null).setNeutralButton("改名保存", (d, which) -> askName(name));
        if (!existing.directory && existing.replaceable) builder.setPositiveButton("覆盖", (d, which) -> write(name, existing));
        builder.show();
    }

    /**
     * original is null for a new file, or the entry the user agreed to overwrite.
     */
    private void write(String name, Entry original) {
        showProgress("正在保存…");
        IO.execute(() -> {
            Entry current = null;
            try {
                // The folder is checked again because it may have changed while a dialog was open;
                // for a new file this fails if the name has since been taken.
                if (!sameEntry(original, store.find(name))) throw new IOException("文件已变化，请重新保存");
                // A new file is created under its final name, while a replacement is first written
                // under a random temporary name so the original stays intact until the write
                // succeeds.
                String tempName = original == null ? name : temporaryName("save", name);
                current = store.create(mime, tempName);
                // A provider that resolves a clash by giving the new document another display name
                // fails this check, and the created document is then deleted.
                if (current == null || (original == null && !name.equals(current.name)))
                    throw new IOException("保存位置已存在同名文件，请重新保存");
                // The temporary file must itself support rename and delete, and must not be the
                // original, or the swap could not be completed or undone.
                if (original != null && (!current.replaceable || current.id.equals(original.id)))
                    throw new IOException("此位置不支持安全替换，请改名保存");
                Entry temp = current;
                // Exactly one outcome is processed: success installs the file or just reports it,
                // and failure deletes the temporary document.
                Result callback = new Result() {
                    private final AtomicBoolean done = new AtomicBoolean();
                    @Override public void success() {
                        if (!done.compareAndSet(false, true)) return;
                        IO.execute(() -> {
                            try {
                                String warning = original == null ? "" : replace(store, original, temp, name);
                                onUi(() -> { hideProgress(); Toast.makeText(activity, warning.isEmpty() ? "已保存：" + name : "已保存；旧文件保留为：" + warning, Toast.LENGTH_LONG).show(); });
                            } catch (Exception e) { discard(temp); fail(e.getMessage()); }
                        });
                    }
                    @Override public void failure(String message) {
                        if (!done.compareAndSet(false, true)) return;
                        IO.execute(() -> { discard(temp); fail(message); });
                    }
                };
                // Hand the created document to the writer on the UI thread.
                activity.runOnUiThread(() -> {
                    // An activity that is going away cannot host the writer, so the created
                    // document is discarded.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        callback.failure("保存已取消");
                        return;
                    }
                    // The writer receives the created document's URI, not the final name, and must
                    // eventually call success or failure.
                    try { writer.write(Uri.parse(temp.id), callback); }
                    catch (Exception e) { callback.failure("保存失败，原文件未替换"); }
                });
            } catch (Exception e) { if (current != null && (original == null || !current.id.equals(original.id))) discard(current); fail(e.getMessage()); }
        });
    }

    /**
     * Returns "" when the swap finished cleanly, or the backup's name when the old file could not
     * be deleted and was kept.
     */
    static String replace(Store store, Entry original, Entry temp, String name) throws IOException {
        // Re-check that the original has not changed since it was confirmed.
        if (!sameEntry(original, store.find(name))) throw new IOException("原文件已变化，未覆盖，请重新保存");
        String backupName = temporaryName("backup", name);
        Entry backup;
        // The original is moved aside to a backup name first, so the final name is free for the
        // temporary file.
        try { backup = store.rename(original, backupName); }
        catch (IOException e) { throw new IOException("未能替换，原文件未写入；请检查原名称或备份：" + backupName, e); }
        Entry installed = null;
        // Success is confirmed only if the renamed entry carries exactly the requested name.
        try { installed = store.rename(temp, name); if (installed == null || !name.equals(installed.name)) throw new IOException("文件名未能确认"); }
        catch (Exception e) {
            // A partly installed file is removed before the backup is renamed back to the original
            // name.
            if (installed != null) try { store.delete(installed); } catch (Exception ignored) {}
            String kept = backup.name;
            // If restoring the backup fails, the message names whichever entry still holds the old
            // content.
            try { Entry restored = store.rename(backup, original.name); if (restored != null) kept = restored.name; if (restored == null || !original.name.equals(restored.name)) throw new IOException(); }
            catch (Exception ex) { throw new IOException("替换失败，请检查原文件或保留的备份：" + kept, e); }
            throw new IOException("替换失败，原文件已保留", e);
        }
        // A backup that cannot be deleted counts as a completed save with a warning, not as a
        // failure.
        try { store.delete(backup); return ""; } catch (IOException e) { return backup.name; }
    }

    /**
     * Two nulls match, so "still absent" passes; names are not compared, only id, size and
     * modification time.
     */
    static boolean sameEntry(Entry left, Entry right) {
        if (left == null || right == null) return left == right;
        return left.id.equals(right.id) && left.size == right.size && left.modified == right.modified;
    }

    /**
     * For "scan.obj" this gives "Watcher3D-save-<uuid>.obj"; a name with no dot, a leading dot, or
     * an extension longer than 15 characters after the dot ends in ".tmp".
     */
    static String temporaryName(String purpose, String finalName) {
        int dot = finalName.lastIndexOf('.');
        String extension = dot > 0 && finalName.length() - dot <= 16 ? finalName.substring(dot) : ".tmp";
        return "Watcher3D-" + purpose + "-" + UUID.randomUUID() + extension;
    }

    /**
     * Throws IllegalArgumentException with a message that askName shows on the input field.
     */
    static String fileName(String input, String fallback) {
        String name = input == null ? "" : input.trim();
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.length() > 255)
            throw new IllegalArgumentException("请输入有效文件名");
        // Control characters below 32 and the characters listed are rejected anywhere in the name.
        for (int i = 0; i < name.length(); i++) if (name.charAt(i) < 32 || "/\\:*?\"<>|".indexOf(name.charAt(i)) >= 0)
            throw new IllegalArgumentException("文件名不能包含 / \\ : * ? \" < > |");
        int dot = fallback == null ? -1 : fallback.lastIndexOf('.');
        // Append the default name's extension when the entered name lacks it.
        if (dot > 0 && !name.toLowerCase(Locale.ROOT).endsWith(fallback.substring(dot).toLowerCase(Locale.ROOT)))
            name += fallback.substring(dot);
        // The byte limit is checked after the extension is added; each CJK character takes 3 UTF-8
        // bytes, so a name of 85 such characters plus ".stl" is too long.
        if (name.getBytes(StandardCharsets.UTF_8).length > 255) throw new IllegalArgumentException("文件名过长");
        return name;
    }

    /**
     * A failed delete is only logged, so cleanup never hides the error being reported.
     */
    private void discard(Entry entry) { try { store.delete(entry); } catch (Exception e) { Log.w("Watcher3DFiles", "Could not remove incomplete save", e); } }
    private void showProgress(String message) { hideProgress(); progress = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false).show(); }
    private void hideProgress() { if (progress != null) { progress.dismiss(); progress = null; } }
    private void fail(String message) { onUi(() -> { hideProgress(); Toast.makeText(activity, message == null || message.isEmpty() ? "保存失败，请检查文件权限和剩余空间" : message, Toast.LENGTH_LONG).show(); }); }
    /**
     * Actions are dropped once the activity is finishing or destroyed, so no dialog or toast is
     * shown on a dead window.
     */
    private void onUi(Runnable action) { activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) action.run(); }); }

    /**
     * Store backed by the tree URI; every entry it returns is re-read from the provider after each
     * change.
     */
    private static final class ProviderStore implements Store {
        /**
         * entry() reads these columns by position, so their order must match the indexes used
         * there.
         */
        private static final String[] COLUMNS = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED };
        private final ContentResolver resolver; private final Uri tree; private final Uri parent;

        ProviderStore(ContentResolver resolver, Uri tree) {
            this.resolver = resolver; this.tree = tree;
            // parent is the document that the picked tree points at; new files are created
            // directly inside it.
            this.parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        }

        @Override public Entry find(String name) throws IOException {
            Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(parent));
            try (Cursor c = resolver.query(uri, COLUMNS, null, null, null)) {
                if (c == null) throw new IOException("无法读取保存目录");
                // Returns the first child whose display name matches while ignoring case, which
                // also catches names that differ only in letter case on providers that treat them
                // as equal.
                while (c.moveToNext()) { Entry entry = entry(c); if (name.equalsIgnoreCase(entry.name)) return entry; }
                return null;
            } catch (RuntimeException e) { throw new IOException("无法读取保存目录", e); }
        }

        private Entry entry(Cursor c) {
            int flags = c.getInt(3);
            // An entry counts as replaceable only when the provider allows both rename and delete
            // on it.
            boolean replaceable = (flags & DocumentsContract.Document.FLAG_SUPPORTS_RENAME) != 0
                    && (flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0;
            return new Entry(DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)).toString(), c.getString(1),
                    DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2)), replaceable,
                    c.isNull(4) ? -1 : c.getLong(4), c.isNull(5) ? -1 : c.getLong(5));
        }

        /**
         * A null URI means the provider reported that the create or rename did not happen.
         */
        private Entry read(Uri uri) throws IOException {
            if (uri == null) throw new IOException("文件操作未完成");
            try (Cursor c = resolver.query(uri, COLUMNS, null, null, null)) {
                if (c == null || !c.moveToFirst()) throw new IOException("无法确认保存文件");
                return entry(c);
            } catch (RuntimeException e) { throw new IOException("无法确认保存文件", e); }
        }
        @Override public Entry create(String mime, String name) throws IOException {
            try { return read(DocumentsContract.createDocument(resolver, parent, mime, name)); }
            catch (RuntimeException e) { throw new IOException("无法创建文件，请检查目录权限和剩余空间", e); }
        }
        @Override public Entry rename(Entry entry, String name) throws IOException {
            try { return read(DocumentsContract.renameDocument(resolver, Uri.parse(entry.id), name)); }
            catch (RuntimeException e) { throw new IOException("文件重命名失败", e); }
        }
        @Override public void delete(Entry entry) throws IOException {
            // A false result from the provider is turned into an exception so callers treat it as
            // a failed delete.
            try { if (!DocumentsContract.deleteDocument(resolver, Uri.parse(entry.id))) throw new IOException("未能删除临时文件"); }
            catch (RuntimeException e) { throw new IOException("未能删除临时文件", e); }
        }
    }
}
