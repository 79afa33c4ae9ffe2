/*
 * Stand-in for the program's server, for trying the library on this machine; not the real server.
 * Start it with: java stubs/ApiServer.java [port] [folder]
 * It listens on 127.0.0.1 over HTTPS with a self-signed certificate for localhost, which keytool
 * makes in the folder on the first start, and prints the flags that a client JVM needs. It answers:
 *   POST /api/log/cmd-installation  the form's fields, appended as one line to installations.log; 201
 *   other POST or PUT of multipart/form-data  file parts saved under uploads/; 201 with JSON of the
 *                                   fields (text, or file name and byte count) and the CID and UID headers
 *   GET and HEAD /files/NAME        the file NAME from files/; 404 when there is none
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small HTTPS server that does what the library asks of the program's server.
 */
public final class ApiServer {

    private static final String PASSWORD = "changeit";

    private ApiServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stub-server").toAbsolutePath();
        Files.createDirectories(folder.resolve("files"));
        Path store = folder.resolve("localhost.p12");
        if (!Files.isRegularFile(store)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-validity", "365", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, e.toString());
            }
        });
        server.start();
        System.out.println("Serving " + folder + " on https://localhost:" + port + "/");
        System.out.println("Client flags: -Djavax.net.ssl.trustStore=" + store + " -Djavax.net.ssl.trustStorePassword="
                + PASSWORD + " -Datcapture.api=https://localhost:" + port + "/");
    }

    private static void handle(HttpExchange exchange, Path folder) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (method.equals("POST") && path.equals("/api/log/cmd-installation")) {
            StringBuilder line = new StringBuilder(Instant.now().toString());
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                line.append(' ').append(URLDecoder.decode(kv[0], StandardCharsets.UTF_8)).append('=')
                        .append(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            Files.writeString(folder.resolve("installations.log"), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(exchange, 201, "{}");
        } else if ((method.equals("POST") || method.equals("PUT")) && type.startsWith("multipart/form-data")) {
            answer(exchange, 201, multipart(exchange, body, type.substring(type.indexOf("boundary=") + 9), folder));
        } else if ((method.equals("GET") || method.equals("HEAD")) && path.startsWith("/files/")) {
            Path file = folder.resolve("files").resolve(Paths.get(path.substring(7)).getFileName().toString());
            if (!Files.isRegularFile(file)) {
                answer(exchange, 404, "{\"error\":\"no such file\"}");
            } else if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
                exchange.close();
            }
        } else {
            answer(exchange, 404, "{\"error\":\"no such route\"}");
        }
    }

    /** Splits the body at the boundary, saves the file parts and describes every field as JSON. */
    private static String multipart(HttpExchange exchange, byte[] body, String boundary, Path folder) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
        StringBuilder fields = new StringBuilder();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher field = name.matcher(headers);
            Matcher file = fileName.matcher(headers);
            fields.append(fields.length() == 0 ? "" : ",").append(json(field.find() ? field.group(1) : "")).append(':');
            if (file.find()) {
                String saved = Paths.get(file.group(1)).getFileName().toString();
                Files.createDirectories(folder.resolve("uploads"));
                Files.write(folder.resolve("uploads").resolve(saved), content);
                fields.append("{\"file\":").append(json(saved)).append(",\"bytes\":").append(content.length).append('}');
            } else {
                fields.append(json(new String(content, StandardCharsets.UTF_8)));
            }
            at = next;
        }
        return "{\"fields\":{" + fields + "},\"cid\":" + json(exchange.getRequestHeaders().getFirst("CID"))
                + ",\"uid\":" + json(exchange.getRequestHeaders().getFirst("UID")) + "}";
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String json(String text) {
        if (text == null) return "null";
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
