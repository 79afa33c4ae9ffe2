/*
 * Chooses between hardware H.264 encoders and libx264 for recordings and exports, and builds their
 * ffmpeg encoder arguments. Detection runs once, on a daemon thread. It test-encodes each
 * candidate in ORDER with the bundled ffmpeg and keeps the first that exits with status 0, or
 * "none". The result goes into the detected field and into preferences under a version prefix, so
 * later runs skip the test. forRecording never waits and falls back to software while detection is
 * pending, while forExport polls for up to 30 seconds. All state is static and volatile. Once
 * failed is called, every later request in the process gets software.
 */
package com.bellaza.atcapture.main.recorder.recorder;

import com.bellaza.atcapture.main.recorder.converter.Ffmpeg;
import com.bellaza.atcapture.utilities.AppConfig;
import com.bellaza.atcapture.utilities.Policy;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.Pref;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Picks a hardware H.264 encoder, if the GPU offers one and a tiny test
 * encode of it with the bundled ffmpeg actually succeeds.
 * <p>The check runs in the background and its result is cached per application version.
 * A recording uses only the answer that is already available; while the check is still
 * running, it records in software.
 */
public final class HardwareEncoder {

    /** User preference key for hardware encoding. */
    public static final String PREF = "_at_rec_hw_encoding";

    /** Preference key of the cached detection result, prefixed with the application version. */
    private static final String CACHE = "_at_rec_hw_encoder";

    /** Encoders tried in this order. */
    private static final String[] ORDER = {"h264_nvenc", "h264_qsv", "h264_amf"};

    /** The discovered codec, {@code "none"} when the test was carried out and found nothing. */
    private static volatile String detected;

    /** A hardware encoder failed in this run, so software encoding is used from now on. */
    private static volatile boolean failedThisRun;

    /** Which option the most recent recording actually used. */
    private static volatile String lastUsed = "x264";

    /**
     * True while the detection thread runs. checkInBackground reads it so it does not start a
     * second thread, and forExport reads it to stop waiting once the thread has finished.
     */
    private static volatile boolean checking;

    private HardwareEncoder() {
    }


    /** Does the user want and the configuration and policy allow hardware encoding. */
    public static boolean allowed() {
        // All three conditions must hold. The preference defaults to true, and the configuration
        // blocks hardware only for the exact value "off".
        return Pref.prefs.getBoolean(PREF, true)
                && !"off".equals(AppConfig.hardwareEncoding())
                && !Policy.flag("DisableHardwareEncoding");
    }

    /** Whether configuration and policy allow hardware encoding, ignoring the user preference. */
    public static boolean allowedByOthers() {
        // The same test as allowed without the user preference.
        return !"off".equals(AppConfig.hardwareEncoding())
                && !Policy.flag("DisableHardwareEncoding");
    }

    /**
     * @return The hardware codec for the next recording, or {@code null} for software. If the
     * detection has not finished yet, it is started in the background and {@code null} is returned.
     */
    public static String forRecording() {
        // Nothing in this class sets failedThisRun back to false, so after one failure this stays
        // on software for the rest of the process.
        if (!allowed() || failedThisRun) {
            return null;
        }
        String known = known();
        if (known == null) {
            // This recording uses software, but starting detection now lets a later recording use
            // its result.
            checkInBackground();
            return null;
        }
        // "none" becomes null, so callers see only real codec names or null.
        return "none".equals(known) ? null : known;
    }

