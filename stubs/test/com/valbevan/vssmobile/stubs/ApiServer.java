// Stand-in for the maker's cloud API (accounts and push registrations; the real server can't be had):
// a small in-memory HTTP server on this machine. Each call is a POST of a JSON body to /api/<method>,
// answered with JSON holding "state" (0 = done) as HttpCenter's callers read it.
package com.valbevan.vssmobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiServer {
	public static final int PORT = 4569;

	private static HttpServer server;
	static final Map<String, String> passwords = new HashMap<String, String>();
	static final Map<String, String> tokens = new HashMap<String, String>();
	static final Map<String, Set<String>> pushDevices = new HashMap<String, Set<String>>();
	static final Map<String, JSONObject> pushConfigs = new HashMap<String, JSONObject>();

	// Starts the server once; later calls only forget what it held
	public static synchronized void start() throws Exception {
		passwords.clear();
		tokens.clear();
		pushDevices.clear();
		pushConfigs.clear();
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			server.createContext("/api/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) {
					answer(exchange);
				}
			});
			server.start();
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	// the device serials registered for push under a push token
	public static synchronized Set<String> pushDevices(String pushtoken) {
		Set<String> devices = pushDevices.get(pushtoken);
		return devices == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(devices);
	}

	private static void answer(HttpExchange exchange) {
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) body.write(buffer, 0, count);
			String method = exchange.getRequestURI().getPath().substring("/api/".length());
			byte[] reply = call(method, new JSONObject(body.toString("UTF-8"))).toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		} catch (Exception e) {
			try {
				exchange.sendResponseHeaders(400, -1);
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	private static synchronized JSONObject call(String method, JSONObject request) throws Exception {
		JSONObject reply = new JSONObject();
		reply.put("token", "");
		String user = tokens.get(request.optString("token"));
		if (method.equals("user.register")) {
			String name = request.getString("loginname");
			if (passwords.containsKey(name)) return reply.put("state", -1);
			passwords.put(name, request.getString("password"));
			return reply.put("state", 0).put("token", newToken(name));
		}
		if (method.equals("user.login")) {
			String name = request.getString("loginname");
			if (!passwords.containsKey(name)) return reply.put("state", -2);
			if (!passwords.get(name).equals(request.getString("password"))) return reply.put("state", -1);
			return reply.put("state", 0).put("token", newToken(name));
		}
		if (user == null) return reply.put("state", -3);
		String pushtoken = request.getString("pushtoken");
		if (method.equals("mobiledevice.registerEx") || method.equals("mobiledevice.unregisterEx")) {
			JSONArray list = request.getJSONArray("devicesnlist");
			Set<String> devices = pushDevices.get(pushtoken);
			if (devices == null) pushDevices.put(pushtoken, devices = new LinkedHashSet<String>());
			for (int i = 0; i < list.length(); i++) {
				if (method.equals("mobiledevice.registerEx")) devices.add(list.getString(i));
				else devices.remove(list.getString(i));
			}
			return reply.put("state", 0);
		}
		if (method.equals("pushconfig.download")) {
			JSONObject config = pushConfigs.get(pushtoken);
			if (config == null) {
				config = new JSONObject().put("bsleeptime", "00:00:00").put("esleeptime", "00:00:00")
						.put("pushenable", true).put("sleepenable", false);
			}
			return new JSONObject(config.toString()).put("state", 0);
		}
		if (method.equals("pushconfig.upload")) {
			JSONObject config = new JSONObject();
			for (String key : new String[] { "bsleeptime", "esleeptime", "pushenable", "sleepenable" }) {
				config.put(key, request.get(key));
			}
			pushConfigs.put(pushtoken, config);
			return reply.put("state", 0);
		}
		return reply.put("state", -3);
	}

	private static String newToken(String name) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, name);
		return token;
	}
}
