package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the account service that the Samsung account app asks for a sign-in token:
 * POST /account/token?user=&lt;name&gt; issues a new token for that user (creating the user on
 * first use) and answers {"access_token", "user_id", "api_server_url"}, the last being the
 * stand-in's own address. The data server accepts only tokens issued here.
 */
public class AccountHandler implements HttpHandler {

	public static final String PREFIX = "/account/token";

	private final StandInServer mServer;

	private AccountHandler(StandInServer server) {
		mServer = server;
	}

	/** Binds a new account service to {@link #PREFIX} of the stand-in and returns it. */
	public static AccountHandler install(StandInServer server) {
		AccountHandler handler = new AccountHandler(server);
		server.route(PREFIX, handler);
		return handler;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String name = StandInServer.query(exchange).get("user");
		if (!"POST".equals(exchange.getRequestMethod())) {
			StandInServer.reply(exchange, 405, "text/plain", "POST only");
		} else if (name == null || name.length() == 0) {
			StandInServer.reply(exchange, 400, "text/plain", "user missing");
		} else {
			String token = mServer.accounts.issueToken(name);
			try {
				JSONObject reply = new JSONObject()
						.put("access_token", token)
						.put("user_id", mServer.accounts.userOfToken(token).uid)
						.put("api_server_url", mServer.baseUrl());
				StandInServer.reply(exchange, 200, "application/json; charset=utf-8", reply.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
