// Stand-in for the game's server, which cannot be had: the three paths the share SDK posts to.
package com.tencent.ussdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves on 127.0.0.1: share templates by game, channel and mode; usage reports, kept in order;
 * Bilibili submissions, each answered with a link of its own. Every answer is {"code":0,...} or a
 * non-zero code with a message.
 */
public class GameServer {
	private final HttpServer mServer;
	private final Map<String, JSONObject> mTemplates = new ConcurrentHashMap<>();
	private final List<JSONObject> mReports = new CopyOnWriteArrayList<>();
	private final List<JSONObject> mSubmissions = new CopyOnWriteArrayList<>();

	/** Port 0 takes a free port. */
	public GameServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/api/v1/sdk/", this::answer);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** data holds title, content, thumb_path, extra_json and optionally image_path and video_path. */
	public void putTemplate(String gameId, String channelId, String modeId, JSONObject data) {
		mTemplates.put(gameId + "/" + channelId + "/" + modeId, data);
	}

	public List<JSONObject> reports() {
		return mReports;
	}

	public List<JSONObject> submissions() {
		return mSubmissions;
	}

	private JSONObject template(JSONObject request) throws JSONException {
		JSONObject data = mTemplates.get(request.optString("gameid") + "/" + request.optString("channelid") + "/" + request.optString("modeid"));
		return data == null ? error(404, "no template for mode " + request.optString("modeid")) : ok().put("data", data);
	}

	private JSONObject report(JSONObject request) throws JSONException {
		if (request.optString("action").isEmpty()) {
			return error(400, "action is missing");
		}
		mReports.add(request);
		return ok();
	}

	private JSONObject submission(JSONObject request) throws JSONException {
		JSONArray videos = request.optJSONArray("video_material_url");
		if (request.optString("openid").isEmpty() || request.optString("biz_code").isEmpty() || videos == null || videos.length() == 0) {
			return error(400, "openid, biz_code and video_material_url are required");
		}
		mSubmissions.add(request);
		String link = url() + "/bilibili/submission/" + mSubmissions.size();
		return ok().put("data", new JSONObject().put("data", new JSONObject().put("link_url", link)));
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", 0).put("message", "ok");
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message);
	}

	private static JSONObject read(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
		}
		try {
			return new JSONObject(body.toString("UTF-8"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		JSONObject request = read(exchange);
		String reply;
		int status = 200;
		try {
			switch (exchange.getRequestURI().getPath()) {
				case "/api/v1/sdk/getShareTemplateSDK":
					reply = template(request).toString();
					break;
				case "/api/v1/sdk/report":
					reply = report(request).toString();
					break;
				case "/api/v1/sdk/bilibili/getSubmissionLink":
					reply = submission(request).toString();
					break;
				default:
					status = 404;
					reply = "no such path";
			}
		} catch (JSONException e) {
			status = 500;
			reply = e.toString();
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Runs the server for the app on this machine: the port of the manifest's USSDK_SERVER_URL, 8765 unless given. */
	public static void main(String[] args) throws IOException {
		System.out.println("game server at " + new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765).url());
	}
}
