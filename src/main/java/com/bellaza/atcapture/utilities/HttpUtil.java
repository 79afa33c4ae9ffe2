/*
 * Downloads over HTTP, with progress and cancel, and their checks.
 */
package com.bellaza.atcapture.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * HTTP download helpers.
 */
public final class HttpUtil {

    private HttpUtil() {
    }

    /** Receives the percent of a download that is saved in the file. */
    public interface Downloading {
        void downloadingProgress(int percent, Path file);
    }

    /** Thrown when a download is cancelled; the part already saved is deleted. */
    public static class Cancelled extends IOException {
        public Cancelled() {
            super("The download was cancelled.");
        }
    }

    /** @throws IOException Unless the address is https. */
    public static void assertSecureDownload(String url) throws IOException {
        if (url == null || !url.trim().toLowerCase(Locale.ROOT).startsWith("https://")) {
            throw new IOException("Updates are downloaded over https only: " + url);
        }
    }

    /**
     * Saves a GET of {@code url} into {@code dir}, named after the last segment of the URL path.
     * {@code progress} and {@code cancelled} may be null.
     */
    public static Path download(String url, Path dir, Downloading progress, BooleanSupplier cancelled) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("Download failed with HTTP " + code + ": " + url);
        }
        Path name = Paths.get(URI.create(url).getPath()).getFileName();
        Path file = dir.resolve(name == null || name.toString().isEmpty() ? "downloaded_file.exe" : name.toString());
        Files.createDirectories(dir);
        long total = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            int reported = -1;
            while ((read = in.read(buffer)) != -1) {
                if (cancelled != null && cancelled.getAsBoolean()) {
                    out.close();
                    Files.deleteIfExists(file);
                    throw new Cancelled();
                }
                out.write(buffer, 0, read);
                done += read;
                int percent = total > 0 ? (int) (done * 100 / total) : -1;
                if (progress != null && percent > reported) {
                    reported = percent;
                    progress.downloadingProgress(percent, file);
                }
            }
        }
        return file;
    }

    /** @return The length that a HEAD request for the address reports, -1 when there is no answer. */
    public static long contentLength(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            long length = code >= 200 && code < 300 ? connection.getContentLengthLong() : -1;
            connection.disconnect();
            return length;
        } catch (Exception e) {
            return -1;
        }
    }

    /** @return Whether the file's SHA-256 in hex equals the checksum, case ignored. */
    public static boolean matchesChecksum(Path file, String checksum) throws IOException {
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest()).equalsIgnoreCase(checksum.trim());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Deletes the file and throws unless it matches the checksum, if there is one. */
    public static void verifyChecksum(Path file, String checksum) throws IOException {
        if (checksum == null || checksum.isBlank()) {
            return;
        }
        if (!matchesChecksum(file, checksum)) {
            Files.deleteIfExists(file);
            throw new IOException("The download does not match its checksum: " + file.getFileName());
        }
    }
}
