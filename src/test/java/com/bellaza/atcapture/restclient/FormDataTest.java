/*
 * Tests FormData's multipart requests against the test server, in a fixed order. Test 1 runs
 * before any test starts the server, so nothing listens at the port of atcapture.api and the send
 * must fail with NO_INTERNET. Test 2 checks text and file fields, the session headers taken from a
 * stored MeDao, and progress. Test 3 checks the connection patch, an error status and a missing
 * file.
 */
package com.bellaza.atcapture.restclient;

import com.bellaza.atcapture.TestServer;
import com.bellaza.atcapture.exceptions.NetException;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.utilities.ResponseData;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Pref;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FormDataTest {

    @Test
    @Order(1)
    void unreachableServerThrowsNoInternet() {
        // This relies on @Order(1): no test has called TestServer.start yet.
        NetException e = assertThrows(NetException.class, () -> new FormData().sendRequest(API.API_URL + "upload", "POST"));
        assertEquals(NetException.statusCode.NO_INTERNET, e.getCode());
    }

    @Test
    @Order(2)
    void sendsTextAndFileFieldsWithSessionHeadersAndProgress(@TempDir Path dir) throws Exception {
        TestServer.start();
        // SignInManager reads id and clientId from this JSON, and the server echoes them back as
        // uid and cid.
        Pref.prefs.put(SignInManager.PREF, "{\"id\":\"u7\",\"clientId\":\"c9\"}");
        List<Integer> progress = new CopyOnWriteArrayList<>();
        FormData form = new FormData();
        // A non-ASCII value checks that text fields round-trip their encoding.
        form.putString("title", "Grüße");
        form.putFile("video", Files.writeString(dir.resolve("clip.txt"), "file-bytes").toFile());
        form.addRequestListener(progress::add);
        try {
            ResponseData answer = form.sendRequest(API.API_URL + "upload", "PUT");
            // Running an empty task waits until events already queued on the Swing thread have
            // run, so progress reports posted there are in the list before it is checked.
            SwingUtilities.invokeAndWait(() -> { });
            String content = answer.getContent();
            assertTrue(answer.getCode() == 201 && content.contains("\"title\":\"Grüße\""), content);
            // 10 is the length of "file-bytes".
            assertTrue(content.contains("\"video\":{\"file\":\"clip.txt\",\"bytes\":10}") && content.contains("\"cid\":\"c9\",\"uid\":\"u7\""));
            assertTrue(progress.contains(100));
        } finally {
            // The session is removed so that later tests run signed out; test 3 expects uid to be
            // null.
            Pref.prefs.remove(SignInManager.PREF);
        }
    }

    @Test
    @Order(3)
    void patchesTheConnectionAndReturnsErrorsButSendsNoTruncatedBody() throws Exception {
        TestServer.start();
        // The patch sets CID itself; with no session, uid is null and fields is empty.
        ResponseData patched = new FormData().sendRequest(API.API_URL + "upload", "POST", c -> c.setRequestProperty("CID", "p1"));
        assertEquals("{\"fields\":{},\"cid\":\"p1\",\"uid\":null}", patched.getContent());

        // An error status comes back as a ResponseData, not as an exception.
        ResponseData answer = new FormData().sendRequest(API.API_URL + "upload", "DELETE");
        assertTrue(answer.getCode() == 404 && answer.getContent().contains("not found"));

        FormData form = new FormData();
        form.putString("title", "lost");
        // A file that does not exist must make the send throw FileNotFoundException.
        form.putFile("video", new File("target/no-such-clip.mp4"));
        assertThrows(FileNotFoundException.class, () -> form.sendRequest(API.API_URL + "upload", "POST"));
    }
}
