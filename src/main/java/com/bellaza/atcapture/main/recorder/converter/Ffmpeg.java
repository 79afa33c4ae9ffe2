/*
 * The ffmpeg that the recorder runs, and whether it runs at all.
 */
package com.bellaza.atcapture.main.recorder.converter;

import java.util.concurrent.TimeUnit;

/**
 * The ffmpeg binary.
 */
public final class Ffmpeg {

    private Ffmpeg() {
    }

    /** Whether the binary runs; {@code null} until first asked. */
    private static volatile Boolean available;

    /** @return The ffmpeg to run: the property {@code atcapture.ffmpeg}, else {@code ffmpeg} on the PATH. */
    public static String binary() {
        return System.getProperty("atcapture.ffmpeg", "ffmpeg");
    }

    /** @return Whether {@code ffmpeg -version} exits with 0; found on the first call. */
    public static boolean isAvailable() {
        if (available == null) {
            try {
                Process process = new ProcessBuilder(binary(), "-version").redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                available = process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0;
            } catch (Exception e) {
                available = false;
            }
        }
        return available;
    }
}
