/*
 * Keeps update downloads in one per-user folder and reuses a download that is already complete
 * instead of fetching it again. fetch derives the file path from the last segment of the update's
 * URL path, asks ready whether that file passes the published checksum or matches the
 * server-reported length, and only otherwise deletes it and downloads again. The whole
 * check-and-download runs under one lock. cleanup works on the same folder independently, deleting
 * files by a fixed name marker or by age, and only logs its errors.
 */
package com.bellaza.atcapture.main.manager.updates;

import com.bellaza.atcapture.dao.UpdateResp;
import com.bellaza.atcapture.utilities.HttpUtil;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.SysFileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The place where downloaded update files are kept, so a download fetched earlier can be reused
 * instead of being fetched again.
 * <p>Callers ask {@link #ready} whether the download is already complete (checksum where one is
 * published, otherwise the size reported by the server).
 */
public final class UpdateFiles {

    // Serializes the check-and-download in fetch so two concurrent calls never write into the same file.
    private static final Object LOCK = new Object();

    /** Downloads older than this are removed by {@link #cleanup()}. */
    private static final long KEEP_MS = 30L * 24 * 60 * 60 * 1000;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private UpdateFiles() {
    }


    /** @return The directory for downloaded updates: under LOCALAPPDATA, or the temp folder when that is not set. */
    public static Path dir() {
        // A missing or blank variable switches to the temp-folder location, so the result is never
        // built from an empty base.
        String local = System.getenv("LOCALAPPDATA");
        if (local == null || local.isBlank()) {
            return Paths.get(SysFileUtil.TEMP_FILE_PATH, "updates");
        }
        return Paths.get(local, "ATCapture", "updates");
    }

    /** @return Where the download for this update is stored, named after the last part of its URL path. */
    private static Path target(UpdateResp update) throws IOException {
        // A null update is reported with the same IOException as a missing address, so callers
        // handle a single failure type.
        String url = update == null ? null : update.getUpdaterFileUrl();
        if (url == null || url.isBlank()) {
            throw new IOException("The update has no download address.");
        }
        // Only the URL path counts: getPath drops the query, so a path ending in /a/setup.exe
        // followed by a query string still gives setup.exe. A malformed address throws
        // MalformedURLException, which is an IOException.
        String name = Paths.get(new URL(url.trim()).getPath()).getFileName().toString();
        return dir().resolve(name.isEmpty() ? "downloaded_file.exe" : name);
    }

    /**
     * Checks whether the download already exists as a complete file.
     * <p>Complete means: non-empty and, if a checksum is published, matching it; otherwise its size must equal the length the server reports.
     */
    public static boolean ready(UpdateResp update) {
        try {
            // Every failure here, including a bad address or a failed network request, ends in the
            // catch below and returns false.
            Path file = target(update);
            if (!Files.isRegularFile(file) || Files.size(file) == 0) {
                return false;
            }
            String checksum = update.getChecksum();
            if (checksum != null && !checksum.isBlank()) {
                return HttpUtil.matchesChecksum(file, checksum);
            }

            // No checksum: compare with the length the server reports; no answer counts as not ready.
            long expected = HttpUtil.contentLength(update.getUpdaterFileUrl().trim());
            return expected > 0 && expected == Files.size(file);
        } catch (Exception e) {
            // A failed check counts as not ready, which makes fetch download again.
            return false;
        }
    }

    /**
     * Downloads the update, unless it is already fully on disk.
     * <p>The whole check-and-download runs under {@link #LOCK}, so a concurrent second call returns the file that the first one has just finished
     * instead of writing into it again.
     *
     * @param cancelled Cooperative cancellation.
     * @return The complete, verified file.
     */
    public static Path fetch(UpdateResp update, HttpUtil.Downloading progress, BooleanSupplier cancelled) throws IOException {
        // The lock also covers the download itself, so a second caller waits until the first
        // download has finished and then finds it ready.
        synchronized (LOCK) {
            // Cancellation is checked here only once; later checks depend on HttpUtil.download
            // receiving the same supplier.
            if (cancelled != null && cancelled.getAsBoolean()) {
                throw new HttpUtil.Cancelled();
            }
            Path target = target(update);
            // This runs before the ready check, so a cached file is never returned for an address
            // this check turns down.
            HttpUtil.assertSecureDownload(update.getUpdaterFileUrl());
            if (ready(update)) {
                // Nothing to do; the caller just needs to know the path and that the download is complete.
                if (progress != null) {
                    // Reporting 100 lets a progress display finish even though nothing was
                    // downloaded.
                    progress.downloadingProgress(100, target);
                }
                return target;
            }
            // An incomplete or mismatching file is removed and the download starts over.
            Files.deleteIfExists(target);
            // The returned path comes from HttpUtil.download, not from target, and that is the
            // file that gets verified and returned.
            Path saved = HttpUtil.download(update.getUpdaterFileUrl().trim(), dir(), progress, cancelled);
            HttpUtil.verifyChecksum(saved, update.getChecksum());
            return saved;
        }
    }

    /**
     * Deletes downloads for the current version and downloads older than {@link #KEEP_MS} — best-effort.
     * <p>The current version is recognized by its name pattern.
     */
    public static void cleanup() {
        try {
            File[] files = dir().toFile().listFiles();
            if (files == null) {
                return;
            }
            long now = System.currentTimeMillis();
            for (File f : files) {
                // Directories are skipped. A file goes if its name contains the fixed marker, or
                // if it was last modified more than KEEP_MS ago (30 × 24 × 60 × 60 × 1000 =
                // 2,592,000,000 ms). The result of delete is ignored.
                if (f.isFile() && (f.getName().contains("v2026.12.05.") || (now - f.lastModified()) > KEEP_MS)) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            // Cleanup errors are only logged, so they never reach the caller.
            SweetAlert.log(e);
        }
    }

}
