package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers, run in-process on 127.0.0.1 by tests and by the start: the
 * account service that issues sign-in tokens, the app's data server, the storage server, the
 * sync server and the update server. Each area is a handler bound to a path prefix; they share
 * one Accounts registry. The app reaches it through the system property "nornevik.server".
 */
public class StandInServer {

	private final HttpServer mServer;
	private final Map<String, HttpHandler> mHandlers = new LinkedHashMap<String, HttpHandler>();
	public final Accounts accounts = new Accounts();

	/**
	 * Binds a free port (0) or the given one and starts serving.
	 */
	public StandInServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(exchange);
			}
		});
		mServer.start();
	}

	/**
	 * Starts the whole stand-in on the given port (0 = a free one) with every area bound: the
	 * account service, the storage server and the data server joined to it.
	 */
	public static StandInServer start(int port) throws IOException {
		StandInServer server = new StandInServer(port);
		AccountHandler.install(server);
		KbDataHandler.install(server, StorageHandler.install(server));
		SyncHandler.install(server);
		UpgradeHandler.install(server);
		return server;
	}

	/** Binds a handler to the requests whose path starts with prefix. */
	public void route(String prefix, HttpHandler handler) {
		mHandlers.put(prefix, handler);
	}

	/** "http://127.0.0.1:port", the value for the property "nornevik.server". */
	public String baseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			for (Map.Entry<String, HttpHandler> entry : mHandlers.entrySet()) {
				if (path.startsWith(entry.getKey())) {
					entry.getValue().handle(exchange);
					return;
				}
			}
			reply(exchange, 404, "text/plain", "no handler for " + path);
		} catch (RuntimeException e) {
			reply(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/** Sends a whole reply with the given status. */
	public static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		reply(exchange, status, type, body.getBytes("UTF-8"));
	}

	public static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The request body, read whole. */
	public static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The query parameters, decoded; a parameter given twice keeps its last value. */
	public static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return params;
	}
}
