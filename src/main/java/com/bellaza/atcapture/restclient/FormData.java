/*
 * Builds and sends a multipart/form-data HTTP request from a map of named text and file values,
 * then returns the status, message and body as a ResponseData. Callers fill the map with put,
 * putString or putFile, can register a progress listener with addRequestListener, and then call
 * one of the sendRequest overloads, which both delegate to startProcess. startProcess checks
 * connectivity, sets headers, lets an optional patch listener adjust the connection, writes each
 * map entry through one of the two buildParam overloads, and ends the body with the closing
 * boundary. Progress callbacks are posted to the Swing event thread, so they can arrive after the
 * request has already returned.
 */
package com.bellaza.atcapture.restclient;

import com.bellaza.atcapture.exceptions.NetException;
import com.bellaza.atcapture.interfaces.FormRequestListener;
import com.bellaza.atcapture.interfaces.FormRequestPatchListener;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.syswatcher.Watcher;
import com.bellaza.atcapture.utilities.ResponseData;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.Basic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import javax.swing.SwingUtilities;

/**
 * A small helper class for sending **multipart/form-data** HTTP requests.
 * <p>
 * This utility allows building form-data requests that contain both plain text
 * parameters and file uploads. It manages the multipart boundary encoding,
 * content type headers, and streaming of data to the HTTP connection.
 * <p>
 * It also optionally provides progress updates via a {@link FormRequestListener}
 * and integrates with the application's session system (via {@code SignInManager}).
 */
public class FormData {

    /**
     * The line separator used in multipart requests (CRLF as per HTTP specification).
     */
    private final String LINE_END = "\r\n";

    /**
     * A unique multipart boundary string used to separate different form fields.
     * <br>It is randomly generated to avoid conflicts within request bodies.</br>
     */
    private final String BOUNDARY = "---" + UUID.randomUUID();

    /**
     * The map storing all form parameters.
     * <p>
     * Keys are parameter names, and values can either be {@link String} text or {@link File} objects.
     */
    private final Map<String, Object> DATA = new HashMap<>();

    /**
     * An optional listener for receiving upload progress updates.
     */
    private FormRequestListener listener;

    /**
     * Adds a file to the form data.
     *
     * @param key   The form field name for the file.
     * @param value The {@link File} to include in the request.
     */
    public void putFile(String key, File value) {
        // All three put methods share one HashMap, so a later call with the same key replaces the
        // earlier value, whatever its type.
        DATA.put(key, value);
    }

    /**
     * Adds a plain text string to the form data.
     *
     * @param key   The form field name.
     * @param value The string value to include.
     */
    public void putString(String key, String value) {
        DATA.put(key, value);
    }

    /**
     * Adds a value to the form data; files are sent as file parts, anything else as text.
     *
     * @param key   The field key.
     * @param value The value (either a file or text).
     */
    public void put(String key, Object value) {
        // startProcess sends File values as file parts and casts every other value to String, so
        // the value passed here must be a File or a String.
        DATA.put(key, value);
    }

    /**
     * Sends a multipart form request to the given URL with the specified HTTP method.
     *
     * @param url    The target URL to send the request to.
     * @param method The HTTP method (e.g., "POST", "PUT", "GET").
     * @return A {@link ResponseData} object containing the server's response and status code.
     * @throws Exception if the request fails or the connection cannot be established.
     */
    public ResponseData sendRequest(String url, String method) throws Exception {
        // Passing null makes startProcess skip the connection-patching step.
        return startProcess(url, method, null);
    }

    /**
     * Sends a multipart form request with custom patching of the request object.
     *
     * @param url           The target URL.
     * @param method        The HTTP method.
     * @param patchListener A {@link FormRequestPatchListener} allowing modification of the {@link HttpURLConnection} before sending.
     * @return A {@link ResponseData} object containing the response details.
     * @throws Exception if the request fails or patching encounters an error.
     */
    public ResponseData sendRequest(String url, String method, FormRequestPatchListener patchListener) throws Exception {
        // The patch listener runs after the Accept and Content-Type headers are set but before the
        // session and client headers, so those later headers replace any header of the same name
        // that it sets.
        return startProcess(url, method, patchListener);
    }

