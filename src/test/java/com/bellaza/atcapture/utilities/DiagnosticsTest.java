/*
 * Runs Diagnostics through export, record, install and summary in a fixed order, since recorded
 * errors stay in the JVM from one test to the next. The first test points user.docs at a temp
 * folder, exports twice and checks masking of secrets. The second fills the error log to force
 * rotation and checks the uncaught-exception path. The third checks the summary lines with and
 * without a saved sign-in.
 */
package com.bellaza.atcapture.utilities;

import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.utilities.constants.Pref;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The order matters: the first export expects no errors yet, and the second test's record calls
 * add to the same error history.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiagnosticsTest {

    /**
     * A missing entry makes getEntry return null and getInputStream then throws, so the test fails
     * with an exception, not an assertion.
     */
    private static String text(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes());
    }

    private static String line(String key, String value) {
        // Pads the key and its colon to 18 characters, then adds a space, the value and the line
        // separator; "Plan:" gets 13 spaces, then " Team".
        return String.format("%-18s %s%n", key + ":", value);
    }

    @Test
    @Order(1)
    void exportBundlesSummaryRedactedErrorsAndNewestLogs(@TempDir Path dir) throws Exception {
        // Diagnostics takes its logs folder from this property, so the log written below is the
        // one that gets exported.
        System.setProperty("user.docs", dir.toString());
        Path logs = Files.createDirectories(dir.resolve("ATCapture/LOGS/2026"));
        Files.writeString(logs.resolve("session.log"), "Authorization: Bearer abcdef0123456789\n");

        try (ZipFile zip = new ZipFile(Diagnostics.export(dir.resolve("first.zip").toFile()))) {
            assertEquals("No errors recorded since ATCapture started.\n", text(zip, "recent-errors.txt"));
            assertTrue(text(zip, "summary.txt").startsWith("ATCapture:"));
            assertEquals("Authorization: Bearer [hidden]\n", text(zip, "logs/session.log"));
        }
        // The password inside the message must be masked both in recent-errors.txt and in the
        // exported copy of errors.log.
        Diagnostics.record(new IllegalStateException("login {\"password\": \"hunter22\"}"));
        try (ZipFile zip = new ZipFile(Diagnostics.export(dir.resolve("second.zip").toFile()))) {
            assertTrue(text(zip, "recent-errors.txt").contains("IllegalStateException: login {\"password\": \"[hidden]\"}"));
            assertFalse(text(zip, "logs/errors.log").contains("hunter22"));
        }
    }

    @Test
    @Order(2)
    void recordKeepsTheTrailInstallsTheHandlerAndRotates() throws Exception {
        Path log = Diagnostics.errorLog();
        // One byte over a million; record(null) must leave the file alone, while the next real
        // error moves it to errors.old.log.
        Files.writeString(log, "x".repeat(1_000_001));
        Diagnostics.record(null);
        assertEquals(1_000_001, Files.size(log));

        SweetAlert.log(new Exception("logged by SweetAlert"));
        assertTrue(Files.readString(log.resolveSibling("errors.old.log")).startsWith("xxx"));
        assertTrue(Files.readString(log).contains("java.lang.Exception: logged by SweetAlert"));

        // join also waits for the handler, which runs on the dying thread before it ends, so the
        // log is complete when read.
        Diagnostics.install();
        Thread thread = new Thread(() -> { throw new IllegalArgumentException(); }, "worker-7");
        thread.start();
        thread.join();
        assertTrue(Files.readString(log).contains("Uncaught on worker-7"));
    }

    @Test
    @Order(3)
    void summaryDescribesSessionUploadsAndPolicy() throws Exception {
        // With no sign-in saved and no policy key, Plan reads unknown and Policy reads not
        // managed.
        String signedOut = Diagnostics.summary();
        assertTrue(signedOut.contains(line("Plan", "unknown")) && signedOut.contains(line("Policy", "not managed")));

        Pref.prefs.put(SignInManager.PREF, "{\"email\":\"ann@example.com\",\"clientId\":\"w5\",\"plan\":\"Team\"}");
        // One file in the uploads temp folder counts as one upload waiting.
        Path waiting = Files.createDirectories(Paths.get(SysFileUtil.TEMP_FILE_PATH, "uploads")).resolve("waiting.mp4");
        Files.writeString(waiting, "v");
        try {
            // The five lines must appear together and in this order.
            assertTrue(Diagnostics.summary().contains(line("Signed in", "ann@example.com") + line("Workspace", "w5")
                    + line("Plan", "Team") + line("Plan limits", "(not loaded)") + line("Uploads waiting", "1")));
        } finally {
            // Clears the sign-in and the file even on failure, so later tests see a signed-out
            // state and an empty queue.
            Pref.prefs.remove(SignInManager.PREF);
            Files.delete(waiting);
        }
    }
}
