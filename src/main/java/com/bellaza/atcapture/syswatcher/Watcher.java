/*
 * Watches the connection to the program's server.
 */
package com.bellaza.atcapture.syswatcher;

import com.bellaza.atcapture.utilities.constants.API;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Connectivity checks.
 */
public final class Watcher {

    private Watcher() {
    }

    /** @return Whether the server at {@link API#BASE_URL} takes a connection within two seconds. */
    public static boolean isInternetAvailable() {
        try (Socket socket = new Socket()) {
            URI server = URI.create(API.BASE_URL);
            int port = server.getPort() > 0 ? server.getPort() : "http".equals(server.getScheme()) ? 80 : 443;
            socket.connect(new InetSocketAddress(server.getHost(), port), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
