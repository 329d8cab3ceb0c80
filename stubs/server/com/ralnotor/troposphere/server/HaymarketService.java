// Stand-in for the Haymarket account web services under /app/4.2/ws/haymarket/, on the accounts of
// stubs/content/haymarket-accounts.json and those registered since: login, account details, exam history, the
// registration form and the account settings form (the forms are HTML pages that answer with a tropo:// link back to the app);
// MyCME's mycme/account/<Id>.json answers the account details too.
package com.ralnotor.troposphere.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.jsonmap.JSONObject;

public class HaymarketService implements HttpHandler {
	public static final String PATH = "/app/4.2/ws/haymarket/";
	/** MyCME reads the account details at mycme/account/<Id>.json. */
	public static final String MYCME = "/app/4.2/mycme/";
	private static final File ACCOUNTS = new File("stubs/content/haymarket-accounts.json");

	private final JSONObject accounts;

	public HaymarketService() throws IOException {
		accounts = new JSONObject(Files.readAllBytes(ACCOUNTS.toPath()));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String uri = exchange.getRequestURI().getPath();
			String[] path = uri.substring(uri.startsWith(MYCME) ? MYCME.length() : PATH.length()).replaceFirst("\\.json$", "").split("/");
			boolean post = "POST".equals(exchange.getRequestMethod());
			Map<String, String> params = Exchanges.query(post ? new String(Exchanges.read(exchange.getRequestBody()), "UTF-8") : exchange.getRequestURI().getRawQuery());
			synchronized (this) {
				if (path.length == 1 && path[0].equals("login")) {
					login(exchange, params);
				} else if (path.length == 1 && path[0].equals("register")) {
					register(exchange, post, params);
				} else if (path.length == 2 && path[0].equals("account")) {
					JSONObject account = byId(path[1]);
					Exchanges.answer(exchange, 200, "application/json", account == null ? message(1, "No such account.").toString() : details(account));
				} else if (path.length == 3 && path[0].equals("account") && path[2].equals("settings") && byId(path[1]) != null) {
					settings(exchange, post, byId(path[1]), params);
				} else if (path.length == 2 && path[0].equals("exams") && byId(path[1]) != null) {
					Exchanges.answer(exchange, 200, "application/json", new JSONObject("ExamHistory", byId(path[1]).opt("ExamHistory")).toString());
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
			}
		} finally {
			exchange.close();
		}
	}

	private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
		String email = params.get("email");
		if (email == null || email.isEmpty()) {
			exchange.sendResponseHeaders(400, -1);
			return;
		}
		JSONObject account = accounts.optJSONObject(email);
		if (account == null || !account.getString("Password").equals(params.get("password"))) {
			Exchanges.answer(exchange, 200, "application/json", message(1, "Wrong email address or password.").toString());
		} else {
			Exchanges.answer(exchange, 200, "application/json", details(account));
		}
	}

	private void register(HttpExchange exchange, boolean post, Map<String, String> params) throws IOException {
		String email = params.get("EmailAddress"), password = params.get("Password");
		String error = null;
		if (post) {
			if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
				error = "Email address and password are required.";
			} else if (accounts.containsKey(email)) {
				error = "An account with this email address already exists.";
			} else {
				String id = "h" + (accounts.size() + 1);
				accounts.put(email, new JSONObject("Id", id, "Password", password, "EmailAddress", email,
						"FirstName", params.get("FirstName"), "LastName", params.get("LastName"),
						"Subscription", new JSONObject("AccessLevel", 1), "Address", new JSONObject("Country", new JSONObject("Name", "US"))));
				Exchanges.answer(exchange, 200, "text/html", page("Registered", "<p>Welcome, " + escape(email) + ".</p>", "#SuccessfulRegistration?SubscriberId=" + id));
				return;
			}
		}
		Exchanges.answer(exchange, 200, "text/html", page("Register", (error == null ? "" : "<p class=\"error\">" + escape(error) + "</p>")
				+ "<form method=\"post\" action=\"register\">" + field("EmailAddress", email) + field("Password", null)
				+ field("FirstName", params.get("FirstName")) + field("LastName", params.get("LastName"))
				+ "<p><input type=\"submit\" value=\"Register\"></p></form>", null));
	}

	private void settings(HttpExchange exchange, boolean post, JSONObject account, Map<String, String> params) throws IOException {
		if (post) {
			for (String name : new String[] {"FirstName", "LastName"}) {
				if (params.containsKey(name)) {
					account.put(name, params.get(name));
				}
			}
			if (params.containsKey("Country")) {
				account.put("Address", new JSONObject("Country", new JSONObject("Name", params.get("Country"))));
			}
			Exchanges.answer(exchange, 200, "text/html", page("Saved", "<p>Your details are saved.</p>", "#SuccessfulAccountUpdate"));
			return;
		}
		Exchanges.answer(exchange, 200, "text/html", page("Account settings", "<form method=\"post\" action=\"settings\"><p>"
				+ escape(account.getString("EmailAddress")) + "</p>" + field("FirstName", account.optString("FirstName"))
				+ field("LastName", account.optString("LastName")) + field("Country", (String) account.search("Address.Country.Name"))
				+ "<p><input type=\"submit\" value=\"Save\"></p></form>", null));
	}

	private JSONObject byId(String id) {
		for (String email : accounts.keySet()) {
			if (accounts.getJSONObject(email).getString("Id").equals(id)) {
				return accounts.getJSONObject(email);
			}
		}
		return null;
	}

	private static String details(JSONObject account) {
		JSONObject details = new JSONObject(account);
		details.remove("Password");
		details.remove("ExamHistory");
		details.put("Message", new JSONObject("MessageCode", 0, "MessageText", "OK"));
		return details.toString();
	}

	private static JSONObject message(int code, String text) {
		return new JSONObject("Message", new JSONObject("MessageCode", code, "MessageText", text));
	}

	private static String page(String title, String body, String appLink) {
		String link = appLink == null ? "" : "<p><a href=\"tropo://module/" + appLink + "\">Continue</a></p>";
		return "<!DOCTYPE html>\n<html><body><h1>" + title + "</h1>" + body + link + "</body></html>\n";
	}

	private static String field(String name, String value) {
		return "<p>" + name + " <input name=\"" + name + "\"" + (value == null ? "" : " value=\"" + escape(value) + "\"") + "></p>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
