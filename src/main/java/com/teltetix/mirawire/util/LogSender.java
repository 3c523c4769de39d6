/*
 * A one-shot thread that POSTs its message as UTF-8 to the given URL with a JSON content type. It
 * logs the HTTP status at debug level, and it logs any I/O failure as an error rather than
 * throwing it. Because it is a Thread, start() runs the upload off the calling thread.
 */
package com.teltetix.mirawire.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs one JSON message to the log server.
 */
public class LogSender extends Thread {
    private static final String TAG = "LogSender";
    private final String msg;
    private final String url;

    public LogSender(String msg, String url) {
        this.msg = msg;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            // The body is written and closed first; getResponseCode then sends the request and
            // waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(msg.getBytes(StandardCharsets.UTF_8));
            }
            Logger.debug(TAG, "response " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            Logger.error(TAG, "upload failed", e);
        }
    }
}
