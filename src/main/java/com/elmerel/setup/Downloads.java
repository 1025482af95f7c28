/*
 * Fetches remote files over HTTPS, accepting only a fixed list of hosts and following redirects by
 * hand. open checks every hop and adds Range and If-Range headers when a resume is asked for.
 * smallJson reads a small bounded body into a string. download writes to a .part file beside the
 * destination and keeps the server ETag in a .etag file so a later call can resume. It checks the
 * byte count and, when one is given, the checksum from Packages.hash, then renames the part file
 * into place, reporting progress through Progress.
 */
package com.elmerel.setup;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class Downloads {
    interface Progress { void update(long read, long total) throws Exception; }

    /**
     * Accepts only https URLs with no user info and no fragment, on the default port or an
     * explicit 443, whose host exactly equals one in the list, so subdomains do not match; a
     * malformed string makes new URI throw instead of returning false.
     */
    static boolean trusted(String value) throws Exception {
        URI uri = new URI(value);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                || uri.getUserInfo() != null || uri.getFragment() != null
                || uri.getPort() != -1 && uri.getPort() != 443) return false;
        return host.equals("api.release-service.example") || host.equals("github.com")
                || host.equals("release-assets.githubusercontent.com")
                || host.equals("objects.githubusercontent.com")
                || host.equals("d.apkpure.net") || host.equals("data.winudf.com");
    }

    static HttpURLConnection open(String target, long offset, String etag) throws Exception {
        // Redirects are followed manually so every hop is checked against the trusted hosts
        for (int i = 0; i < 8; i++) {
            if (!trusted(target)) throw new SecurityException("Untrusted download address");
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 ElmeRelSetup/1.0");
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Range asks for the bytes from offset to the end; with If-Range the server sends the
            // whole file as 200 instead of 206 when the ETag no longer matches.
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
                connection.setRequestProperty("If-Range", etag);
            }
            int code = connection.getResponseCode();
            // Any status other than these five redirects, errors included, is handed back for the
            // caller to judge.
            if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) return connection;
            String next = connection.getHeaderField("Location");
            connection.disconnect();
            if (next == null) throw new IOException("Missing redirect location");
            // A relative Location resolves against the current hop, and the result is checked
            // again at the top of the loop before it is opened.
            target = new URL(new URL(target), next).toExternalForm();
        }
        throw new IOException("Too many redirects");
    }

    static String smallJson(String target) throws Exception {
        HttpURLConnection connection = open(target, 0, "");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Release service HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The 96 KiB limit is tested before each chunk is buffered, so an oversized
                    // body fails without growing the buffer past the limit.
                    if (output.size() + count > 96 * 1024) throw new IOException("Release metadata too large");
                    output.write(buffer, 0, count);
                }
            }
            return output.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    static void checkRange(String value, long offset, long total) throws IOException {
        if (value == null || !value.matches("bytes [0-9]+-[0-9]+/[0-9]+")) {
            throw new IOException("Invalid partial response");
        }
        try {
            // Dropping the "bytes " prefix and splitting on - and / gives start, end and length;
            // e.g. offset 100 with total 1000 must be exactly 100-999/1000.
            String[] parts = value.substring(6).split("[-/]");
            if (Long.parseLong(parts[0]) != offset || Long.parseLong(parts[1]) != total - 1
                    || Long.parseLong(parts[2]) != total) {
                throw new IOException("Download range changed");
            }
        } catch (NumberFormatException exception) { throw new IOException("Invalid download range", exception); }
    }

    static void download(String source, File destination, long expected,
            String checksum, Progress progress) throws Exception {
        // An existing file with the expected length, and a matching hash when a checksum is given,
        // counts as finished; otherwise it is deleted so a fresh download can take its place.
        if (destination.isFile()) {
            if (destination.length() == expected
                    && (checksum.isEmpty() || checksum.equals(Packages.hash(destination)))) {
                progress.update(expected, expected);
                return;
            }
            if (!destination.delete()) throw new IOException("Cannot replace invalid download");
        }
        File partial = new File(destination.getPath() + ".part");
        File validator = new File(destination.getPath() + ".etag");
        String tag = "";
        // The saved tag is read only when the file is under 1024 bytes, and only the bytes that
        // one read call returned are kept.
        if (validator.isFile() && validator.length() < 1024) {
            try (InputStream input = new FileInputStream(validator)) {
                byte[] bytes = new byte[(int) validator.length()];
                int read = input.read(bytes);
                tag = new String(bytes, 0, Math.max(read, 0), StandardCharsets.UTF_8);
            }
        }
        // Resume only when a strong ETag from the earlier attempt is available
        long offset = partial.isFile() && partial.length() < expected
                && tag.startsWith("\"") && tag.endsWith("\"") ? partial.length() : 0;
        HttpURLConnection connection = open(source, offset, tag);
        try {
            int code = connection.getResponseCode();
            long read = offset;
            // A 200 means the server sent the whole file, so the part file is rewritten from byte
            // zero; a 206 is accepted only when a resume was asked for and both its range and its
            // ETag match.
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0;
                read = 0;
            } else if (code == HttpURLConnection.HTTP_PARTIAL && offset > 0) {
                checkRange(connection.getHeaderField("Content-Range"), offset, expected);
                if (!tag.equals(connection.getHeaderField("ETag"))) {
                    throw new IOException("Download validator changed");
                }
            } else {
                throw new IOException("Download HTTP " + code);
            }
            // An unknown length (-1) skips this check; otherwise it must equal the bytes still
            // missing, e.g. expected 1000 and offset 400 need 600.
            long transferred = connection.getContentLengthLong();
            if (transferred >= 0 && transferred != expected - offset) {
                throw new SecurityException("Download size changed");
            }
            // The tag is written before any body bytes arrive, so an interrupted transfer leaves a
            // validator behind; with no ETag the file is empty, and the next call cannot resume
            // because the offset rule needs a quoted tag.
            String newTag = connection.getHeaderField("ETag");
            try (OutputStream output = new FileOutputStream(validator)) {
                output.write((newTag == null ? "" : newTag).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream input = new BufferedInputStream(connection.getInputStream(), 131072);
                 FileOutputStream output = new FileOutputStream(partial, offset > 0)) {
                byte[] buffer = new byte[131072];
                long current = read;
                long last = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Interruption is checked once per chunk and leaves the part and tag files in
                    // place for a later resume.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    current += count;
                    if (current > expected) throw new SecurityException("Download exceeds expected size");
                    output.write(buffer, 0, count);
                    long now = System.nanoTime();
                    // Progress calls are spaced more than 500 ms apart by System.nanoTime, and a
                    // final call after the rename reports the full size.
                    if (now - last > 500_000_000L) {
                        progress.update(current, expected);
                        last = now;
                    }
                }
                // The data is synced to disk before the size check, the checksum and the rename.
                output.getFD().sync();
                read = current;
            }
            if (read != expected) throw new IOException("Incomplete download");
            // On a checksum mismatch both side files are removed, so the next call starts over
            // instead of resuming from bad bytes.
            if (!checksum.isEmpty() && !checksum.equals(Packages.hash(partial))) {
                partial.delete();
                validator.delete();
                throw new SecurityException("Download checksum mismatch");
            }
            if (!partial.renameTo(destination)) throw new IOException("Cannot finalize download");
            validator.delete();
            progress.update(expected, expected);
        } finally {
            connection.disconnect();
        }
    }
}
