/*
 * Stores JSON quote payloads as files under a quote-payloads folder in a cache root, and hands
 * back the file name as the reference that read accepts. write encodes to strict UTF-8 in a .part
 * file and syncs it to disk, then renames it to .json, so read only ever sees finished files. Each
 * write first deletes .json and .part files older than seven days. Both directions enforce a 16
 * MiB limit, and every operation checks again that the folder is a real directory at its canonical
 * path.
 */
package com.zalrira.watcher3d;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Pattern;

final class QuotePayloadStore {
    static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Seven days, which is 604,800,000 ms.
     */
    private static final long MAX_AGE_MS = 7L * 24L * 60L * 60_000L;
    private static final Pattern REFERENCE = Pattern.compile("[0-9a-f]{32}\\.json");
    /**
     * Wider than REFERENCE so that cleanup also removes .part files left by writes that did not
     * finish. Only .json names can be read.
     */
    private static final Pattern OWNED_FILE = Pattern.compile("[0-9a-f]{32}\\.(json|part)");

    private final File directory;

    QuotePayloadStore(File cacheRoot) throws IOException {
        if (cacheRoot == null) {
            throw new IOException("Missing quote cache root");
        }
        File root = cacheRoot.getCanonicalFile();
        if (!root.isDirectory()) {
            throw new IOException("Quote cache root is unavailable");
        }
        directory = new File(root, "quote-payloads");
        // isDirectory is checked again after a failed mkdir, which covers the case where another
        // process created the folder in between.
        if (!directory.isDirectory() && !directory.mkdir() && !directory.isDirectory()) {
            throw new IOException("Cannot create quote cache directory");
        }
        checkDirectory();
    }

    String write(String json) throws IOException {
        if (json == null) {
            throw new IOException("Missing quote payload");
        }
        checkDirectory();
        cleanExpired();
        // A UUID without dashes is 32 lowercase hex characters, which matches REFERENCE.
        String name = UUID.randomUUID().toString().replace("-", "");
        File temporary = new File(directory, name + ".part");
        File file = new File(directory, name + ".json");
        if (file.exists() || !temporary.createNewFile()) {
            throw new IOException("Quote cache name collision");
        }
        boolean published = false;
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                // The encoder is set to REPORT, so a malformed string, such as one with an
                // unpaired surrogate, throws instead of being silently replaced.
                try (OutputStreamWriter writer = new OutputStreamWriter(
                        new LimitedOutput(output),
                        StandardCharsets.UTF_8.newEncoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT))) {
                    writer.write(json);
                    writer.flush();
                    // Flushing the writer pushes its buffered bytes through LimitedOutput. The
                    // sync then puts them on disk before the rename makes the file visible.
                    output.getFD().sync();
                }
            }
            if (file.exists() || !temporary.renameTo(file)) {
                throw new IOException("Cannot publish quote payload");
            }
            published = true;
            return file.getName();
        } finally {
            // Removes the partial file on any failure. If that removal fails, the IOException
            // thrown here replaces any exception already in flight.
            if (!published && temporary.exists() && !temporary.delete()) {
                throw new IOException("Cannot remove incomplete quote payload");
            }
        }
    }

    String read(String name) throws IOException {
        if (name == null || !REFERENCE.matcher(name).matches()) {
            throw new IOException("Invalid quote payload reference");
        }
        checkDirectory();
        File requested = new File(directory, name);
        File file = requested.getCanonicalFile();
        // The name cannot hold a path separator, so if the canonical path differs from the
        // requested one, the file was reached through a link and is rejected.
        if (!requested.equals(file) || !file.isFile()) {
            throw new IOException("Quote payload is unavailable");
        }
        if (file.length() > MAX_BYTES) {
            throw new IOException("Quote payload exceeds 16 MiB");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) Math.min(file.length(), 8192L));
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // The limit is checked while reading as well, because the file may grow after its
            // length was checked.
            for (int count; (count = input.read(buffer)) != -1; ) {
                if (count > MAX_BYTES - bytes.size()) {
                    throw new IOException("Quote payload exceeds 16 MiB");
                }
                bytes.write(buffer, 0, count);
            }
        }
        // Invalid UTF-8 throws a CharacterCodingException, which is an IOException, and is not
        // replaced with substitute characters.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString();
    }

    private void checkDirectory() throws IOException {
        // The directory's path must equal its canonical path, so a folder that has been swapped
        // for a symbolic link is rejected.
        if (!directory.isDirectory() || !directory.equals(directory.getCanonicalFile())) {
            throw new IOException("Quote cache directory is unavailable");
        }
    }

    private void cleanExpired() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long threshold = System.currentTimeMillis() - MAX_AGE_MS;
        for (File file : files) {
            if (OWNED_FILE.matcher(file.getName()).matches()
                    && file.isFile()
                    && file.lastModified() > 0L
                    && file.lastModified() < threshold) {
                file.delete();
            }
        }
    }

    /**
     * Counts the encoded bytes on their way to the file and throws before any write that would
     * take the total past MAX_BYTES.
     */
    private static final class LimitedOutput extends OutputStream {
        private final OutputStream output;
        private int count;

        LimitedOutput(OutputStream output) {
            this.output = output;
        }

        @Override
        public void write(int value) throws IOException {
            if (count == MAX_BYTES) {
                throw new IOException("Quote payload exceeds 16 MiB");
            }
            output.write(value);
            count++;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            if (length > MAX_BYTES - count) {
                throw new IOException("Quote payload exceeds 16 MiB");
            }
            output.write(buffer, offset, length);
            count += length;
        }

        @Override
        public void flush() throws IOException {
            output.flush();
        }

        @Override
        public void close() throws IOException {
            output.close();
        }
    }
}