    /**
     * @return The codec for an export, or {@code null} for software — waits up to about 30 seconds
     * for a running detection to finish. */
    public static String forExport() {
        if (!allowed() || failedThisRun) {
            return null;
        }
        if (known() == null) {
            checkInBackground();
            int tries = 0;
            // 300 tries × 100 ms gives at most 30 s. The loop ends early when a result appears or
            // checking turns false. checking is also false at once when detection could not start
            // because ffmpeg is missing.
            while (tries < 300 && known() == null && checking) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt stops the wait and chooses software.
                    return null;
                }
                tries++;
            }
        }
        String known = known();
        // After a timeout the result can still be unknown, which also means software.
        return known == null || "none".equals(known) ? null : known;
    }

    /** What was used most recently. */
    public static String lastUsed() {
        return lastUsed;
    }

    /** Records which encoder a recording used. */
    static void used(String codec) {
        // Stores the vendor label, not the codec: used(null) stores "x264".
        lastUsed = label(codec);
    }

    static void failed(String codec, String why) {
        // Only this process is affected. The cached detection result is left as it is, so the next
        // start tries hardware again.
        failedThisRun = true;
        SweetAlert.log(new Exception("Hardware encoder " + codec + " failed, recording with x264: " + why));
    }

    /** The vendor name for a codec name; {@code null} means x264. */
    public static String label(String codec) {
        // Matching is by substring. A name that matches nothing is returned unchanged, for example
        // "libx264" stays "libx264".
        if (codec == null) {
            return "x264";
        }
        if (codec.contains("nvenc")) {
            return "nvidia";
        }
        if (codec.contains("qsv")) {
            return "intel";
        }
        if (codec.contains("amf")) {
            return "amd";
        }
        return codec;
    }

    /** The detected vendor, {@code "none"}, or {@code null} if detection has not finished. */
    public static String found() {
        String known = known();
        // Three outcomes: null while pending, "none" when nothing worked, or the vendor label of
        // the detected codec.
        return known == null ? null : "none".equals(known) ? "none" : label(known);
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Discovery
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * The detection result, from memory or from the cache if it was stored by this version. Otherwise {@code null}, meaning "not run or not done".
     * <p>{@code "none"} is a valid result and is distinguished from not knowing.
     */
    private static String known() {
        // The in-memory value avoids a preferences read on every call.
        if (detected != null) {
            return detected;
        }
        // The empty default never starts with the marker, so a missing entry leaves the result
        // unknown.
        String stored = Pref.prefs.get(CACHE, "");
        String marker = "2026.12.05|";
        // Only a value written with exactly this prefix is accepted. A value with any other prefix
        // is ignored, which makes detection run again and overwrite it.
        if (stored.startsWith(marker)) {
            // Everything after the prefix is the result, for example "h264_qsv" or "none".
            detected = stored.substring(marker.length());
        }
        return detected;
    }

    /** Detects a working encoder in the background — at most one check at a time, and only if ffmpeg is available. */
    public static void checkInBackground() {
        // Returns without starting when a check is running, a result is known, or ffmpeg is
        // missing. In the last case the result stays unknown.
        if (checking || known() != null || !Ffmpeg.isAvailable()) {
            return;
        }
        // Set before the thread starts, so a second call right after this one already sees it.
        checking = true;
        Thread thread = new Thread(() -> {
            try {
                String found = "none";
                // The first encoder in ORDER that works wins, and the rest are not tried.
                for (String codec : ORDER) {
                    if (works(codec)) {
                        found = codec;
                        break;
                    }
                }
                detected = found;
                // The same prefix that known() checks for, so the next start reuses this result.
                Pref.prefs.put(CACHE, "2026.12.05|" + found);
            } finally {
                // Cleared in finally, so an exception inside the thread cannot leave checking
                // stuck at true and block later checks.
                checking = false;
            }
        }, "atc-hw-encoder-check");
        // A daemon thread does not keep the JVM alive while the test encode is running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Carries out a very small test encoding with precisely this encoder into the null muxer — the exit status is the answer.
     *
     * @return Whether this encoder encoded ten frames successfully within 15 seconds.
     */
    private static boolean works(String codec) {
        try {
            // The input is a generated black 1280x720 source at 30 fps, of which 10 frames are
            // encoded. The null muxer discards them, so no file is written.
            Process process = new ProcessBuilder(
                    Ffmpeg.binary(),
                    "-hide_banner", "-loglevel", "error",
                    "-f", "lavfi", "-i", "color=c=black:s=1280x720:r=30",
                    "-frames:v", "10",
                    "-vf", "format=nv12",
                    "-c:v", codec,
                    "-f", "null", "-")
                    .redirectErrorStream(true)
                    // The output is discarded, so no full pipe blocks the process, and the
                    // 15-second wait begins as soon as it starts.
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                // A process that does not finish in time is killed and counts as not working.
                process.destroyForcibly();
                return false;
            }
            return process.exitValue() == 0;
        } catch (Exception e) {
            // Failure to start the binary, or any other exception, counts as not working.
            return false;
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Command Line
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Export arguments for a hardware codec, or {@code null} if the codec is not a known hardware encoder.
     * <p>The quality values differ between software and hardware encoders — this is the place of adjustment.
     */
    public static List<String> exportArgs(String codec, int crf, int fps) {
        // A cap of 0 means no cap.
        return exportArgs(codec, crf, fps, 0);
    }

    /**
     * Like {@link #exportArgs(String, int, int)},
     * but with the bitrate capped at {@code maxKbps} when this is greater than 0.
     */
    public static List<String> exportArgs(String codec, int crf, int fps, int maxKbps) {
        boolean capped = maxKbps > 0;
        String cap = maxKbps + "k";
        List<String> args = new ArrayList<>();
        // Keyframe every two seconds.
        String gop = String.valueOf(fps * 2);
        // The codec must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (codec) {
            case "h264_nvenc" -> {
                if (capped) {
                    // Quality-based VBR with a maximum rate.
                    args.addAll(List.of("-c:v", "h264_nvenc", "-preset", "p5",
                            "-rc", "vbr", "-cq", String.valueOf(crf + 3), "-b:v", "0",
                            "-maxrate", cap, "-bufsize", maxKbps * 2 + "k",
                            "-g", gop, "-pix_fmt", "yuv420p"));
                } else {
                    // Uncapped, the quality target cq = crf + 3 governs the rate, since -b:v 0
                    // sets no target bitrate.
                    args.addAll(List.of("-c:v", "h264_nvenc", "-preset", "p5",
                            "-rc", "vbr", "-cq", String.valueOf(crf + 3), "-b:v", "0",
                            "-g", gop, "-pix_fmt", "yuv420p"));
                }
            }
            case "h264_qsv" -> {
                if (capped) {
                    // Target bitrate at three quarters of the cap; look-ahead is off in both modes.
                    args.addAll(List.of("-c:v", "h264_qsv", "-preset", "medium",
                            "-b:v", maxKbps * 3 / 4 + "k", "-maxrate", cap,
                            "-bufsize", maxKbps * 2 + "k", "-look_ahead", "0",
                            "-g", gop, "-pix_fmt", "nv12"));
                } else {
                    // Uncapped, quality is set through global_quality = crf + 4, for example 27
                    // for crf 23.
                    args.addAll(List.of("-c:v", "h264_qsv", "-preset", "medium",
                            "-global_quality", String.valueOf(crf + 4),
                            "-look_ahead", "0",
                            "-g", gop, "-pix_fmt", "nv12"));
                }
            }
            case "h264_amf" -> {
                if (capped) {
                    // Peak-constrained VBR, target bitrate at three quarters of the cap.
                    args.addAll(List.of("-c:v", "h264_amf", "-quality", "balanced",
                            "-rc", "vbr_peak", "-b:v", maxKbps * 3 / 4 + "k", "-maxrate", cap,
                            "-bufsize", maxKbps * 2 + "k",
                            "-g", gop, "-pix_fmt", "nv12"));
                } else {
                    args.addAll(List.of("-c:v", "h264_amf", "-quality", "balanced",
                            "-rc", "cqp", "-qp_i", String.valueOf(crf + 2),
                            "-qp_p", String.valueOf(crf + 4),
                            "-g", gop, "-pix_fmt", "nv12"));
                }
            }
            // Any other name, libx264 included, gives null, and callers must then build software
            // arguments themselves.
            default -> {
                return null;
            }
        }
        return args;
    }

    /** Encoder parameters for the recording path. */
    static List<String> args(String codec, RecordingQuality quality) {
        // Unlike exportArgs, there is no pixel format, no bitrate cap, and faster presets (p4,
        // veryfast, speed). The crf offsets are the same.
        List<String> args = new ArrayList<>();
        // Keyframe interval of two seconds, for example 60 frames at 30 fps.
        String gop = String.valueOf(quality.fps * 2);
        switch (codec) {
            case "h264_nvenc" -> args.addAll(List.of("-c:v", "h264_nvenc", "-preset", "p4",
                    "-rc", "vbr", "-cq", String.valueOf(quality.crf + 3), "-b:v", "0", "-g", gop));
            case "h264_qsv" -> args.addAll(List.of("-c:v", "h264_qsv", "-preset", "veryfast",
                    "-global_quality", String.valueOf(quality.crf + 4), "-look_ahead", "0", "-g", gop));
            case "h264_amf" -> args.addAll(List.of("-c:v", "h264_amf", "-quality", "speed",
                    "-rc", "cqp", "-qp_i", String.valueOf(quality.crf + 2),
                    "-qp_p", String.valueOf(quality.crf + 4), "-g", gop));
            // Any name that is not one of the three hardware codecs gets libx264 with the
            // quality's own preset and its crf unchanged.
            default -> args.addAll(List.of("-c:v", "libx264", "-preset", quality.preset,
                    "-crf", String.valueOf(quality.crf), "-g", gop));
        }
        return args;
    }
}
