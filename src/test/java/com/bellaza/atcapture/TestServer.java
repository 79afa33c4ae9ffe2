/*
 * Runs stubs/ApiServer.java, which the pom adds to the test sources and whose certificate it trusts.
 */
package com.bellaza.atcapture;

import com.bellaza.atcapture.utilities.constants.API;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The tests' server.
 */
public final class TestServer {

    /** The stand-in's folder. */
    public static final Path FOLDER = Paths.get("target/stub-server");

    private static boolean started;

    private TestServer() {
    }

    /** Starts the stand-in once per JVM at the port of atcapture.api. */
    public static synchronized void start() throws Exception {
        if (!started) {
            String[] args = {String.valueOf(URI.create(API.BASE_URL).getPort()), FOLDER.toString()};
            Class.forName("ApiServer").getMethod("main", String[].class).invoke(null, (Object) args);
            started = true;
        }
    }
}
