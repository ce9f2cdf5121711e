// Stand-in for the app's REST backend (the server util.Server points at). It serves the JSON API the
// app's operations call, under /api on localhost, with its state in memory, seeded at start from
// stubs/backend/seed.json. Start: java -cp <classes>:<org.json> com.lanmeno.backend.Backend
// (-Dlanmeno.port=8086, -Dlanmeno.seed=<file>), or Backend.start(port) from a test in the same JVM.
package com.lanmeno.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Backend {

	private static final Map<Integer, HttpServer> running = new HashMap<>();

	public static void main(String[] args) {
		int port = Integer.getInteger("lanmeno.port", 8086);
		start(port);
		System.out.println("Backend stand-in listening on http://localhost:" + port + "/api");
	}

	/** Starts the backend on localhost:port with a freshly seeded state; does nothing if it already runs there. */
	public static synchronized void start(int port) {
		if (running.containsKey(port)) return;
		try {
			final Api api = new Api(Store.load());
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/", exchange -> serve(api, exchange));
			server.start();
			running.put(port, server);
		} catch (BindException e) {
			if (!answers(port)) throw new IllegalStateException("Port " + port + " is taken by something other than the backend stand-in", e);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("The backend stand-in could not start on port " + port, e);
		}
	}

	/** Whether a backend stand-in (e.g. started by another class loader in this JVM) already answers on the port. */
	private static boolean answers(int port) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/api/universities").openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			return c.getResponseCode() == 200 && new JSONObject(new String(read(c.getInputStream()), StandardCharsets.UTF_8)).has("results");
		} catch (IOException | JSONException e) {
			return false;
		}
	}

	private static void serve(Api api, HttpExchange exchange) throws IOException {
		Api.Reply reply;
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/api")) path = path.substring(4);
			while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
			Api.Req req = new Api.Req(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()),
					body(exchange.getRequestBody()), exchange.getRequestHeaders().getFirst("x-access-token"));
			synchronized (api) {
				reply = api.dispatch(req);
			}
		} catch (JSONException e) {
			reply = Api.error(400, "Malformed request: " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Api.error(500, "Server error: " + e);
		}
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (reply.json ? "application/json" : "text/plain") + "; charset=utf-8");
		exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static JSONObject body(InputStream in) throws IOException, JSONException {
		String text = new String(read(in), StandardCharsets.UTF_8).trim();
		return text.startsWith("{") ? new JSONObject(text) : new JSONObject(query(text));
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) map.put(URLDecoder.decode(pair, "UTF-8"), "");
			else map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}
}
