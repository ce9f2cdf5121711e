/*
 * All public methods but getResponseCodeFromURL end in request, and the variants differ only in
 * HTTP method, body and whether a token is passed. request opens the connection through open,
 * which sets the shared timeouts and headers. It then writes an optional JSON body and reads the
 * answer through readBody, and it disconnects in finally on every path. delete first appends its
 * pairs to the URL's query string, and getResponseCodeFromURL reads only the status line.
 */
package com.lanmeno.android.util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking HTTP calls to the backend; run them off the main thread. Every call returns the
 * response body for any HTTP status (the error body for non-2xx answers) and INTERNET_FAILED when
 * no response arrived at all. Every token, whatever the variant's name, travels in the
 * x-access-token header.
 */
public class Internet {

    public static final String INTERNET_FAILED = "INTERNET_FAILED";

    private static final String HEADER_TOKEN = "x-access-token";
    /**
     * In milliseconds: 15 s to connect and 30 s per read. A timeout throws an IOException, which
     * ends as INTERNET_FAILED or -1.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public static String getFromURL(String url, String token) {
        return request("GET", url, null, token);
    }

    public static String getFromURL_x_access(String url, String token) {
        return request("GET", url, null, token);
    }

    public static String getFromURLWithoutAuth(String url) {
        return request("GET", url, null, null);
    }

    /**
     * post, the two-argument postToURl and postToURlLogin send no token header at all.
     */
    public static String post(String url, JSONObject obj) {
        return request("POST", url, obj, null);
    }

    public static String postToURl(String url, JSONObject obj) {
        return request("POST", url, obj, null);
    }

    public static String postToURl(String url, JSONObject obj, String token) {
        return request("POST", url, obj, token);
    }

    public static String postToURlLogin(String url, JSONObject obj) {
        return request("POST", url, obj, null);
    }

    public static String post_x_access(URL url, JSONObject obj, String token) {
        return request("POST", url.toString(), obj, token);
    }

    public static String post_x_access_promo(URL url, JSONObject obj, String token) {
        return request("POST", url.toString(), obj, token);
    }

    public static String post_x_access_stats(URL url, JSONObject obj, String token) {
        return request("POST", url.toString(), obj, token);
    }

    public static String putToUrl(String url, JSONObject obj, String token) {
        return request("PUT", url, obj, token);
    }

    public static String putToUrl_x_access(String url, JSONObject obj, String token) {
        return request("PUT", url, obj, token);
    }

    /**
     * keys[i] is paired with values[i], and the pairs go in the query string.
     */
    public static String delete(String url, String token, String[] keys, Object... values) {
        StringBuilder query = new StringBuilder(url);
        try {
            for (int i = 0; i < keys.length; i++) {
                query.append(i == 0 && !url.contains("?") ? '?' : '&');
                query.append(URLEncoder.encode(keys[i], "UTF-8"));
                query.append('=');
                query.append(URLEncoder.encode(String.valueOf(values[i]), "UTF-8"));
            }
        } catch (IOException e) {
            return INTERNET_FAILED;
        }
        return request("DELETE", query.toString(), null, token);
    }

    /**
     * A GET that only reports the HTTP status, or -1 when no response arrived.
     */
    public static int getResponseCodeFromURL(String url, String token) {
        HttpURLConnection connection = null;
        try {
            connection = open("GET", url, token);
            // Sends the request and reads the status; the body is never read.
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String request(String method, String url, JSONObject body, String token) {
        HttpURLConnection connection = null;
        try {
            connection = open(method, url, token);
            if (body != null) {
                // Content-Type must be set before getOutputStream, since request properties cannot
                // change once the connection is open.
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Not streamed: a streamed request keeps no error body for a 401 answer.
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }

            // Sends the request and reads the status line, and throws an IOException when no
            // response arrives.
            int status = connection.getResponseCode();
            // getInputStream throws for 4xx and 5xx answers, so those read the error stream
            // instead. That stream may be null, which readBody turns into "".
            InputStream in = (status >= 200 && status < 300) ? connection.getInputStream() : connection.getErrorStream();
            return readBody(in);
        } catch (IOException e) {
            return INTERNET_FAILED;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String method, String url, String token) throws IOException {
        // A malformed url throws MalformedURLException, an IOException, so it ends as
        // INTERNET_FAILED or -1. openConnection does not connect yet, so the settings below still
        // apply.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestProperty("Accept", "application/json");
        // A null token leaves the header out entirely.
        if (token != null) {
            connection.setRequestProperty(HEADER_TOKEN, token);
        }
        return connection;
    }

    /**
     * An error answer without a body (no error stream) reads as "".
     */
    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            // Reads 4 KB chunks until read returns -1. Decoding waits for the whole body so that
            // multi-byte UTF-8 characters split across chunks stay intact.
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            // Closes the stream even if a read fails; the exception still reaches request's catch
            // and becomes INTERNET_FAILED.
            in.close();
        }
        return bytes.toString("UTF-8");
    }
}
