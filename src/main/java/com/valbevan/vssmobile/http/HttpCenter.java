package com.valbevan.vssmobile.http;

import com.valbevan.vssmobile.entity.PushConfig;
import com.valbevan.vssmobile.entity.RegisterDevice;
import com.valbevan.vssmobile.entity.RegisterUser;
import com.valbevan.vssmobile.utils.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Properties;

// The cloud account and push API: each call posts a JSON body to <server>/<method>.
// Called off the UI thread; never returns null ("" or -1 when the server can't be reached).
public class HttpCenter {
	private static final int TIMEOUT = 10000;
	private static String serverUrl = null;

	public static String login(String loginname, String password) {
		return post("user.login", JSONHelper.generateLogin(loginname, password));
	}

	public static String registerUser(RegisterUser registerUser) {
		return post("user.register", JSONHelper.generateRegister(registerUser));
	}

	// method: "mobiledevice.registerEx" or "mobiledevice.unregisterEx"
	public static int registerOrNotDevice(RegisterDevice device, List<String> devicesnList, String method) {
		return state(post(method, JSONHelper.generateDeviceList(device, devicesnList)));
	}

	public static String downLoadConfig(String pushtoken, String token) {
		return post("pushconfig.download", JSONHelper.generateDownLoadConfig(pushtoken, token));
	}

	public static int upLoadConfig(String pushtoken, String token, PushConfig pushConfig) {
		return state(post("pushconfig.upload", JSONHelper.generatePushConfig(pushtoken, token, pushConfig)));
	}

	private static int state(String reply) {
		try {
			return new JSONObject(reply).getInt("state");
		} catch (JSONException e) {
			return -1;
		}
	}

	private static String post(String method, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(getServerUrl() + method).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) > 0) {
					reply.write(buffer, 0, count);
				}
			}
			return reply.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static synchronized String getServerUrl() throws Exception {
		if (serverUrl == null) {
			Properties properties = new Properties();
			InputStream stream = HttpCenter.class.getResourceAsStream("server.properties");
			properties.load(stream);
			stream.close();
			serverUrl = properties.getProperty("SERVER_URL");
		}
		return serverUrl;
	}
}
