// Stand-in for the RALNOTOR account web service: GET .../ws/login?email=&password= checks the credentials against the
// accounts of stubs/content/accounts.json and those registered since; POST .../ws/register {"request":{email,password}} adds one.
// Errors answer {"error":{"code","description"}}: AuthenticationError (401), NoSubscriptionError (403), RegistrationError (400/409).
package com.ralnotor.troposphere.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.jsonmap.JSONObject;

public class LoginService implements HttpHandler {
	private static final File ACCOUNTS = new File("stubs/content/accounts.json");

	private final JSONObject accounts;

	public LoginService() throws IOException {
		accounts = new JSONObject(Files.readAllBytes(ACCOUNTS.toPath()));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/login") && "GET".equals(exchange.getRequestMethod())) {
				login(exchange, Exchanges.query(exchange.getRequestURI().getRawQuery()));
			} else if (path.endsWith("/register") && "POST".equals(exchange.getRequestMethod())) {
				register(exchange, new JSONObject(new String(Exchanges.read(exchange.getRequestBody()), "UTF-8")));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized void login(HttpExchange exchange, Map<String, String> params) throws IOException {
		String email = params.get("email");
		JSONObject account = email == null ? null : accounts.optJSONObject(email);
		if (account == null || !account.getString("password").equals(params.get("password"))) {
			Exchanges.answer(exchange, 401, error("AuthenticationError", "Wrong email or password."));
		} else if (!account.optBoolean("subscribed")) {
			Exchanges.answer(exchange, 403, error("NoSubscriptionError", "This account has no subscription."));
		} else {
			Exchanges.answer(exchange, 200, new JSONObject("response", new JSONObject("email", email)));
		}
	}

	private synchronized void register(HttpExchange exchange, JSONObject body) throws IOException {
		JSONObject request = body.optJSONObject("request");
		String email = request == null ? null : request.optString("email");
		String password = request == null ? null : request.optString("password");
		if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
			Exchanges.answer(exchange, 400, error("RegistrationError", "Email and password are required."));
		} else if (accounts.containsKey(email)) {
			Exchanges.answer(exchange, 409, error("RegistrationError", "An account with this email already exists."));
		} else {
			accounts.put(email, new JSONObject("password", password, "subscribed", true));
			Exchanges.answer(exchange, 200, new JSONObject("response", new JSONObject("email", email)));
		}
	}

	private static JSONObject error(String code, String description) {
		return new JSONObject("error", new JSONObject("code", code, "description", description));
	}
}
