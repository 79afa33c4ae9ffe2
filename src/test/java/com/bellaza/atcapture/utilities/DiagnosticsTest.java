package com.bellaza.atcapture.utilities;

import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.utilities.constants.Pref;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiagnosticsTest {

    private static Map<String, String> unzip(File file) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    @Order(1)
    void exportBundlesSummaryRedactedErrorsAndNewestLogs(@TempDir Path dir) throws Exception {
        Files.deleteIfExists(Diagnostics.errorLog());
        System.setProperty("user.docs", dir.toString());
        Path logs = Files.createDirectories(dir.resolve("ATCapture/LOGS/2026"));
        Files.writeString(logs.resolve("session.log"), "Authorization: Bearer abcdef0123456789\n");

        Map<String, String> first = unzip(Diagnostics.export(dir.resolve("first.zip").toFile()));
        assertEquals("No errors recorded since ATCapture started.\n", first.get("recent-errors.txt"));
        assertTrue(first.get("summary.txt").startsWith("ATCapture:"));
        assertEquals("Authorization: Bearer [hidden]\n", first.get("logs/session.log"));

        Diagnostics.record(new IllegalStateException("login {\"password\": \"hunter22\"}"));
        Map<String, String> second = unzip(Diagnostics.export(dir.resolve("second.zip").toFile()));
        assertTrue(second.get("recent-errors.txt").contains("IllegalStateException: login {\"password\": \"[hidden]\"}"));
        assertFalse(second.get("logs/errors.log").contains("hunter22"));
    }

    @Test
    @Order(2)
    void recordKeepsTheTrailInstallsTheHandlerAndRotates() throws Exception {
        Path log = Diagnostics.errorLog();
        Files.createDirectories(log.getParent());
        Files.writeString(log, "x".repeat(1_000_001));

        Diagnostics.record(null);
        assertEquals(1_000_001, Files.size(log));

        SweetAlert.log(new Exception("logged by SweetAlert"));
        assertTrue(Files.readString(log.resolveSibling("errors.old.log")).startsWith("xxx"));
        String text = Files.readString(log);
        assertTrue(text.startsWith("V2026.12.05  "));
        assertTrue(text.contains("java.lang.Exception: logged by SweetAlert"));

        Diagnostics.install();
        Thread thread = new Thread(() -> { throw new IllegalArgumentException("thrown off the rails"); }, "worker-7");
        thread.start();
        thread.join();
        assertTrue(Files.readString(log).contains("Uncaught on worker-7"));
    }

    @Test
    @Order(3)
    void summaryDescribesSessionUploadsAndPolicy() throws Exception {
        String signedOut = Diagnostics.summary();
        assertTrue(signedOut.contains(String.format("%-18s %s%n", "Signed in:", "no")), signedOut);
        assertTrue(signedOut.contains(String.format("%-18s %s%n", "Plan:", "unknown")));
        assertTrue(signedOut.contains(String.format("%-18s %s%n", "Policy:", "not managed")));
        assertTrue(signedOut.contains(String.format("%-18s %s%n", "Theme:", "?")));

        Pref.prefs.put(SignInManager.PREF, "{\"id\":\"u1\",\"email\":\"ann@example.com\",\"clientId\":\"w5\",\"plan\":\"Team\"}");
        Path uploads = Files.createDirectories(Paths.get(SysFileUtil.TEMP_FILE_PATH, "uploads"));
        Files.writeString(uploads.resolve("waiting.mp4"), "v");
        try {
            String signedIn = Diagnostics.summary();
            assertTrue(signedIn.contains(String.format("%-18s %s%n", "Signed in:", "ann@example.com")));
            assertTrue(signedIn.contains(String.format("%-18s %s%n", "Workspace:", "w5")));
            assertTrue(signedIn.contains(String.format("%-18s %s%n", "Plan:", "Team")));
            assertTrue(signedIn.contains(String.format("%-18s %s%n", "Uploads waiting:", "1")));
        } finally {
            Pref.prefs.remove(SignInManager.PREF);
            Files.delete(uploads.resolve("waiting.mp4"));
        }
    }
}
