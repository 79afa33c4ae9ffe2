package com.bellaza.atcapture.main.manager.updates;

import com.bellaza.atcapture.TestServer;
import com.bellaza.atcapture.dao.UpdateResp;
import com.bellaza.atcapture.utilities.HttpUtil;
import com.bellaza.atcapture.utilities.constants.API;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class UpdateFilesTest {

    private static final byte[] SETUP = "installer ".repeat(5000).getBytes();
    private static final AtomicInteger GETS = new AtomicInteger();
    private static HttpsServer server;

    @BeforeAll
    static void serve() throws Exception {
        server = TestServer.start();
        server.createContext("/files/", exchange -> {
            if (exchange.getRequestURI().getPath().contains("missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(SETUP.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                GETS.incrementAndGet();
                exchange.sendResponseHeaders(200, SETUP.length);
                exchange.getResponseBody().write(SETUP);
            }
            exchange.close();
        });
        Files.createDirectories(UpdateFiles.dir());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static UpdateResp update(String url, String checksum) {
        Map<String, String> answer = new HashMap<>();
        answer.put("updaterFileUrl", url);
        answer.put("checksum", checksum);
        return new Gson().fromJson(new Gson().toJson(answer), UpdateResp.class);
    }

    @Test
    void fetchDownloadsVerifiesAndReusesACompleteDownload() throws Exception {
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(SETUP));
        UpdateResp update = update(API.BASE_URL + "files/setup.exe?channel=stable", sha.toUpperCase());
        Files.deleteIfExists(UpdateFiles.dir().resolve("setup.exe"));
        List<Integer> progress = new CopyOnWriteArrayList<>();
        int before = GETS.get();

        Path saved = UpdateFiles.fetch(update, (percent, file) -> progress.add(percent), null);
        assertEquals(UpdateFiles.dir().resolve("setup.exe"), saved);
        assertArrayEquals(SETUP, Files.readAllBytes(saved));
        assertEquals(100, progress.get(progress.size() - 1));
        assertTrue(UpdateFiles.ready(update));

        assertEquals(saved, UpdateFiles.fetch(update, null, null));
        assertEquals(before + 1, GETS.get());
    }

    @Test
    void withoutChecksumTheServerLengthDecidesReuse() throws Exception {
        UpdateResp update = update(API.BASE_URL + "files/plain.exe", null);
        Files.write(UpdateFiles.dir().resolve("plain.exe"), "half".getBytes());
        assertFalse(UpdateFiles.ready(update));
        UpdateFiles.fetch(update, null, null);
        int gets = GETS.get();
        UpdateFiles.fetch(update, null, null);
        assertEquals(gets, GETS.get());
        assertFalse(UpdateFiles.ready(update(API.BASE_URL + "files/missing.exe", null)));
    }

    @Test
    void refusesInsecureOrMissingAddressesBadChecksumsAndCancel() throws Exception {
        assertThrows(IOException.class, () -> UpdateFiles.fetch(update("http://localhost/files/a.exe", null), null, null));
        assertThrows(IOException.class, () -> UpdateFiles.fetch(update(null, null), null, null));
        assertThrows(IOException.class, () -> UpdateFiles.fetch(update(API.BASE_URL + "files/missing.exe", null), null, null));

        assertThrows(IOException.class, () -> UpdateFiles.fetch(update(API.BASE_URL + "files/bad.exe", "00ff"), null, null));
        assertFalse(Files.exists(UpdateFiles.dir().resolve("bad.exe")));

        AtomicInteger asked = new AtomicInteger();
        assertThrows(HttpUtil.Cancelled.class,
                () -> UpdateFiles.fetch(update(API.BASE_URL + "files/cancel.exe", null), null, () -> asked.incrementAndGet() > 1));
        assertFalse(Files.exists(UpdateFiles.dir().resolve("cancel.exe")));
    }

    @Test
    void cleanupDeletesThisVersionAndOldDownloadsOnly() throws Exception {
        Path dir = UpdateFiles.dir();
        Path current = Files.writeString(dir.resolve("setup-v2026.12.05.exe"), "c");
        Path old = Files.writeString(dir.resolve("setup-v2025.01.01.exe"), "o");
        Path newer = Files.writeString(dir.resolve("setup-v2027.01.01.exe"), "n");
        assertTrue(old.toFile().setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000));

        UpdateFiles.cleanup();
        assertFalse(Files.exists(current));
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(newer));
        Files.delete(newer);
    }
}
