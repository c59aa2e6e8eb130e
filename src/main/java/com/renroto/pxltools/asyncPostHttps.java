/*
 * Posts a JSON body over HTTPS on a background thread and calls back with the status code and the
 * parsed JSON reply, or null when there is none.
 */
package com.renroto.pxltools;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Each instance keeps one url, body and callback, so calling execute twice posts the same body
 * twice on two threads.
 */
public class asyncPostHttps {

    /**
     * Called on the background thread that execute starts, never on the thread that called
     * execute.
     */
    public interface Callback {
        void onResponse(int responseCode, JSONObject response);
    }

    private final String url;
    private final JSONObject body;
    private final Callback callback;

    public asyncPostHttps(String url, JSONObject body, Callback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    /**
     * Returns at once; the request and the callback both run on a new thread.
     */
    public void execute() {
        new Thread(this::post).start();
    }

    private void post() {
        // -1 remains when the request fails before a status is read, and the callback still fires
        // with it and a null response.
        int responseCode = -1;
        JSONObject response = null;
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            responseCode = connection.getResponseCode();
            // A status of 400 or more is read from the error stream, which can be null, so error
            // bodies are parsed as well.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                in.transferTo(reply);
                in.close();
                String text = reply.toString(StandardCharsets.UTF_8.name());
                // An empty reply leaves response null instead of passing an empty string to
                // JSONObject, which would throw.
                if (!text.isEmpty()) {
                    response = new JSONObject(text);
                }
            }
        } catch (Exception e) {
            // Any failure is only printed: a 500 answered with plain text gives responseCode 500
            // and a null response, because the parse throws after the status was read.
            e.printStackTrace();
        }
        // Reached once per post, whether or not the request succeeded.
        callback.onResponse(responseCode, response);
    }
}
