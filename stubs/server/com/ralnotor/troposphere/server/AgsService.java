// Stand-in for the AGS account web service: GET .../ws/ags/login?email_address=&password= checks the credentials against
// stubs/content/ags-accounts.json and answers a session token; GET .../ws/ags/subscriptions?token= lists that account's subscriptions current today
// (an account's "ends_in_days": N answers the end_date N days after the day it is asked).
// Errors answer {"error":{"description"}} (login) or {"error":{"code":40321}} (no such session) and {"error":{"code":40320}} (no current subscription).
package com.ralnotor.troposphere.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jsonmap.JSONObject;

public class AgsService implements HttpHandler {
	public static final String PATH = "/app/4.2/ws/ags/";
	private static final File ACCOUNTS = new File("stubs/content/ags-accounts.json");

	private final JSONObject accounts;
	private final Map<String, String> sessions = new HashMap<String, String>();

	public AgsService() throws IOException {
		accounts = new JSONObject(Files.readAllBytes(ACCOUNTS.toPath()));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = Exchanges.query(exchange.getRequestURI().getRawQuery());
			if (!"GET".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
			} else if (path.equals(PATH + "login")) {
				login(exchange, params.get("email_address"), params.get("password"));
			} else if (path.equals(PATH + "subscriptions")) {
				subscriptions(exchange, params.get("token"));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized void login(HttpExchange exchange, String email, String password) throws IOException {
		if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
			Exchanges.answer(exchange, 400, new JSONObject("error", new JSONObject("description", "Email address and password are required.")), "no-cache");
			return;
		}
		JSONObject account = accounts.optJSONObject(email);
		if (account == null || !account.getString("password").equals(password)) {
			Exchanges.answer(exchange, 200, new JSONObject("error", new JSONObject("description", "Wrong email address or password.")), "no-cache");
			return;
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, email);
		Exchanges.answer(exchange, 200, new JSONObject("response", new JSONObject("token", token, "email_address", email)), "no-cache");
	}

	private synchronized void subscriptions(HttpExchange exchange, String token) throws IOException {
		String email = token == null ? null : sessions.get(token);
		if (email == null) {
			Exchanges.answer(exchange, 200, new JSONObject("error", new JSONObject("code", 40321, "description", "No session for this token.")), "no-cache");
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String today = format.format(new Date());
		JSONObject all = accounts.getJSONObject(email).getJSONObject("subscriptions");
		JSONObject current = new JSONObject();
		for (String id : all.keySet()) {
			JSONObject sub = new JSONObject(all.getJSONObject(id));
			if (sub.containsKey("ends_in_days")) {
				sub.put("end_date", format.format(new Date(System.currentTimeMillis() + sub.getLong("ends_in_days") * 24 * 3600 * 1000L)));
				sub.remove("ends_in_days");
			}
			if (sub.getString("start_date").compareTo(today) <= 0 && sub.getString("end_date").compareTo(today) >= 0) {
				current.put(id, sub);
			}
		}
		if (current.isEmpty()) {
			Exchanges.answer(exchange, 200, new JSONObject("error", new JSONObject("code", 40320, "description", "No current subscription.")), "no-cache");
		} else {
			Exchanges.answer(exchange, 200, new JSONObject("response", new JSONObject("subscriptions", current)), "no-cache");
		}
	}
}
