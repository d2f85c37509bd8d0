/*
 * Holds static checks and copy helpers for model files reached through shared-storage file: URIs
 * or ohos content URIs. externalDocumentId maps an accepted URI to a document ID, which sharedFile
 * and needsReadPermission build on. requireStoredFile is the final gate for sharedFile and the
 * denied-source fallback, confining a file by canonical path to a model root. readableStream
 * proves a stream yields data without losing its first byte, and copyModel copies to end of stream
 * while honouring thread interruption.
 */
package com.zalrira.watcher3d;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.URI;

final class ModelFileAccess {
    /** 判断是否为 HarmonyOS 上微信存储目录下附件的 content URI。 */
    static boolean isHarmonyWechatAttachment(String value) {
        if (value == null) return false;
        try {
            URI uri = URI.create(value);
            String path = uri.getPath();
            // Scheme and raw authority must match exactly. A value URI.create cannot parse, such
            // as one containing a space, yields false through the catch.
            return "content".equals(uri.getScheme())
                    && "ohos".equals(uri.getRawAuthority())
                    && path != null
                    && path.startsWith("/com.tencent.wechat/data/storage/");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /** 判断候选文档是否位于文档树内（不含树根本身）；以 ':' 结尾的树根直接拼接子路径。 */
    static boolean isDocumentInTree(String treeDocumentId, String candidateDocumentId) {
        // A null or empty tree, a null candidate, or the tree itself never counts as inside.
        if (treeDocumentId == null || treeDocumentId.isEmpty() || candidateDocumentId == null
                || treeDocumentId.equals(candidateDocumentId)) return false;
        // Tree "primary:" gives prefix "primary:", matching "primary:Download/a.stl". Tree
        // "primary:Download" gives "primary:Download/", so "primary:Downloads/a.stl" is rejected.
        String prefix = treeDocumentId + (treeDocumentId.endsWith(":") ? "" : "/");
        return candidateDocumentId.startsWith(prefix);
    }

    static File sharedFile(File modelRoot, String modelUri) throws IOException {
        String documentId = externalDocumentId(modelUri);
        if (documentId == null) throw new FileNotFoundException("Not a shared model");
        // substring(8) drops the length of "primary:", so "primary:Download/a.stl" resolves to
        // modelRoot/Download/a.stl.
        return requireStoredFile(modelRoot, new File(modelRoot, documentId.substring(8)));
    }

    static boolean needsReadPermission(String modelUri, Throwable failure) {
        // True only when externalDocumentId accepts the URI and the failure chain shows denied
        // access.
        return externalDocumentId(modelUri) != null && isAccessDenied(failure);
    }

    private static boolean isAccessDenied(Throwable failure) {
        // Walks the whole cause chain; a SecurityException or a message containing EACCES or
        // "Permission denied" at any depth counts.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof SecurityException) return true;
            String message = cause.getMessage();
            if (message != null && (message.contains("EACCES")
                    || message.contains("Permission denied"))) return true;
        }
        return false;
    }

    /**
     * 来源是被拒绝读取的微信附件且与请求的来源一致时，接受 fileUri 指向的存储目录内副本；
     * 副本仍经 requireStoredFile 复核存储边界。
     */
    static File importedCopyForDeniedSource(File modelRoot, String persistedUri,
            String requestedUri, String fileUri, Throwable failure) {
        // All four conditions must hold, and the persisted and requested URIs must be identical
        // strings.
        if (!isHarmonyWechatAttachment(persistedUri) || !persistedUri.equals(requestedUri)
                || !isAccessDenied(failure) || fileUri == null) return null;
        try {
            URI file = URI.create(fileUri);
            if (!"file".equals(file.getScheme()) || file.getRawAuthority() != null) return null;
            return requireStoredFile(modelRoot, new File(file));
        } catch (IOException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /** 预读一个字节确认内容可读，返回的流仍从首字节开始。 */
    static InputStream readableStream(InputStream input) throws IOException {
        if (input == null) throw new IOException("No model content");
        try {
            // A read failure or an immediately empty stream surfaces here instead of partway
            // through a copy.
            int firstByte = input.read();
            if (firstByte < 0) throw new IOException("Empty model");
            // The consumed byte is placed back in front: content "abc" reads as "a" and then "bc".
            return new SequenceInputStream(
                    new ByteArrayInputStream(new byte[]{(byte) firstByte}), input);
        } catch (IOException | RuntimeException failure) {
            // The caller never receives the stream on failure, so it is closed here, with any
            // close error attached as suppressed.
            try {
                input.close();
            } catch (IOException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    static void copyModel(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        long copied = 0;
        // Checks interruption before each read, and again at end of stream, so a cancel during the
        // last read still throws.
        while (!Thread.currentThread().isInterrupted()) {
            int read = input.read(buffer);
            if (read == -1) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Model copy cancelled");
                // A source with zero bytes is an error, not an empty model.
                if (copied == 0) throw new IOException("Empty model");
                return;
            }
            output.write(buffer, 0, read);
            copied += read;
        }
        // Reached when interrupted between reads; whatever was already written stays in output for
        // the caller to handle.
        throw new InterruptedIOException("Model copy cancelled");
    }

    /**
     * 把外部存储的 file: URI 或 HarmonyOS 文档 content URI 转为文档 ID。带 query、fragment、
     * 空段、控制字符、反斜杠或 . / .. 的路径一律拒绝。
     */
    static String externalDocumentId(String value) {
        if (value == null) return null;
        try {
            URI uri = URI.create(value);
            String path = uri.getPath();
            if (path == null || uri.getRawQuery() != null || uri.getRawFragment() != null) return null;

            String rootPath = null;
            String documentPrefix;
            // A file URI needs no authority and one of three prefixes, taking the first that
            // matches; a content URI needs the ohos authority and the currentUser documents path.
            if ("file".equals(uri.getScheme()) && uri.getRawAuthority() == null) {
                for (String candidate : new String[]{"/sdcard/", "/storage/emulated/0/",
                        "/storage/self/primary/"}) {
                    if (path.startsWith(candidate)) {
                        rootPath = candidate;
                        break;
                    }
                }
                if (rootPath == null) return null;
                documentPrefix = "primary:";
            } else if ("content".equals(uri.getScheme()) && "ohos".equals(uri.getRawAuthority())
                    && path.startsWith("/docs/storage/Users/currentUser/")) {
                rootPath = "/docs/storage/Users/currentUser/";
                documentPrefix = "primary:MyHarmonyOSDevice/";
            } else {
                return null;
            }

            String relative = path.substring(rootPath.length());
            // Limit -1 keeps trailing empty strings, so a trailing slash, a double slash, or a
            // bare root with an empty relative part is rejected.
            for (String segment : relative.split("/", -1)) {
                if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                        || segment.indexOf('\\') >= 0) return null;
                for (int i = 0; i < segment.length(); ++i)
                    if (Character.isISOControl(segment.charAt(i))) return null;
            }
            return documentPrefix + relative;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** 禁止符号链接/重写使合法根下的相对路径逃逸。 */
    static File requireStoredFile(File modelRoot, File file) throws IOException {
        // Both sides are canonical, so a symlink pointing out of the root fails the prefix test.
        // The root itself fails isFile, and zero-length files are refused.
        File root = modelRoot.getCanonicalFile();
        File canonicalFile = file.getCanonicalFile();
        if (!canonicalFile.getPath().startsWith(root.getPath() + File.separator)
                || !canonicalFile.isFile()
                || canonicalFile.length() == 0)
            throw new FileNotFoundException("Model unavailable");
        return canonicalFile;
    }
}