    /**
     * Core implementation of the multipart request process.
     * <p>
     * Establishes a connection, sets headers (including authentication headers),
     * writes all form fields and files to the body, and returns the parsed response.
     *
     * @param url           The target request URL.
     * @param method        HTTP method to use.
     * @param patchListener Optional {@link FormRequestPatchListener} for connection patching.
     * @return A {@link ResponseData} object containing the HTTP status and response body.
     * @throws Exception if there is an I/O error or the internet is unavailable.
     */
    private ResponseData startProcess(String url, String method, FormRequestPatchListener patchListener) throws Exception {

        // Connectivity is checked before any connection is opened; when the check fails, nothing
        // is sent and the NetException in the else branch is thrown instead of returning a
        // ResponseData.
        if (Watcher.isInternetAvailable()) {
            // openConnection only creates the connection object; the network exchange starts when
            // getOutputStream or getResponseCode is first called below.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            // Allow output unless making a GET request
            connection.setDoOutput(!method.equals("GET"));

            // Select method
            connection.setRequestMethod(method);

            // Header
            connection.setRequestProperty("Accept", "*/*");
            // The boundary declared here must match the one every part and the closing line are
            // written with; this holds because all of them use the same BOUNDARY field, fixed for
            // the lifetime of this instance.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            if (patchListener != null)
                patchListener.patchRequestDat(connection);

            // Add client and user ids if the user is logged in
            if (SignInManager.isLoggedIn()) {
                // Both ids are sent only while a session exists; without one the request goes out
                // with no CID or UID header.
                connection.setRequestProperty("CID", SignInManager.getSignUserClientId());
                connection.setRequestProperty("UID", SignInManager.getSignUserId());
            }
            connection.setRequestProperty("at_version", "2026.12.05");
            connection.setRequestProperty("at_year", Basic.RELEASE_YEAR);
            connection.setRequestProperty("at_name", "ATCapture");
            // Asks the server to close the connection after the response instead of keeping it
            // open for reuse.
            connection.setRequestProperty("Connection", "close");

            // The PrintWriter wraps the same OutputStream that file bytes go to, so buffered text
            // must be flushed before raw bytes are written, or the two would reach the stream out
            // of order; both buildParam overloads flush for that reason. Its autoflush flag only
            // affects println, printf and format, not append. Leaving the try block closes both
            // streams, which ends the request body.
            try (OutputStream outputStream = connection.getOutputStream();   // Open OutputStream for writing data to the connection
                 PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true)) { // PrinterWriter for adding text like fileName, headers ect

                // Loop through all key-values pairs in data (files and values)
                for (Map.Entry<String, Object> entry : DATA.entrySet()) {
                    String key = entry.getKey();
                    // Parts are sent in HashMap iteration order, not in the order they were added.
                    Object value = entry.getValue();

                    // Determine if the value is text data or a file attachment
                    if (value instanceof File file) { // if value is a file
                        // accept file stream to function for processing
                        buildParam(key, file, outputStream, writer);

                    } else {    // if value is a text
                        // accept plain text to buildParam function for processing
                        buildParam(key, (String) value, writer);
                    }
                }

                // Append the final multipart boundary, marking the end of the request body
                writer.append("--" + BOUNDARY + "--").append(LINE_END);

            } catch (Throwable e) {
                // A part that could not be written would leave the body truncated, so the request
                // is dropped unsent and the error reaches the caller.
                connection.disconnect();
                throw e;
            }

            // Retrieve the HTTP response code and message
            int responseCode = connection.getResponseCode();
            // This path runs only when every part and the closing boundary were written without
            // error.
            String responseMessage = connection.getResponseMessage();

            // Determine which stream to read — success stream for any 2xx, otherwise error stream
            InputStream responseStream = responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE ? connection.getInputStream() : connection.getErrorStream();

            // Convert the stream content to a readable string
            String contentValue = inputStreamToString(responseStream);

            // Example: a status of 200, 201 or 202 reads getInputStream, while any other code reads
            // getErrorStream.
            return new ResponseData(responseCode, responseMessage, contentValue);
        } else {
            // The NO_INTERNET status code attached here marks the offline case for whoever catches
            // the exception.
            throw new NetException("No internet connection detected. Please connect to the Internet or Wi-Fi and try again.", NetException.statusCode.NO_INTERNET);
        }
    }


    /**
     * Adds a plain text parameter to the multipart form body.
     *
     * @param key    The name of the form field.
     * @param value  The text value to include.
     * @param writer The {@link PrintWriter} for writing text output.
     */
    private void buildParam(String key, String value, PrintWriter writer) {
        // Each part starts with two dashes plus the boundary, which matches the boundary declared
        // in the Content-Type header.
        writer.append("--" + BOUNDARY).append(LINE_END); // Boundary line defines the start of a new multipart section
        writer.append("Content-Disposition: form-data; name=\"" + key + "\"").append(LINE_END); // Header indicating that this part contains form data with a specific key/name
        writer.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END); // Indicate the type of content being sent -- in this case, plain text encoded in UTF-8
        writer.append(LINE_END); // Empty line to separate headers from the actual content (required by HTTP format)

        // Execute the following task safely on the Swing Event Dispatch Thread
        SwingUtilities.invokeLater(() -> {
            // The lambda reads the progress-listener field when it runs on the event thread, not
            // when it is queued, so a listener set by addRequestListener in between receives the
            // callback.
            if (listener != null)
                listener.loadedProgress(getNo(2, 99)); // Update progress listener
        });

        // The value passes through the PrintWriter's UTF-8 encoder, which matches the charset
        // declared in this part's Content-Type line.
        writer.append(value).append(LINE_END); // Write the actual text value followed by a line break

        SwingUtilities.invokeLater(() -> {
            if (listener != null)
                listener.loadedProgress(100); // Signal 100 % completion for this field
        });

        // Flushing pushes this text out before the next part starts, because that part may be a
        // file whose bytes are written straight to the OutputStream.
        writer.flush();

    }


    /**
     * Adds a file as a multipart parameter to the HTTP form body.
     * <p>
     * This method manually writes the multipart form boundary and headers,
     * then streams the file contents to the connection output while updating progress.
     * </p>
     *
     * @param paramName    The name of the form field for this file (e.g., "file").
     * @param uploadFile   The {@link File} object to be uploaded.
     * @param outputStream The raw {@link OutputStream} used to write the file’s binary data.
     * @param writer       A {@link PrintWriter} used for writing text-based parts (headers, separators, etc.).
     * @throws IOException If an error occurs while reading the file or writing to the output stream.
     */
    private void buildParam(String paramName, File uploadFile, OutputStream outputStream, PrintWriter writer) throws IOException {
        // Begin the multipart section by writing the boundary
        writer.append("--" + BOUNDARY).append(LINE_END);

        // Content-Disposition header specifies that this part is a file upload
        writer.append("Content-Disposition: form-data; name=\"" + paramName + "\"; " + "filename=\"" + uploadFile.getName() + "\"").append(LINE_END);

        // Content-Type header indicates the file’s MIME type
        // A name the JDK does not recognise is sent as generic binary data.
        writer.append("Content-Type: " + Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(uploadFile.getName()), "application/octet-stream")).append(LINE_END);

        writer.append(LINE_END);
        writer.flush(); // Flush headers before writing the file binary data

        // Stream the file data
        try (FileInputStream inputStream = new FileInputStream(uploadFile)) {
            // The file is read in 4096-byte chunks, so memory use stays the same whatever the file
            // size.
            byte[] buffer = new byte[4096];         // Buffer for reading chunks of the file
            int bytesRead;                          // Tracks how many bytes were read in the current chunk
            long totalBytesRead = 0;                // Tracks the total number of bytes read so far
            // The length is read once, before streaming starts, and every progress figure is
            // computed against this value.
            long fileSize = uploadFile.length();    // Gets the total size of the file for progress percentage calculation

            // Continuously read the file in chunks until end of file
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Raw bytes bypass the PrintWriter, which is why the part headers were flushed
                // just before this loop.
                outputStream.write(buffer, 0, bytesRead);   // Write the current chunk to the output stream
                // Example: for a 10000-byte file, the first 4096-byte chunk gives 409600 / 10000 =
                // 40 after integer division, the second gives 81, and the last 1808 bytes give
                // 100.
                totalBytesRead += bytesRead;                // Update total bytes uploaded so far

                // Calculate the current upload progress percentage
                int progress = (int) ((totalBytesRead * 100) / fileSize);

                // Update the progress listener safely on the Swing Event Dispatch Thread (EDT)
                SwingUtilities.invokeLater(() -> {
                    // progress is a new effectively final local on each pass, so every queued
                    // callback reports the percentage for its own chunk.
                    if (listener != null)
                        listener.loadedProgress(progress);
                });
            }
        }

        // This CRLF separates the file data from the next boundary line.
        writer.append(LINE_END);    // Add another line ending after the file data
        writer.flush();             // Ensure all buffered data is written before continuing
    }


    /**
     * Converts an input stream into a plain string.
     * <p>
     * Used primarily for reading server responses or error messages.
     *
     * @param inputStream The input stream to read from.
     * @return The string representation of the stream contents, or an empty string if an error occurs.
     */
    private String inputStreamToString(InputStream inputStream) {
        // On any read failure, including a null stream, the exception is logged, the partial data
        // is dropped and an empty string is returned.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            // Decoded as UTF-8, the charset the request body is sent in.
            return baos.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            SweetAlert.log(e);
        }
        return "";
    }


    /**
     * Adds a {@link FormRequestListener} to track upload progress.
     *
     * @param listener The listener instance to receive progress callbacks.
     */
    public void addRequestListener(FormRequestListener listener) {
        // Only one progress listener is kept: a second call replaces the first, and passing null
        // stops the callbacks.
        this.listener = listener;
    }

    /**
     * Utility method to generate a random integer between the given range.
     *
     * @param min The minimum (inclusive) value.
     * @param max The maximum (inclusive) value.
     * @return A random integer within the specified range.
     */
    public int getNo(int min, int max) {
        // Example: getNo(2, 99) calls nextInt(98), which gives 0 to 97, and adding 2 gives 2 to 99
        // inclusive. max must be at least min, because nextInt rejects a bound of zero or less.
        return new Random().nextInt(max - min + 1) + min;
    }
}
