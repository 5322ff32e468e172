package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the update server: the versions published to it, served as the update JSON at
 * /app-android/updates.json (newest build first) and each version's APK at
 * /app-android/apk/&lt;build&gt;.apk. With no version published the JSON answers 404.
 */
public class UpgradeHandler implements HttpHandler {

	public static final String PREFIX = "/app-android/";
	private static final String APK = PREFIX + "apk/";

	/** One published version. */
	private static class Version {
		String name;
		long build;
		boolean force;
		String changelog;
		byte[] apk;
		String releasedAt;
	}

	private final String mBaseUrl;
	private final TreeMap<Long, Version> mVersions = new TreeMap<Long, Version>();
	private String mUpdatedAt;

	private UpgradeHandler(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	/** Binds a new update server to {@link #PREFIX} of the stand-in and returns it. */
	public static UpgradeHandler install(StandInServer server) {
		UpgradeHandler handler = new UpgradeHandler(server.baseUrl());
		server.route(PREFIX, handler);
		return handler;
	}

	/**
	 * Publishes a version (replacing one of the same build). A null changelog is left out of the
	 * JSON, which the app's parser rejects.
	 */
	public synchronized void publish(String name, long build, boolean force, String changelog, byte[] apk) {
		Version version = new Version();
		version.name = name;
		version.build = build;
		version.force = force;
		version.changelog = changelog;
		version.apk = apk;
		version.releasedAt = now();
		mVersions.put(build, version);
		mUpdatedAt = version.releasedAt;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals(PREFIX + "updates.json")) {
			String json = updates();
			if (json == null) {
				StandInServer.reply(exchange, 404, "text/plain", "no version published");
			} else {
				StandInServer.reply(exchange, 200, "application/json; charset=utf-8", json);
			}
		} else if (path.startsWith(APK) && path.endsWith(".apk")) {
			Version version = version(path.substring(APK.length(), path.length() - ".apk".length()));
			if (version == null) {
				StandInServer.reply(exchange, 404, "text/plain", "no such apk");
			} else {
				StandInServer.reply(exchange, 200, "application/vnd.android.package-archive", version.apk);
			}
		} else {
			StandInServer.reply(exchange, 404, "text/plain", "no such path");
		}
	}

	private synchronized Version version(String build) {
		try {
			return mVersions.get(Long.parseLong(build));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private synchronized String updates() {
		if (mVersions.isEmpty()) {
			return null;
		}
		try {
			JSONArray versions = new JSONArray();
			for (Version version : mVersions.descendingMap().values()) {
				versions.put(new JSONObject()
						.put("auto_update", false)
						.put("force_update", version.force)
						.put("recommend_update", true)
						.put("build", version.build)
						.put("changelogs", version.changelog)
						.put("file_length", version.apk.length)
						.put("name", version.name)
						.put("pre", false)
						.put("released_at", version.releasedAt)
						.put("file_url", mBaseUrl + APK + version.build + ".apk")
						.put("addition_file_url", ""));
			}
			return new JSONObject()
					.put("app_store_url", "")
					.put("desc", "")
					.put("name", "app-android")
					.put("slug", "app-android")
					.put("url", mBaseUrl + PREFIX)
					.put("updated_at", mUpdatedAt)
					.put("versions", versions)
					.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
