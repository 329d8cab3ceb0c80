// Stand-in for the Wilmington account web service: GET .../ws/wilmington/login?username=&password= (called by the
// login form's script) checks the credentials against stubs/content/wilmington-accounts.json and answers {"SubscriberId"};
// GET .../ws/wilmington/account/<SubscriberId>.json answers that subscriber's account details, 404 for an unknown one.
package com.ralnotor.troposphere.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.jsonmap.JSONObject;

public class WilmingtonService implements HttpHandler {
	public static final String PATH = "/app/4.2/ws/wilmington/";
	private static final File ACCOUNTS = new File("stubs/content/wilmington-accounts.json");

	private final JSONObject accounts;

	public WilmingtonService() throws IOException {
		accounts = new JSONObject(Files.readAllBytes(ACCOUNTS.toPath()));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!"GET".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
			} else if (path.equals(PATH + "login")) {
				login(exchange, Exchanges.query(exchange.getRequestURI().getRawQuery()));
			} else if (path.startsWith(PATH + "account/") && path.endsWith(".json")) {
				account(exchange, path.substring((PATH + "account/").length(), path.length() - ".json".length()));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
		JSONObject account = params.get("username") == null ? null : accounts.optJSONObject(params.get("username"));
		if (account == null || !account.getString("password").equals(params.get("password"))) {
			Exchanges.answer(exchange, 401, new JSONObject("error", "Wrong user name or password."));
		} else {
			Exchanges.answer(exchange, 200, new JSONObject("SubscriberId", account.getString("SubscriberId")));
		}
	}

	private void account(HttpExchange exchange, String subscriberId) throws IOException {
		for (String username : accounts.keySet()) {
			JSONObject account = accounts.getJSONObject(username);
			if (account.getString("SubscriberId").equals(subscriberId)) {
				Exchanges.answer(exchange, 200, new JSONObject("SubscriberId", subscriberId, "Username", username,
						"Subscription", account.getJSONObject("Subscription")));
				return;
			}
		}
		exchange.sendResponseHeaders(404, -1);
	}
}
