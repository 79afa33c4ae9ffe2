/*
 * The queue of recordings waiting to be uploaded: one file each in the queue's folder.
 */
package com.bellaza.atcapture.main.manager.uploads;

import com.bellaza.atcapture.utilities.SysFileUtil;

import java.io.File;
import java.nio.file.Paths;

/**
 * Uploads that wait.
 */
public final class UploadQueue {

    private UploadQueue() {
    }

    /** @return How many files wait in the queue's folder: under LOCALAPPDATA, or the temp folder when that is not set. */
    public static int pendingCount() {
        String local = System.getenv("LOCALAPPDATA");
        File dir = local == null || local.isBlank()
                ? Paths.get(SysFileUtil.TEMP_FILE_PATH, "uploads").toFile()
                : Paths.get(local, "ATCapture", "uploads").toFile();
        File[] files = dir.listFiles(File::isFile);
        return files == null ? 0 : files.length;
    }
}
