package com.bellaza.atcapture.restclient;

import com.bellaza.atcapture.TestServer;
import com.bellaza.atcapture.exceptions.NetException;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.utilities.ResponseData;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.sun.net.httpserver.HttpsServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

class FormDataTest {

    @Test
    void sendsTextAndFileFieldsWithSessionHeadersAndProgress(@TempDir Path dir) throws Exception {
        Pref.prefs.put(SignInManager.PREF, "{\"id\":\"u7\",\"email\":\"a@b.c\",\"clientId\":\"c9\",\"plan\":\"Pro\"}");
        File file = dir.resolve("clip.txt").toFile();
        Files.writeString(file.toPath(), "file-bytes");
        HttpsServer server = TestServer.start();
        server.createContext("/api/upload", exchange -> {
            String head = exchange.getRequestHeaders().getFirst("CID") + "|" + exchange.getRequestHeaders().getFirst("UID")
                    + "|" + exchange.getRequestHeaders().getFirst("X-Patched") + "|" + exchange.getRequestMethod() + "\n";
            byte[] body = (head + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            List<Integer> progress = new CopyOnWriteArrayList<>();
            FormData form = new FormData();
            form.putString("title", "Grüße");
            form.putFile("video", file);
            form.addRequestListener(progress::add);
            ResponseData answer = form.sendRequest(API.API_URL + "upload", "PUT",
                    connection -> connection.setRequestProperty("X-Patched", "yes"));
            SwingUtilities.invokeAndWait(() -> { });

            assertEquals(201, answer.getCode());
            String content = answer.getContent();
            assertTrue(content.startsWith("c9|u7|yes|PUT\n"), content);
            assertTrue(content.contains("name=\"title\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nGrüße\r\n"), content);
            assertTrue(content.contains("name=\"video\"; filename=\"clip.txt\"\r\nContent-Type: text/plain\r\n\r\nfile-bytes\r\n"), content);
            assertTrue(content.trim().endsWith("--"), content);
            assertTrue(progress.contains(100));
        } finally {
            server.stop(0);
            Pref.prefs.remove(SignInManager.PREF);
        }
    }

    @Test
    void errorStatusReturnsTheErrorBodyAndSignedOutSendsNoIdsAndAMissingFileSendsNothing() throws Exception {
        HttpsServer server = TestServer.start();
        AtomicInteger requests = new AtomicInteger();
        server.createContext("/api/", exchange -> {
            requests.incrementAndGet();
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("missing " + exchange.getRequestHeaders().containsKey("CID")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            ResponseData answer = new FormData().sendRequest(API.API_URL + "nothing", "POST");
            assertEquals(404, answer.getCode());
            assertEquals("missing false", answer.getContent());

            FormData form = new FormData();
            form.putFile("video", new File("target/no-such-clip.mp4"));
            assertThrows(FileNotFoundException.class, () -> form.sendRequest(API.API_URL + "upload", "POST"));
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void unreachableServerThrowsNoInternet() {
        NetException e = assertThrows(NetException.class, () -> new FormData().sendRequest(API.API_URL + "upload", "POST"));
        assertEquals(NetException.statusCode.NO_INTERNET, e.getCode());
    }
}
