/*
 * Stand-in for the program's server, not the real one: java stubs/ApiServer.java [port] [folder]
 * It logs install reports to installations.log, saves uploaded files under uploads/ and answers
 * with the fields and the CID and UID headers, and serves files/NAME.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small HTTPS server that does what the library asks of the program's server.
 */
public final class ApiServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private ApiServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path folder = Files.createDirectories(Paths.get(args.length > 1 ? args[1] : "stub-server", "files"))
                .getParent().toAbsolutePath();
        Path store = folder.resolve("localhost.p12");
        if (!Files.isRegularFile(store) && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "365", "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(store.toFile(), PASSWORD), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } catch (Exception e) {
                answer(exchange, 500, json(e.toString()));
            }
        });
        server.start();
        System.out.println("Client flags: -Djavax.net.ssl.trustStore=" + store
                + " -Djavax.net.ssl.trustStorePassword=changeit -Datcapture.api=https://localhost:" + port + "/");
    }

    private static void handle(HttpExchange exchange, Path folder) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Path file = folder.resolve("files").resolve(path.substring(path.lastIndexOf('/') + 1));
        if (method.equals("POST") && path.equals("/api/log/cmd-installation")) {
            StringBuilder line = new StringBuilder(Instant.now().toString());
            for (String pair : body.split("&")) {
                line.append(' ').append(URLDecoder.decode(pair, StandardCharsets.UTF_8));
            }
            Files.writeString(folder.resolve("installations.log"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(exchange, 201, "{}");
        } else if (method.matches("POST|PUT") && type.startsWith("multipart/form-data")) {
            answer(exchange, 201, multipart(exchange, body, type.substring(type.indexOf("boundary=") + 9), folder));
        } else if (method.matches("GET|HEAD") && path.startsWith("/files/") && Files.isRegularFile(file)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
            exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : Files.size(file));
            if (method.equals("GET")) Files.copy(file, exchange.getResponseBody());
            exchange.close();
        } else {
            answer(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** Splits the body, read as ISO-8859-1 so each byte stays one char, at the boundary, saves the file parts and describes every field. */
    private static String multipart(HttpExchange exchange, String body, String boundary, Path folder) throws IOException {
        StringBuilder fields = new StringBuilder();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(headers);
            if (!name.find()) continue;
            fields.append(fields.length() == 0 ? "" : ",").append(json(name.group(1))).append(':');
            if (name.group(3) != null) {
                String saved = Paths.get(name.group(3)).getFileName().toString();
                Files.write(Files.createDirectories(folder.resolve("uploads")).resolve(saved), content);
                fields.append("{\"file\":").append(json(saved)).append(",\"bytes\":").append(content.length).append('}');
            } else {
                fields.append(json(new String(content, StandardCharsets.UTF_8)));
            }
        }
        return "{\"fields\":{" + fields + "},\"cid\":" + json(exchange.getRequestHeaders().getFirst("CID"))
                + ",\"uid\":" + json(exchange.getRequestHeaders().getFirst("UID")) + "}";
    }

    private static String json(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t") + "\"";
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
