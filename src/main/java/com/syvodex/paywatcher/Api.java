/*
 * Sends one JSON POST to the configured HTTPS endpoint, with a bearer token when one is given, and
 * returns the parsed body only for HTTP 200 with "success" true. Every other outcome throws: a
 * plain IOException for a non-HTTPS URL, network errors or an oversized body, and Failure carrying
 * the HTTP status for a non-JSON or unsuccessful reply, so callers can branch on codes such as
 * 401. The connection is disconnected in finally on every path.
 */
package com.syvodex.paywatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    static JSONObject post(JSONObject body, String token) throws Exception {
        URL url = new URL(BuildConfig.API_URL);
        if (!url.getProtocol().equals("https")) {
            throw new IOException("El servidor debe usar HTTPS.");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // A 3xx reply is not followed; it arrives as its own status and ends as a Failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(18000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The exact length is sent as Content-Length and the body is streamed without extra
            // buffering.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            // getErrorStream can be null when an error reply has no body, so the read below is
            // skipped and the body stays empty.
            InputStream stream = status >= 400
                ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream buffered = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream input = stream) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        buffered.write(buffer, 0, read);
                        // Reject responses larger than 256 KiB.
                        if (buffered.size() > 262144) {
                            throw new IOException("Respuesta del servidor demasiado grande.");
                        }
                    }
                }
            }
            JSONObject response;
            try {
                // An empty body parses as "" and fails here, so it becomes a Failure with the
                // received status.
                response = new JSONObject(buffered.toString("UTF-8"));
            } catch (JSONException error) {
                throw new Failure(status, "No pudimos conectar con tu negocio. "
                    + "Tus avisos pendientes siguen guardados.");
            }
            // A missing "success" counts as false; the server's "error" text is used when present.
            if (status != 200 || !response.optBoolean("success")) {
                throw new Failure(status, response.optString("error", "No se pudo confirmar el envío."));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Extends IOException so callers catching IOException also catch it; status is the HTTP
     * response code.
     */
    static final class Failure extends IOException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
