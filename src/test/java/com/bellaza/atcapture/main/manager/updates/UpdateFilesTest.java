/*
 * Tests that UpdateFiles.fetch saves an update's installer into UpdateFiles.dir() from the test
 * server, checks it against the published SHA-256, reuses a finished copy, and refuses insecure,
 * missing, mismatching and cancelled downloads; it also tests that cleanup keeps only later
 * installers. serve() runs first: it starts the server and writes the same bytes under four names
 * in the folder that the URLs under API.BASE_URL + "files/" are served from.
 */
package com.bellaza.atcapture.main.manager.updates;

import com.bellaza.atcapture.TestServer;
import com.bellaza.atcapture.dao.UpdateResp;
import com.bellaza.atcapture.utilities.HttpUtil;
import com.bellaza.atcapture.utilities.constants.API;
import com.google.gson.Gson;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class UpdateFilesTest {

    /**
     * "installer " is 10 characters, so this is 50,000 bytes. That is more than one 8192-byte
     * buffer of HttpUtil.download, so there is more than one progress report and the cancel check
     * can fire after a first write.
     */
    private static final byte[] SETUP = "installer ".repeat(5000).getBytes();
    private static final Path SERVED = TestServer.FOLDER.resolve("files");

    @BeforeAll
    static void serve() throws Exception {
        TestServer.start();
        for (String name : List.of("setup.exe", "plain.exe", "bad.exe", "cancel.exe")) {
            Files.write(SERVED.resolve(name), SETUP);
        }
        Files.createDirectories(UpdateFiles.dir());
    }

    /**
     * The URL goes through toJson so that null becomes JSON null, as in the test at 810. The
     * checksum is pasted in raw and must hold no quote.
     */
    private static UpdateResp update(String url, String checksum) {
        return new Gson().fromJson("{\"updaterFileUrl\":" + new Gson().toJson(url) + ",\"checksum\":\"" + checksum + "\"}",
                UpdateResp.class);
    }

    @Test
    void fetchDownloadsVerifiesAndReusesACompleteDownload() throws Exception {
        // The test upper-cases the hash on the next line because the comparison ignores case. It
        // expects the query "?channel=stable" to be left out of the saved name.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(SETUP));
        UpdateResp update = update(API.BASE_URL + "files/setup.exe?channel=stable", sha.toUpperCase());
        // Deleted first, so this fetch has to download rather than reuse.
        Files.deleteIfExists(UpdateFiles.dir().resolve("setup.exe"));
        List<Integer> progress = new CopyOnWriteArrayList<>();

        Path saved = UpdateFiles.fetch(update, (percent, file) -> progress.add(percent), null);
        assertEquals(UpdateFiles.dir().resolve("setup.exe"), saved);
        assertArrayEquals(SETUP, Files.readAllBytes(saved));
        assertEquals(100, progress.get(progress.size() - 1));
        assertTrue(UpdateFiles.ready(update));

        // With the served file gone, the second fetch can only succeed by returning the copy it
        // already verified.
        Files.delete(SERVED.resolve("setup.exe"));
        assertEquals(saved, UpdateFiles.fetch(update, null, null));

        // There is no checksum here, yet the test expects a local file that differs from the
        // served one to be not ready until a fetch replaces it.
        UpdateResp plain = update(API.BASE_URL + "files/plain.exe", "");
        Files.writeString(UpdateFiles.dir().resolve("plain.exe"), "half");
        assertFalse(UpdateFiles.ready(plain));
        UpdateFiles.fetch(plain, null, null);
        assertTrue(UpdateFiles.ready(plain));
    }

    @Test
    void refusesInsecureOrMissingAddressesBadChecksumsAndCancel() {
        // The cases are an http address, a null address, and a file the server lacks, which gives
        // a non-2xx status; each must end in an IOException.
        assertThrows(IOException.class, () -> UpdateFiles.fetch(update("http://localhost/files/a.exe", ""), null, null));
        assertThrows(IOException.class, () -> UpdateFiles.fetch(update(null, ""), null, null));
        assertThrows(IOException.class, () -> UpdateFiles.fetch(update(API.BASE_URL + "files/missing.exe", ""), null, null));

        // "00ff" cannot match, and the mismatching download must be deleted.
        assertThrows(IOException.class, () -> UpdateFiles.fetch(update(API.BASE_URL + "files/bad.exe", "00ff"), null, null));
        assertFalse(Files.exists(UpdateFiles.dir().resolve("bad.exe")));

        // The supplier answers false on its first call and true from the second, so the fetch
        // writes one buffer and is then cancelled; the partial file must be gone.
        AtomicInteger asked = new AtomicInteger();
        assertThrows(HttpUtil.Cancelled.class,
                () -> UpdateFiles.fetch(update(API.BASE_URL + "files/cancel.exe", ""), null, () -> asked.incrementAndGet() > 1));
        assertFalse(Files.exists(UpdateFiles.dir().resolve("cancel.exe")));
    }

    @Test
    void cleanupDeletesThisVersionAndOldDownloadsOnly() throws Exception {
        Path current = Files.writeString(UpdateFiles.dir().resolve("setup-v2026.12.05.exe"), "c");
        Path old = Files.writeString(UpdateFiles.dir().resolve("setup-v2025.01.01.exe"), "o");
        Path newer = Files.writeString(UpdateFiles.dir().resolve("setup-v2027.01.01.exe"), "n");
        // The L keeps the product in long: 31 days is 2,678,400,000 ms, which is above
        // Integer.MAX_VALUE.
        assertTrue(old.toFile().setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000));

        UpdateFiles.cleanup();
        assertFalse(Files.exists(current) || Files.exists(old));
        assertTrue(Files.exists(newer));
        Files.delete(newer);
    }
}
