/*
 * Folders that the program keeps its files in.
 */
package com.bellaza.atcapture.utilities;

import java.nio.file.Paths;

/**
 * File-system locations of the program.
 */
public final class SysFileUtil {

    private SysFileUtil() {
    }

    /** The program's folder in the temp directory, the same one that {@link Diagnostics#errorLog()} falls back to. */
    public static final String TEMP_FILE_PATH = Paths.get(System.getProperty("java.io.tmpdir"), "ATCapture").toString();
}
